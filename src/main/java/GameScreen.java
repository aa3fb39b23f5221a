/*
 * Contract for one screen: it loads its resource path, lays itself out and renders, and update
 * returns the screen to show next.
 */
import javax.microedition.lcdui.Graphics;

public interface GameScreen {

    public abstract String loadMenuPath(GameScreen2 parent_engine);

    public abstract void layout();

    public abstract void render(Graphics canvasGraphics, boolean forcePaint);

    public abstract GameScreen update(Graphics canvasGraphics);

}
