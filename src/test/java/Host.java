/*
 * Starts the real MIDlet in MicroEmulator's headless host, once per test JVM, and drives it through
 * its canvas as the player's keys do. Private state is read by name for the checks.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Keeps one game instance for every test in the JVM. Every helper reaches the game through the
 * static canvas and engine fields, so start must have run before any other helper is used.
 */
final class Host {

    /**
     * The engine is read from the canvas's private "engine" field. Once it is set, later start
     * calls skip the launch and return it, and any options they pass have no effect.
     */
    static GameScreen2 engine;

    /** Starts the game with the host options given (for example "--rms", "file") and waits for the menu. */
    static synchronized GameScreen2 start(String... options) throws Exception {
        if (engine == null) {
            File jad = File.createTempFile("surfquiz", ".jad");
            jad.deleteOnExit();
            try (Writer w = new FileWriter(jad)) {
                w.write("MIDlet-1: Surf Quiz, , MyApp\nMIDlet-Name: Surf Quiz\nMIDlet-Vendor: Surf Quiz\n"
                        + "MIDlet-Version: 1.0.0\ndef: de\n");
            }
            // The caller's options come first and five fixed arguments follow. For ("--rms",
            // "file") that gives seven entries: the two options, then "--appclassloader",
            // "system", "--propertiesjad", the jad path and "MyApp".
            String[] args = new String[options.length + 5];
            System.arraycopy(options, 0, args, 0, options.length);
            System.arraycopy(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "MyApp"}, 0,
                    args, options.length, 5);
            Headless.main(args);
            // The engine can be read only once the MIDlet has built its canvas, so this polls for
            // the canvas first.
            waitFor("the canvas", () -> GameScreen2.canvas != null);
            engine = (GameScreen2) get(GameScreen2.canvas, "engine");
            waitForMenu();
        }
        return engine;
    }

    static void waitForMenu() {
        // The menu counts as shown when the scene is a MenuScreen and stage is 1. Tests call this
        // after leaving a dialog or a run.
        waitFor("the menu", () -> scene() instanceof MenuScreen && stage() == 1);
    }

    static Object scene() {
        return get(engine, "currentScene");
    }

    static int stage() {
        return (Integer) get(engine, "stage");
    }

    static int key(int gameAction) {
        return GameScreen2.canvas.getKeyCode(gameAction);
    }

    /** A short press and release, then time for a few frames. */
    static void press(int keyCode) {
        // The 200 ms after the release gives the game loop frames to act on the key before the
        // caller checks any state.
        hold(keyCode, 60);
        sleep(200);
    }

    static void hold(int keyCode, long ms) {
        // Calls the canvas's key handlers straight from the test thread, leaving ms between the
        // press and the release.
        GameView canvas = GameScreen2.canvas;
        canvas.keyPressed(keyCode);
        sleep(ms);
        canvas.keyReleased(keyCode);
    }

    static void pressFire() {
        press(key(Canvas.FIRE));
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 20 ms for at most 20 seconds. On timeout it throws an AssertionError naming
        // what, so a hang shows which step it stopped at.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrows the interruption unchecked so that no caller has to declare it.
            throw new RuntimeException(e);
        }
    }

    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object owner, String name) {
        // Walks from the owner's class up through each superclass and takes the first class that
        // declares the name. A subclass field therefore hides a superclass field of the same name.
        // If no class declares it, this throws IllegalArgumentException with the name.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }
}
