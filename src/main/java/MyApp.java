/*
 * Hosts the game as a MIDlet. The constructor builds the GameScreen2 engine, and startApp shows
 * its canvas and runs it on one thread. Later lifecycle calls only pause, resume or stop that
 * engine.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MyApp extends MIDlet {

    private GameScreen2 engine;
    public Thread gameThread = null;

    public MyApp(){
        this.engine = new GameScreen2(this);
    }

    public final void startApp()
            throws MIDletStateChangeException {
        // Only the first start shows the canvas and creates the thread; later starts, after
        // pauseApp, just resume the existing engine on the canvas that is still current.
        if (gameThread == null) {
            Display.getDisplay(this).setCurrent(GameScreen2.canvas);
            gameThread = new Thread(this.engine);
            gameThread.start();
        }
        else
        {
             this.engine.setPaused(false);
        }
    }

    public final void pauseApp() {
        if (gameThread != null) {
            this.engine.setPaused(true);
        }
    }

    public final void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        this.engine.running = false;
        // notify needs the monitor held; it wakes any thread waiting on gameThread so that thread
        // sees running cleared. Before the first start there is no thread to wake.
        if (gameThread == null)
            return;
        synchronized (this.gameThread) {
        this.gameThread.notify();
        }
    }

    public void EndApp()
    {
        try {
            destroyApp(false);
        } catch (MIDletStateChangeException ex) {
        }
        notifyDestroyed();
    }
}
