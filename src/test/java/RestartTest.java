/*
 * The high-score table and the quiz question position are kept in the host's record store files
 * and are what they were when the host starts the game again.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RestartTest {

    /** What a started game holds: the question position, then the table. */
    static String saved(GameScreen2 engine) {
        StringBuilder line = new StringBuilder().append(engine.questionIndex);
        for (int i = 0; i < engine.recordSlots; i++)
            line.append('|').append(engine.textTable[engine.stringCount + i]);
        return line.toString();
    }

    /** The second start, in a host of its own. */
    public static void main(String[] args) throws Exception {
        System.out.println("saved:" + saved(Host.start("--rms", "file")));
        System.exit(0);
    }

    @Test
    public void theTableAndTheQuestionPositionSurviveARestartOfTheHost() throws Exception {
        File home = Files.createTempDirectory("surfquiz-home").toFile();
        System.setProperty("user.home", home.getPath());
        GameScreen2 engine = Host.start("--rms", "file");
        CodeWheelScreen wheel = NameEntryTest.scoreAndEnd(engine, 700);
        Host.pressFire();
        NameEntryTest.turn(wheel, Canvas.LEFT);
        Host.pressFire();
        Host.waitForMenu();
        String before = saved(engine);
        assertTrue(before, before.contains("|  A|700|"));

        Process second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "RestartTest")
                .redirectErrorStream(true).start();
        String after = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(second.getInputStream()))) {
            for (String line; (line = out.readLine()) != null;)
                if (line.startsWith("saved:"))
                    after = line.substring(6);
        }
        second.waitFor();
        assertEquals(before, after);
    }
}
