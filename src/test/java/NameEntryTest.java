/*
 * Name entry after a qualifying run and the high-score table it writes, played through the real
 * MIDlet in the host.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NameEntryTest {

    /** Ride, score the points given, lose the last life and go on from the game-over screen. */
    static CodeWheelScreen scoreAndEnd(GameScreen2 engine, int points) {
        Object scene = SurfingTest.ride();
        engine.newEntryValue = points;
        Host.set(scene, "lifes", 1);
        Host.hold(Host.key(Canvas.DOWN), 800);
        SurfingTest.waitForMode(SurfingTest.GAMEOVER);
        Host.pressFire();
        Host.waitFor("the name wheel", () -> Host.scene() instanceof CodeWheelScreen && Host.stage() == 1);
        return (CodeWheelScreen) Host.scene();
    }

    static int wheel(CodeWheelScreen wheel) {
        return (Integer) Host.get(wheel, "currentIndex");
    }

    static void turn(CodeWheelScreen wheel, int gameAction) {
        Host.press(Host.key(gameAction));
        Host.waitFor("the wheel", () -> (Long) Host.get(wheel, "startTime") == 0);
    }

    @Test
    public void theWheelTurnsAndWrapsFireAddsAndDeletesAndConfirmStoresThePaddedNameWithTheScore() throws Exception {
        GameScreen2 engine = Host.start();
        CodeWheelScreen wheel = scoreAndEnd(engine, 500);
        assertEquals(2, wheel(wheel));
        Host.pressFire();
        turn(wheel, Canvas.RIGHT);
        Host.pressFire();
        assertEquals(2, Host.get(wheel, "enteredCount"));
        turn(wheel, Canvas.LEFT);
        turn(wheel, Canvas.LEFT);
        turn(wheel, Canvas.LEFT);
        assertEquals(0, wheel(wheel));
        Host.pressFire();
        assertEquals(1, Host.get(wheel, "enteredCount"));
        turn(wheel, Canvas.LEFT);
        assertEquals(32, wheel(wheel));
        turn(wheel, Canvas.RIGHT);
        assertEquals(0, wheel(wheel));
        turn(wheel, Canvas.RIGHT);
        Host.pressFire();
        Host.waitForMenu();

        // The scores now list the new entry first and the old ones one place down.
        Host.press(Host.key(Canvas.DOWN));
        Host.pressFire();
        assertEquals(3, Host.get(Host.scene(), "state"));
        int first = engine.stringCount;
        assertEquals("  A", engine.textTable[first]);
        assertEquals("500", engine.textTable[first + 1]);
        assertEquals("AAA", engine.textTable[first + 2]);
        assertEquals("III", engine.textTable[first + engine.recordSlots - 2]);
        Host.press(Canvas.KEY_NUM7);
    }
}
