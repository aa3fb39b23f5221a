/*
 * Canvas that draws the engine on each paint and turns key events into the engine's input bit
 * masks. When the platform does not double-buffer, paint renders through a back buffer created on
 * first use. The key handlers update inputMask, heldInputMask and inputLatched under a lock on
 * this view. Visibility changes pause and resume the engine.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas {

    private GameScreen2 engine;
    private Image backBuffer;
    private Graphics backGraphics;

    public GameView(GameScreen2 parent_engine) {
        super(false);
        setFullScreenMode(true);
        this.engine = parent_engine;
    }

    public final void paint(Graphics localGraphics) {
        if (!GameScreen2.canvas.isDoubleBuffered()) {
            // Built once at screen size and reused on every later paint.
            if (this.backBuffer == null) {
                this.backBuffer = Image.createImage(GameScreen2.screenWidth, GameScreen2.screenHeight);
                this.backGraphics = this.backBuffer.getGraphics();
            }
            this.engine.render(this.backGraphics);
            localGraphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
        } else {
            this.engine.render(localGraphics);
        }
    }

    public final void keyPressed(int keyCode) {
        // Translate the key into the engine's input bit mask
        int keyMask = 0;
        if(keyCode == GameScreen2.menuKeyCode){
            keyMask = 256;
        }
        if(keyCode == GameScreen2.spareKeyCode){
            keyMask |= 32;
        }
        // Number keys set a direction bit plus a bit of their own, so KEY_NUM2 gives 4 | 16384 =
        // 16388: it moves like UP but can still be told apart from it.
        switch (keyCode) {
            case KEY_STAR:
                keyMask |= 512;
                break;
            case KEY_NUM2:
                keyMask |= 4;
                keyMask |= 16384;
                break;
            case KEY_NUM4:
                keyMask |= 2;
                keyMask |= 65536;
                break;
            case KEY_NUM6:
                keyMask |= 1;
                keyMask |= 262144;
                break;
            case KEY_NUM8:
                keyMask |= 8;
                keyMask |= 1048576;
                break;
            case KEY_NUM0:
                keyMask |= 128;
                keyMask |= 4096;
                break;
            case KEY_NUM1:
                keyMask |= 8192;
                break;
            case KEY_NUM3:
                keyMask |= 32768;
                break;
            case KEY_NUM5:
                keyMask |= 16;
                keyMask |= 131072;
                break;
            case KEY_NUM7:
                keyMask |= 524288;
                break;
            case KEY_NUM9:
                keyMask |= 2097152;
                break;
            default:
                // Only keys not matched above fall back to game actions, which set direction and
                // fire bits alone.
                switch (getGameAction(keyCode)) {
                    case UP:
                        keyMask |= 4;
                        break;
                    case LEFT:
                        keyMask |= 2;
                        break;
                    case RIGHT:
                        keyMask |= 1;
                        break;
                    case DOWN:
                        keyMask |= 8;
                        break;
                    case FIRE:
                        keyMask |= 16;
                        break;
                    default:
                        break;
                }
        }
        synchronized(this){
            this.engine.heldInputMask = keyMask;
            // When inputLatched is set, the new mask replaces inputMask; otherwise it is ORed
            // in, so pressing 4 and then 6 in between leaves 2 | 65536 | 1 | 262144.
            if (this.engine.inputLatched) {
                this.engine.inputMask = keyMask;
            } else {
                this.engine.inputMask |= keyMask;
            }
            this.engine.inputLatched = false;
        }
    }

    public final void keyReleased(int keyCode) {
        synchronized(this){
            // inputMask is kept while inputLatched is clear, so a press released before that
            // flag is next set still leaves its bits; heldInputMask is always cleared.
            if (this.engine.inputLatched) {
               this.engine.inputMask = 0; 
            }
            this.engine.heldInputMask = 0;
            this.engine.inputLatched = false;
        }
    }

    public final void hideNotify() {
        this.engine.setPaused(true);
    }

    public final void showNotify() {
        this.engine.setPaused(false);
    }
}
