/*
 * Runs the game on a full-screen canvas and hands each repaint to GameController. run() executes
 * the task number left in pendingTask: task 1 plays the intro, then requests a repaint every 20 ms
 * until running goes false. Key presses set bits in GameController.keyStates. Releases collect in
 * deferredKeys and are cleared only after the next paint, so a press and release between two
 * frames is still seen for one frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean painted;
    public static boolean running = true;
    private static long[] keyExpiry = new long[32];
    public static int deferredKeys;
    public static long lastFrameTime = System.currentTimeMillis();
    public static GameCanvas instance;
    public static int pendingTask = 0;

    public GameCanvas() {
        instance = this;
        super.setFullScreenMode(true);
        GameRenderer.runTask(1);
    }

    public final void paint(Graphics g) {
        try {
            long now = System.currentTimeMillis();
            // After more than 2 s between frames, held keys are cleared and a running game is
            // paused.
            if (now - lastFrameTime > 2000) {
                GameController.resetInput();
            }
            lastFrameTime = now;
            GameRenderer.screenGraphics = g;
            GameRenderer.useScreenTarget();
            GameController.paint();
            painted = true;
            GameController.keyStates &= ~deferredKeys;
            deferredKeys = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void run() {
        int task = pendingTask;
        // Cleared before dispatch so one request runs its task only once.
        pendingTask = 0;
        switch (task) {
            case 1:
                IntroSequence.playIntro();
                while (running) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                GameMidlet.instance.notifyDestroyed();
                break;
        }
    }

    public final void keyPressed(int code) {
        int mapped = KeyMapper.mapKey(code);
        GameController.keyStates |= (1 << mapped);
        keyExpiry[mapped] = System.currentTimeMillis() + 1500;
        // During play the direction keys (UP 1, LEFT 2, RIGHT 5, DOWN 6) are handled at once on
        // press rather than left in keyStates; clearing keyStates here also drops any other held
        // bits.
        if (GameController.state == 101) {
            switch (mapped) {
                case 1:
                case 2:
                case 5:
                case 6:
                    GameEngine.handleMoveKeys();
                    GameController.keyStates = 0;
                    break;
            }
        }
        GameController.onKey(code, mapped);
    }

    public final void keyRepeated(int code) {
        // Repeats of the select-type keys (-5, -6 and 53) are ignored, so holding them acts once;
        // other repeats replay keyPressed and set inputLatch, which keyReleased clears.
        if (code != -6 && code != -5 && code != 53) {
            keyPressed(code);
            GameEngine.inputLatch = true;
        }
    }

    public final void keyReleased(int code) {
        deferredKeys |= (1 << KeyMapper.mapKey(code));
        GameEngine.inputLatch = false;
    }

    public final void hideNotify() {
        GameController.resetInput();
    }
}
