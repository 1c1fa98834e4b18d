import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 15 last of all, since quitting ends the game. */
public class ExitTest {
    @Test
    public void job15ExitDialogGoesBackOrQuits() {
        Harness.start();
        Harness.toMenu();
        Harness.menu(7);
        Harness.waitForState(103);
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitForState(120);
        Harness.menu(7);
        Harness.waitForState(103);
        Harness.press(Harness.SOFT_LEFT);
        Harness.waitFor(() -> !GameCanvas.running);
        // The emulator takes a destroyed MIDlet off and shows its launcher.
        Harness.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameMidlet.instance);
    }
}
