/*
 * The rules the surfing run rests on, one frame at a time on the live scene while the loop is
 * paused: the combo score and its message on a nose-down landing, and the wipeouts.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SurfingRulesTest {

    private static final int HALF_TURN = 16384, NOSE_DOWN = 24576;

    private GameScreen2 engine;
    private Object scene;
    private Graphics graphics;

    @Before
    public void pauseARun() throws Exception {
        engine = Host.start();
        if (!(Host.scene() instanceof SurfingScene))
            SurfingTest.ride();
        scene = Host.scene();
        engine.setPaused(true);
        Host.sleep(200);
        graphics = Image.createImage(GameScreen2.screenWidth, GameScreen2.screenHeight).getGraphics();
    }

    @After
    public void resume() {
        engine.setPaused(false);
    }

    /** One frame of riding from the state given: x, y (pixels), board angle, in the air or not. */
    private void frame(int x, int y, int rot, boolean jumping) {
        Host.set(scene, "mode", SurfingTest.ANIMATE);
        Host.set(scene, "gameover", false);
        Host.set(scene, "levelStartTime", System.currentTimeMillis());
        Host.set(scene, "surferX", x << 12);
        Host.set(scene, "surferY", y << 12);
        Host.set(scene, "rot", rot);
        Host.set(scene, "vel", 32768);
        Host.set(scene, "jumping", jumping);
        engine.frameDelay = 50;
        ((SurfingScene) scene).render(graphics, false);
    }

    private boolean wipedOut() {
        return (Boolean) Host.get(scene, "gameover");
    }

    private void assertLanding(int left, int right, int points, int message) {
        Host.set(scene, "leftTurn", left);
        Host.set(scene, "rightTurn", right);
        int before = engine.newEntryValue;
        frame(200, 1, NOSE_DOWN, true);
        assertFalse(wipedOut());
        assertEquals(points, engine.newEntryValue - before);
        Image[] messages = (Image[]) Host.get(scene, "combomsgs");
        assertSame(messages[message], Host.get(scene, "comboMessage"));
    }

    @Test
    public void aNoseDownLandingScoresItsHalfTurnsAndPicksTheMessageOfTheHighestThresholdReached() {
        assertLanding(0, 0, 10, 0);
        assertLanding(HALF_TURN, 0, 40, 1);
        // A turn counts from three quarters of a half-turn on.
        assertLanding(2 * HALF_TURN, HALF_TURN - 2048, 160, 3);
        assertLanding(2 * HALF_TURN, HALF_TURN - 2049, 90, 2);
        // More than five half-turns either way count as five.
        assertLanding(7 * HALF_TURN, 5 * HALF_TURN, 1210, 9);
    }

    @Test
    public void wipeoutsComeFromAFlatLandingAFlatTakeOffRidingTooLowOrTooFarBack() {
        frame(200, 48, 0, false);
        assertFalse(wipedOut());
        int before = engine.newEntryValue;
        frame(200, 1, 0, true);
        assertTrue("landing flat", wipedOut());
        assertEquals(before, engine.newEntryValue);
        frame(200, -1, 0, false);
        assertTrue("taking off flat", wipedOut());
        frame(200, 100, 0, false);
        assertTrue("too low", wipedOut());
        frame(-100, 48, 0, false);
        assertTrue("too far back", wipedOut());
        frame(50, 20, 0, false);
        assertTrue("too far back near the lip", wipedOut());
    }
}
