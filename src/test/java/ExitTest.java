/*
 * Exit from the main menu ends the MIDlet: its loop stops and the host takes the screen back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Host.start();
        for (int i = 0; i < 5; i++)
            Host.press(Host.key(Canvas.DOWN));
        Host.pressFire();
        Host.waitFor("the loop to end", () -> GameScreen2.canvas == null);
        assertFalse(Host.engine.running);
    }
}
