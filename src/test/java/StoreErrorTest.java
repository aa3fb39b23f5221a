/*
 * When the record store cannot be opened, confirming a name shows the message that the score
 * cannot be stored, and fire goes back to the menu.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StoreErrorTest {

    @Test
    public void confirmingShowsTheStoreErrorAndFireReturnsToTheMenu() throws Exception {
        File home = Files.createTempDirectory("surfquiz-home").toFile();
        // The host keeps its record stores in this folder; a plain file in its place cannot hold them.
        new File(home, ".microemulator").createNewFile();
        System.setProperty("user.home", home.getPath());
        GameScreen2 engine = Host.start("--rms", "file");
        assertTrue(engine.storeError);
        CodeWheelScreen wheel = NameEntryTest.scoreAndEnd(engine, 300);
        NameEntryTest.turn(wheel, Canvas.LEFT);
        Host.pressFire();
        assertEquals(1, Host.get(wheel, "state"));
        assertEquals(6, Host.get(engine, "dialogStringId"));
        Host.pressFire();
        Host.waitForMenu();
    }
}
