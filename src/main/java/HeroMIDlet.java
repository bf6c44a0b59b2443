/*
 * Entry point of the MIDlet: startApp stores the Display in a static field, builds a GameCanvas
 * with this MIDlet, then polls every 200 ms until both static flags ready and done are true, and
 * finally destroys itself.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class HeroMIDlet extends MIDlet {

    public static Display display;
    /**
     * Volatile so the polling loop in startApp rereads flags written from other threads.
     */
    public static volatile boolean ready, done;

    static {
        System.gc();
    }

    public HeroMIDlet() {
        ready = true;
        done = false;
    }

    protected final void pauseApp() {
    }

    protected final void startApp() throws MIDletStateChangeException {
        display = Display.getDisplay(this);
        new GameCanvas(this);

        // Wait until the game flags that it has finished, then exit
        while (!done || !ready) {
            try {
                Thread.sleep(200L);
            } catch (Exception e) {
            }
        }
        // The loop exits only with both flags true.
        destroyApp(true);
    }

    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        display.setCurrent(null);
        notifyDestroyed();
    }
}
