/*
 * Runs when the application is constructed: it publishes itself and the display in static fields,
 * loads the sound players and shows a new GameCanvas. startApp clears input each time the
 * application starts or resumes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    public static Display display;

    public GameMidlet() {
        System.gc();
        // Must be set before initPlayers, which opens resources through GameMidlet.instance.
        instance = this;
        SoundPlayer.initPlayers();
        display = Display.getDisplay(this);
        display.setCurrent(new GameCanvas());
    }

    public final void startApp() throws MIDletStateChangeException {
        GameController.resetInput();
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        notifyDestroyed();
    }


}
