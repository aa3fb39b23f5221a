/*
 * The start, the main menu and its dialogs, the music key and pausing, played through the real
 * MIDlet in the host.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Runs on the shared MIDlet, so the selected option, the music setting and any score table left by
 * earlier tests carry over into these tests.
 */
public class MenuTest {

    private GameScreen2 engine;

    @Before
    public void startInMenu() throws Exception {
        engine = Host.start();
        Host.waitForMenu();
    }

    private int selected() {
        // currentIndex is the option the menu's arrows point at, numbered 0 to 4 from the top.
        return (Integer) Host.get(Host.scene(), "currentIndex");
    }

    private int menuState() {
        return (Integer) Host.get(Host.scene(), "state");
    }

    private void select(int option) {
        // Takes one step per press and reads currentIndex again after each one. For example, going
        // from 3 to 1 presses UP twice.
        while (selected() != option)
            Host.press(Host.key(selected() < option ? Canvas.DOWN : Canvas.UP));
    }

    private Player music() {
        // The music checked here is the first entry in the engine's players array.
        return ((Player[]) Host.get(engine, "players"))[0];
    }

    private long frameTimeAfter(long ms) {
        // If elapsedTime stays the same across the sleep, no frame advanced the game clock. The
        // pause test takes that as the sign that the loop is held.
        long before = GameScreen2.elapsedTime;
        Host.sleep(ms);
        return GameScreen2.elapsedTime - before;
    }

    @Test
    public void startShowsBothLogosThenTheMenuWithMusicPlaying() {
        // The loading text and an introIndex of 2 are what remain once both logos have been shown
        // before the menu.
        assertEquals("Laden...", Host.get(engine, "loadingText"));
        assertEquals(2, Host.get(engine, "introIndex"));
        assertEquals(Player.STARTED, music().getState());
    }

    @Test
    public void upAndDownMoveTheArrowsOverTheOptionsAndStopAtBothEnds() {
        int arrow = (Integer) Host.get(Host.scene(), "leftArrow");
        select(0);
        // The sprites array holds 15 ints per sprite. This takes entry 1 of the arrow's block and
        // keeps its upper 16 bits as whole pixels.
        int top = engine.sprites[arrow * 15 + 1] >> 16;
        for (int i = 0; i < 6; i++)
            Host.press(Host.key(Canvas.DOWN));
        assertEquals(4, selected());
        // Six presses stop at index 4, so the last two are ignored. Four steps move the arrow 4 *
        // 14 = 56 pixels, 14 per option.
        assertEquals(top + 4 * 14, engine.sprites[arrow * 15 + 1] >> 16);
        for (int i = 0; i < 6; i++)
            Host.press(Host.key(Canvas.UP));
        assertEquals(0, selected());
        assertEquals(top, engine.sprites[arrow * 15 + 1] >> 16);
    }

    @Test
    public void scoresShowTheTableUntilAnyKey() {
        select(1);
        Host.pressFire();
        assertEquals(3, menuState());
        // The score table's name and value pairs start right after the engine's stringCount
        // strings. At recordSlots - 2 is the last name.
        assertEquals("AAA", engine.textTable[engine.stringCount]);
        assertEquals("0", engine.textTable[engine.stringCount + 1]);
        assertEquals("JJJ", engine.textTable[engine.stringCount + engine.recordSlots - 2]);
        // KEY_NUM7 is not tied to anything in the table, which shows that any key closes it.
        Host.press(Canvas.KEY_NUM7);
        assertEquals(0, menuState());
    }

    @Test
    public void infoIsOnePageAndHelpTurnsItsPagesWithFire() {
        select(2);
        Host.pressFire();
        assertEquals(1, menuState());
        Host.pressFire();
        assertEquals(0, menuState());
        select(3);
        Host.pressFire();
        // The fire before the loop opens page 1. The two fires in the loop turn to pages 2 and 3
        // and leave state at 1, and the fire after it closes Help.
        for (int page = 2; page <= 3; page++) {
            Host.pressFire();
            assertEquals("page " + page, 1, menuState());
        }
        Host.pressFire();
        assertEquals(0, menuState());
    }

    @Test
    public void starTurnsTheMusicOffAndOnAgain() {
        Host.press(Canvas.KEY_STAR);
        assertFalse(engine.musicEnabled);
        assertNotEquals(Player.STARTED, music().getState());
        Host.press(Canvas.KEY_STAR);
        assertTrue(engine.musicEnabled);
        assertEquals(Player.STARTED, music().getState());
    }

    @Test
    public void pausingTheMidletOrHidingTheCanvasHoldsTheLoopAndTheMusicUntilItGoesOn() throws Exception {
        // Pauses the MIDlet through the host's MIDlet access, as the host itself would. The short
        // sleep before measuring lets a frame already in progress finish.
        MIDletBridge.getMIDletAccess(engine.app).pauseApp();
        Host.sleep(100);
        assertEquals(0, frameTimeAfter(300));
        assertNotEquals(Player.STARTED, music().getState());
        MIDletBridge.getMIDletAccess(engine.app).startApp();
        Host.sleep(300);
        assertTrue(frameTimeAfter(300) > 0);
        assertEquals(Player.STARTED, music().getState());

        // Another screen of the host's hides the canvas, and showing it again goes on.
        Display display = Display.getDisplay(engine.app);
        // Showing a different Displayable hides the canvas. Both the loop and the music should
        // then stop, just as they do on pauseApp.
        display.setCurrent(new Form("other"));
        Host.sleep(300);
        assertEquals(0, frameTimeAfter(300));
        assertNotEquals(Player.STARTED, music().getState());
        display.setCurrent(GameScreen2.canvas);
        Host.sleep(300);
        assertTrue(frameTimeAfter(300) > 0);
        assertEquals(Player.STARTED, music().getState());
    }
}
