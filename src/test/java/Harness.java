import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts GameMidlet once in MicroEmulator's Headless runner (no display) and presses keys as the
 * phone sends them.
 */
public final class Harness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_1 = 49;
    private static boolean started;

    /** The emulator's default phone, noting the vibrations the game asks for. */
    public static class Device extends J2SEDevice {
        public static volatile int lastVibration;

        public boolean vibrate(int duration) {
            lastVibration = duration;
            return true;
        }
    }

    public static synchronized void start() {
        if (!started) {
            started = true;
            new Thread(() -> Headless.main(new String[]{"--device", "Harness$Device", "--rms", "memory", "--appclassloader", "system", "GameMidlet"})).start();
            waitForState(120);
        }
    }

    /** Presses and releases a key, held over a few frames. */
    public static void press(int code) {
        waitFor(() -> GameController.pendingState == 0 && GameController.pendingCommand == 0);
        GameCanvas.instance.keyPressed(code);
        sleep(100);
        GameCanvas.instance.keyReleased(code);
        sleep(60);
    }

    /** Slides the main menu to the item and selects it. */
    public static void menu(int item) {
        waitForState(120);
        while (GameScreen.cells[4] != item) {
            press(RIGHT);
        }
        press(FIRE);
    }

    public static void newGame() {
        menu(1);
        waitForState(101);
    }

    /** Pauses play, runs the change on the paused game, and resumes. */
    public static void whilePaused(Runnable change) {
        press(SOFT_LEFT);
        waitFor(() -> GameEngine.paused);
        change.run();
        press(SOFT_LEFT);
        waitFor(() -> !GameEngine.paused);
    }

    /** Drops the piece onto two blocks of its bottom colour with the level's clears one short. */
    public static void clearToLevelUp() {
        whilePaused(() -> {
            GameEngine.levelClears = 19;
            int column = GameEngine.pieceColumn;
            GameEngine.board[column][0] = GameEngine.board[column][1] = GameEngine.currentPiece[0];
            GameEngine.columnHeights[column] = 2;
        });
        press(FIRE);
    }

    /** Fills a column with blockers up to the height, so nothing landing there matches. */
    public static void blockers(int column, int height) {
        for (int row = 0; row < height; row++) {
            GameEngine.board[column][row] = 9;
        }
        GameEngine.columnHeights[column] = (byte) height;
    }

    /** From play or any menu screen back to the main menu. */
    public static void toMenu() {
        for (int i = 0; i < 5 && GameController.state != 120; i++) {
            press(SOFT_RIGHT);
            sleep(200);
        }
        waitForState(120);
    }

    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 20000);
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + GameController.state);
            }
            sleep(5);
        }
    }

    public static void waitForState(int state) {
        waitFor(() -> GameController.state == state && GameController.pendingState == 0 && GameController.pendingCommand == 0, 30000);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
