/*
 * Loads the game's resources in a fixed order while showing a splash image and then a progress
 * bar. Each loading step calls advanceTick, which counts steps and requests repaints. drawPhase
 * reads the shared phase value to draw the screen and move it forward: 0 is the splash, 1 times
 * the splash, 2 sets up the bar and 3 updates it. The starting value 4 draws nothing.
 */
import java.io.DataInputStream;

public final class IntroSequence {

    public static long stepDeadline;
    public static long stepDurationMs = 3000L;
    private static int phase = 4;
    public static int tick = 0;
    public static int tickStart = 0;

    /**
     * Loads the game resources while advancing the loading screen.
     */
    public static final void playIntro() {
        showSplash();

        // Load glyph data
        DataInputStream stream = GameRenderer.openResource("/d");
        try {
            for (int i = 0; i < 2; i++) {
                GameRenderer.loadGlyphs(stream, i);
                advanceTick();
            }
            GameRenderer.loadCharData(stream);
            advanceTick();
        } catch (Exception e) {
            e.printStackTrace();
        }
        GameRenderer.loadFrames(stream);
        advanceTick();

        // Load remaining assets
        GameRenderer.loadImageSlot(2);
        advanceTick();
        SoundPlayer.prefetchPlayers();
        advanceTick();
        GameEngine.loadResources();
        advanceTick();
        GameEngine.init();
        advanceTick();
        GameController.loadSettings();
        advanceTick();
        GameController.savedGameExists = (GameRenderer.readRecord("XX_SAVE") != null);

        // Yields until the splash deadline passes, so the splash stays up for at least
        // stepDurationMs even when loading finishes sooner.
        waitForDeadline();
        GameController.pendingState = 120;
    }

    private static final void showSplash() {
        GameRenderer.loadImageSlot(0);
        // Phase 0 makes the next drawPhase draw the splash and start its timer.
        phase = 0;
        GameRenderer.waitForRepaint();
        GameRenderer.releaseImage(0);
        GameRenderer.loadImageSlot(1);
        GameRenderer.loadImageSlot(3);
    }

    public static final void advanceTick() {
        tick++;
        if (phase == 1) {
            // After the first screen's time is up, switch to the progress bar
            if (System.currentTimeMillis() > stepDeadline) {
                // The bar stage is skipped at tick 31, because a tickStart of 31 would make the
                // divisor in drawPhase zero.
                if (tick == 31) { return; }
                phase = 2;
                // tickStart marks the bar's zero point, so the bar starts empty however many steps
                // ran under the splash.
                tickStart = tick;
                GameRenderer.waitForRepaint();
            }
        } else if (phase == 3) {
            GameRenderer.waitForRepaint();
        }
    }

    public static final void drawPhase() {
        long now = System.currentTimeMillis();
        switch (phase) {
            case 0:
                phase = 1;
                GameRenderer.drawSlotAt(0, 0, 0, 20);
                stepDeadline = now + stepDurationMs;
                break;
            case 2:
                // Draw progress bar
                phase = 3;
                GameRenderer.drawSlotAt(1, 0, 0, 20);
                for (int seg = 0; seg < 6; seg++) {
                    GameRenderer.drawSlotAt(3, seg * GameRenderer.images[3].getWidth(), GameRenderer.images[1].getHeight(), 0);
                }
                GameRenderer.setColor(0);
                GameRenderer.fillRectangle(4, 190, 168, 17);
            // Case 2 falls through here so the first fill lands on the new background. The fill
            // scales the 166-pixel interior by steps done out of the steps left to 31: with
            // tickStart 10 and tick 20 it is 166*10/21 = 79.
            case 3:
                GameRenderer.setColor(13335860);
                GameRenderer.fillRectangle(5, 191, 166 * (tick - tickStart) / (31 - tickStart), 15);
                break;
            default:
                break;
        }
    }

    private static final void waitForDeadline() {
        while (System.currentTimeMillis() <= stepDeadline) {
            Thread.yield();
        }
    }
}
