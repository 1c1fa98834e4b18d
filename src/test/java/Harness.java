import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts GameMidlet once in MicroEmulator's Headless runner (no display) and presses keys as the
 * phone sends them.
 */
public final class Harness {
    private static boolean started;

    public static synchronized void start() {
        if (!started) {
            started = true;
            new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMidlet"})).start();
            waitFor(() -> GameController.state == 120 && GameCanvas.instance != null, 30000);
        }
    }

    /** Presses and releases a key, holding it over a few frames. */
    public static void press(int code) {
        waitFor(() -> GameController.pendingState == 0 && GameController.pendingCommand == 0, 5000);
        GameCanvas.instance.keyPressed(code);
        sleep(120);
        GameCanvas.instance.keyReleased(code);
        sleep(60);
    }

    /** Presses the key that getGameAction maps to the given game action. */
    public static void action(int gameAction) {
        press(GameCanvas.instance.getKeyCode(gameAction));
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; state " + GameController.state);
            }
            sleep(10);
        }
    }

    public static void waitForState(int state) {
        waitFor(() -> GameController.state == state && GameController.pendingState == 0 && GameController.pendingCommand == 0, 20000);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
