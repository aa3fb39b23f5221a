/*
 * The surfing run played through the real MIDlet in the host: choosing a surfer, the level start,
 * riding, the quiz round, game over and the in-game question.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class SurfingTest {

    /**
     * The values the scene's mode field takes, as these tests compare them.
     */
    static final int ANIMATE = 0, MESSAGE = 1, GAMEOVER = 2, SELECT = 3, RESULTS = 4, DESCRIPTION = 5;

    private GameScreen2 engine;

    @Before
    public void startInMenu() throws Exception {
        engine = Host.start();
        Host.waitForMenu();
    }

    static int mode() {
        // This only has a meaning while the scene is a SurfingScene, because other scenes may not
        // have a mode field.
        return (Integer) Host.get(Host.scene(), "mode");
    }

    static void waitForMode(int mode) {
        // Also requiring stage 1 means a mode reached while a stage change is still under way does
        // not count.
        Host.waitFor("mode " + mode, () -> Host.scene() instanceof SurfingScene && Host.stage() == 1 && mode() == mode);
    }

    /** The quiz takes an answer only after a frame with its keys up, as a player's first look gives it. */
    static void waitForQuizKeys(Object scene) {
        Host.waitFor("the quiz to take keys", () -> (Boolean) Host.get(scene, "keysReleased"));
    }

    /** Play from the menu, pick the first surfer and wait until the run starts. */
    static Object ride() {
        // The first fire acts on the menu's current option. The second picks the surfer under the
        // arrow, which is the first surfer on entering the selection.
        Host.pressFire();
        waitForMode(SELECT);
        Host.pressFire();
        waitForMode(ANIMATE);
        return Host.scene();
    }

    static int get(Object scene, String name) {
        return (Integer) Host.get(scene, name);
    }

    private void backToMenu() {
        // From the quiz results, key 1 answers and leads to the description, and fire leaves it.
        // Then key 3 opens the question of whether to leave, and key 1 confirms.
        if (mode() == RESULTS) {
            Host.press(Canvas.KEY_NUM1);
            waitForMode(DESCRIPTION);
            Host.pressFire();
        }
        Host.press(Canvas.KEY_NUM3);
        Host.press(Canvas.KEY_NUM1);
        Host.waitForMenu();
    }

    @Test
    public void leftAndRightMoveTheArrowOverTheFourSurfersAndFirePicksOne() {
        Host.pressFire();
        waitForMode(SELECT);
        Object scene = Host.scene();
        // Four RIGHT presses starting from surfer 0 give 1, 2, 3, 3, so the selection stops at the
        // last of the four surfers. Waiting for arrowOffset to reach 0 lets the arrow finish
        // sliding before the next press.
        for (int i = 1; i <= 4; i++) {
            Host.press(Host.key(Canvas.RIGHT));
            Host.waitFor("the arrow", () -> get(scene, "arrowOffset") == 0);
            assertEquals(Math.min(i, 3), get(scene, "selectedSurfer"));
        }
        Host.press(Host.key(Canvas.LEFT));
        Host.waitFor("the arrow", () -> get(scene, "arrowOffset") == 0);
        assertEquals(2, get(scene, "selectedSurfer"));
        Host.pressFire();
        assertEquals(MESSAGE, mode());
        backToMenu();
    }

    @Test
    public void aLevelStartsWithItsNumberAndTheGoText() {
        Host.pressFire();
        waitForMode(SELECT);
        Host.pressFire();
        Object scene = Host.scene();
        assertEquals(MESSAGE, mode());
        // strings[2] holds the level text shown before the run starts.
        assertEquals("Level 1", engine.strings[2]);
        // goMessageEnd stays at -1 until the go text has been shown.
        Host.waitFor("the go text", () -> (Long) Host.get(scene, "goMessageEnd") != -1);
        waitForMode(ANIMATE);
        backToMenu();
    }

    @Test
    public void theBoardTurnsJumpsOffTheLipCountsHalfTurnsScoresALandingAndAWipeoutCostsALife() {
        Object scene = ride();
        // Holding LEFT makes rot positive, and a shorter RIGHT brings it down again.
        Host.hold(Host.key(Canvas.LEFT), 300);
        int up = get(scene, "rot");
        assertTrue(up > 0);
        Host.hold(Host.key(Canvas.RIGHT), 100);
        assertTrue(get(scene, "rot") < up);
        // Point the board well up the face, so that it leaves the lip steeply enough.
        GameScreen2.canvas.keyPressed(Host.key(Canvas.UP));
        Host.waitFor("the board to point up", () -> get(scene, "rot") >= 4096);
        GameScreen2.canvas.keyReleased(Host.key(Canvas.UP));
        Host.waitFor("a jump", () -> (Boolean) Host.get(scene, "jumping"));
        assertFalse((Boolean) Host.get(scene, "gameover"));
        Host.hold(Host.key(Canvas.LEFT), 150);
        assertTrue(get(scene, "leftTurn") > 0);
        // Nose down with two half-turns to the left and one to the right counted so far.
        engine.setPaused(true);
        Host.set(scene, "rot", 24576);
        Host.set(scene, "leftTurn", 2 * 16384);
        Host.set(scene, "rightTurn", 16384);
        engine.setPaused(false);
        Host.waitFor("the landing", () -> !(Boolean) Host.get(scene, "jumping"));
        assertEquals(160, engine.newEntryValue);
        assertNotNull(Host.get(scene, "comboMessage"));
        // The check expects the combo message to end at most 2000 ms after elapsedTime, and allows
        // up to 500 ms to have passed before it is read.
        long shownFor = (Long) Host.get(scene, "comboMessageEnd") - GameScreen2.elapsedTime;
        assertTrue(shownFor > 1500 && shownFor <= 2000);

        Host.hold(Host.key(Canvas.DOWN), 800);
        Host.waitFor("a wipeout", () -> (Boolean) Host.get(scene, "gameover"));
        // A wipeout costs one of the three lives at the start of the run, leaving 2.
        Host.waitFor("a life lost", () -> get(scene, "lifes") == 2);
        backToMenu();
    }

    @Test
    public void after90SecondsTheQuizAsksAndTheAnswerIsJudgedThenFireStartsTheNextLevel() {
        Object scene = ride();
        for (int level = 1; level <= 2; level++) {
            int question = engine.questionIndex;
            // Moving the level start 91 seconds into the past lets the 90-second limit run out on
            // the next frame.
            Host.set(scene, "levelStartTime", System.currentTimeMillis() - 91000);
            waitForMode(RESULTS);
            assertEquals(QuizData.questions[question], engine.textTable[engine.stringCount]);
            waitForQuizKeys(scene);
            boolean right = level == 1;
            // A flag of 8192 means key 1 is the right answer, and any other flag means key 3 is.
            // Level 1 answers right and level 2 answers wrong.
            int answer = (QuizData.flags[question] == 8192) == right ? Canvas.KEY_NUM1 : Canvas.KEY_NUM3;
            Host.press(answer);
            waitForMode(DESCRIPTION);
            Image shown = (Image) Host.get(scene, "imgResult");
            // The expected dialog is built from string 6 for a right answer and string 5 for a
            // wrong one, then compared pixel by pixel with the one shown.
            Image expected = engine.createDialogImage(GameScreen2.textColors, right ? 6 : 5, GameScreen2.screenWidth,
                    GameScreen2.screenHeight, 3);
            assertTrue(samePixels(expected, shown));
            Host.pressFire();
            assertEquals("Level " + (level + 1), engine.strings[2]);
            // After the last question the position wraps back to 0.
            assertEquals((question + 1) % QuizData.questions.length, engine.questionIndex);
            waitForMode(ANIMATE);
        }
        backToMenu();
    }

    @Test
    public void upAndDownScrollAQuestionLongerThanTheScreen() {
        Object scene = ride();
        engine.questionIndex = 0;
        String saved = QuizData.questions[0];
        StringBuilder longQuestion = new StringBuilder();
        for (int i = 0; i < 20; i++)
            longQuestion.append("Zeile ").append(i).append('\n');
        // The replacement has 20 lines plus its answers and is put back in the finally block once
        // RESULTS is reached. The scrolling checks after the restore then read resultScrollMax and
        // resultScroll as the scene set them on entering RESULTS.
        QuizData.questions[0] = longQuestion.append("\n1 - Ja\n3 - Nein").toString();
        try {
            Host.set(scene, "levelStartTime", System.currentTimeMillis() - 91000);
            waitForMode(RESULTS);
        } finally {
            QuizData.questions[0] = saved;
        }
        waitForQuizKeys(scene);
        assertTrue(get(scene, "resultScrollMax") > 0);
        Host.hold(Host.key(Canvas.DOWN), 400);
        // resultScroll holds 16 fractional bits, so shifting right by 16 gives whole pixels.
        int down = get(scene, "resultScroll") >> 16;
        assertTrue(down > 0);
        Host.hold(Host.key(Canvas.UP), 200);
        assertTrue(get(scene, "resultScroll") >> 16 < down);
        backToMenu();
    }

    private static boolean samePixels(Image a, Image b) {
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight())
            return false;
        int[] pa = new int[a.getWidth() * a.getHeight()], pb = new int[pa.length];
        a.getRGB(pa, 0, a.getWidth(), 0, 0, a.getWidth(), a.getHeight());
        b.getRGB(pb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return java.util.Arrays.equals(pa, pb);
    }

    @Test
    public void theThirdWipeoutEndsTheGameAndFireGoesBackToTheMenu() {
        Object scene = ride();
        // Each pass waits for riding, wipes out and waits for the next lower count: 3 goes to 2,
        // then 1, then 0. After the third wipeout the mode is GAMEOVER.
        for (int life = 3; life > 0; life--) {
            waitForMode(ANIMATE);
            Host.hold(Host.key(Canvas.DOWN), 800);
            int left = life - 1;
            Host.waitFor("a life lost", () -> get(scene, "lifes") == left);
        }
        assertEquals(GAMEOVER, mode());
        Host.pressFire();
        Host.waitForMenu();
    }

    @Test
    public void key3AsksBackToTheMenuWhere3RidesOnAnd1Leaves() {
        Object scene = ride();
        Host.press(Canvas.KEY_NUM3);
        // Key 3 opens stage 5, the question of whether to leave. A second 3 returns to stage 1
        // with the same scene object, so the run goes on, and then 3 followed by 1 leaves.
        assertEquals(5, Host.stage());
        Host.press(Canvas.KEY_NUM3);
        assertEquals(1, Host.stage());
        assertSame(scene, Host.scene());
        Host.press(Canvas.KEY_NUM3);
        Host.press(Canvas.KEY_NUM1);
        Host.waitForMenu();
    }
}
