/*
 * Keeps the running MIDlet in a static field and builds a MainCanvas on every startApp call.
 * exitApp destroys the MIDlet, notifies the platform and clears the field.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public static GameMidlet instance;

    public GameMidlet() {
        instance = this;
    }

    public void startApp() {
        new MainCanvas(this);
    }

    public void pauseApp() {
        // Not implemented.
    }

    public void destroyApp(boolean unconditional) {
        // Not implemented.
    }

    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
