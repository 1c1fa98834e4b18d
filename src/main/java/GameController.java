/*
 * Runs the top-level state machine: 100 is the intro, 101 play, 102 name entry, 103 the exit
 * dialog, and 120 and above are menus whose rows come from menus[state - 120]. State changes only
 * in changeState; input and commands set pendingState, and the next paint() applies it between
 * frames. A pendingState of 200 or more becomes pendingCommand and runs through handleCommand on
 * the following paint, while smaller command numbers come straight from menu rows. Settings and
 * the score table are saved together in the XX_SETTINGS record.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameController {
    public static int state = 100;
    public static int pendingState = 0;
    public static int pendingCommand = 0;
    private static final short[] optionsMenu = {1, 5, 17, 18, 0, 4, 9, 10, 27, 3, 2, 7};
    /**
     * Each row uses the layout GameScreen.drawMenu reads: [0] kind, [1..3] title and soft-key
     * labels, [4] current selection, [5] back action, then the item strings, then one action per
     * item for lists. Row 0, the main menu, has (22 - 6) / 2 = 8 items. Actions below 100 are
     * commands and 100 and up are states.
     */
    public static short[][] menus = new short[][]{
        {0, 1, 17, 0, 0, 0, 2, 3, 30, 4, 5, 6, 7, 8, 5, 206, 208, 123, 121, 124, 122, 103},
        optionsMenu,
        {5, 7, 0, 18, 0, 120, 19},
        {4, 4, 0, 18, 0, 120},
        {2, 6, 0, 18, 0, 120, 21}
    };
    public static int difficulty = 1;
    public static boolean showNextPiece = true;
    private static boolean settingsChanged;
    public static boolean savedGameExists;
    public static boolean savedGameLoaded = false;
    public static int keyStates;

    public static final void handleCommand(int cmd) {
        switch (cmd) {
            case 1:
                settingsChanged = true;
                SoundPlayer.vibrationEnabled = !SoundPlayer.vibrationEnabled;
                return;
            case 2:
                settingsChanged = true;
                SoundPlayer.toggleSound();
                return;
            case 3:
                settingsChanged = true;
                difficulty = (difficulty + 1) % 3;
                return;
            case 4:
                GameScreen.setState(settingsChanged ? 202 : 120);
                return;
            case 5:
                SoundPlayer.stopPlayer();
                // A running demo is stopped first; the engine is restored with restoreState when
                // no saved game exists, otherwise reset.
                if (GameEngine.demoState != 0) {
                    GameEngine.demoState = 0;
                    if (!savedGameExists) {
                        GameEngine.restoreState();
                    } else {
                        GameEngine.reset();
                    }
                }
                // A game in progress resumes paused; otherwise command 204 loads the saved game
                // and clears paused.
                pendingState = GameEngine.gameInProgress ? 101 : 204;
                GameEngine.paused = true;
                GameEngine.viewOffset = 0;
                return;
            case 7:
                settingsChanged = true;
                showNextPiece = !showNextPiece;
                return;
            case 200:
                pendingState = 103;
                return;
            case 201:
                GameRenderer.exitGame();
                return;
            case 202:
                saveSettings();
                pendingState = 120;
                return;
            case 203:
                saveSettings();
                pendingState = 123;
                return;
            case 204:
                savedGameLoaded = true;
                GameEngine.paused = false;
                GameEngine.loadGame();
                pendingState = 101;
                return;
            case 205:
                GameEngine.gameInProgress = GameEngine.gameInProgressAfterPlay = false;
                // Name entry opens only when the score beats the lowest table entry; a tie goes
                // straight to the score table.
                pendingState = GameEngine.score <= GameScreen.scores[Layout.lastIndex] ? 123 : 102;
                return;
            case 206:
                SoundPlayer.stopPlayer();
                GameEngine.demoState = 0;
                // A new game deletes the XX_SAVE record, then seeds the engine from the menu
                // settings at stage 0 with colorCount 3 before reset.
                GameRenderer.deleteRecord("XX_SAVE");
                pendingState = 101;
                GameEngine.difficulty = difficulty;
                GameEngine.showNextPiece = showNextPiece;
                GameEngine.stage = 0;
                GameEngine.colorCount = 3;
                GameEngine.reset();
                return;
            case 208:
                SoundPlayer.stopPlayer();
                GameEngine.demoState = 30;
                pendingState = 101;
                GameEngine.showNextPiece = showNextPiece;
                GameEngine.difficulty = difficulty;
                GameEngine.reset();
                return;
        }
    }

    public static final void drawOptions() {
        switch (state) {
            case 121:
                GameScreen.drawValue(0, 14 + difficulty);
                GameScreen.drawOnOff(1, SoundPlayer.soundEnabled);
                GameScreen.drawPreviewOnOff(2, showNextPiece);
                return;
        }
    }

    /**
     * Called only from paint() with pendingState below 200; the cases read both pendingState and
     * the old state, so state is overwritten only at the end.
     */
    private static void changeState() {
        GameScreen.disabledMask = 0;
        switch (pendingState) {
            case 101:
                // Entering play from the demo keeps the real game's flags in the AfterPlay fields;
                // a real game records that it is in progress with no save pending.
                if (GameEngine.demoState != 0) {
                    GameEngine.gameInProgressAfterPlay = GameEngine.gameInProgress;
                    GameEngine.savedGameExistsAfterPlay = savedGameExists;
                } else {
                    GameEngine.gameInProgressAfterPlay = true;
                    GameEngine.savedGameExistsAfterPlay = false;
                }
                GameEngine.gameInProgress = true;
                savedGameExists = false;
                musicStarted = false;
                SoundPlayer.playClip(4);
                break;
            case 102:
                GameScreen.initNameEntry();
                break;
            case 120:
                // Row 0 of the main menu (command 5, continue) is disabled, and so drawn blank and
                // skipped, when there is neither a saved game nor one in progress.
                if (!savedGameExists && !GameEngine.gameInProgress) {
                    GameScreen.disabledMask = 1;
                }
                // Coming back from play, the selection resets to row 0 through pendingSel, which
                // drawMenu consumes.
                if (state == 101) {
                    GameScreen.pendingSel = 0;
                }
                if (!musicStarted && SoundPlayer.soundEnabled) {
                    SoundPlayer.playClip(0);
                    musicStarted = true;
                }
                break;
            case 121:
                settingsChanged = false;
                break;
        }
        // drawMenu picks its row set from pendingState, so it must run before paint() clears
        // pendingState.
        if (pendingState >= 120) {
            GameScreen.drawMenu();
        }
        state = pendingState;
        System.gc();
    }

    public static final void onKey(int code, int mapped) {
        // Keys are ignored while a transition or command is queued, so one press cannot queue a
        // second one.
        if (pendingCommand != 0 || pendingState != 0) {
            return;
        }
        switch (state) {
            case 101:
                break;
            case 102:
                GameScreen.onKey(code, mapped);
                break;
            case 103:
                // In the exit dialog, 20 is the left soft key (mapped so only in states 101 and
                // 103) and leads to command 201; 21, the right soft key, returns to the main menu
                // at row 0.
                if (mapped == 20) {
                    pendingState = 201;
                } else if (mapped == 21) {
                    GameScreen.pendingSel = 0;
                    pendingState = 120;
                }
                break;
            default:
                if (state >= 120) {
                    GameScreen.handleAction(mapped);
                }
                break;
        }
    }

    private static boolean musicStarted;

    public static final void paint() {
        // A queued command runs on a frame of its own, so the screen drawn on the previous frame,
        // with frame 4 on top, stays visible while the command runs; command 201 skips that
        // overlay.
        if (pendingCommand != 0) {
            handleCommand(pendingCommand);
            pendingCommand = 0;
            return;
        }
        if (pendingState != 0) {
            if (pendingState >= 200) {
                pendingCommand = pendingState;
                if (pendingState != 103 && pendingState != 201) {
                    GameRenderer.drawFrame(4, 88, 104);
                }
            } else {
                changeState();
            }
            pendingState = 0;
            // Keys held across a transition are dropped so they do not act on the new screen.
            keyStates = 0;
            return;
        }
        switch (state) {
            case 100:
                IntroSequence.drawPhase();
                break;
            case 101:
                GameEngine.handleActionKeys();
                GameEngine.update();
                if (savedGameLoaded) {
                    savedGameLoaded = false;
                    GameEngine.levelBannerTimer = 30;
                    GameEngine.nextStepTime = GameEngine.gameTime + 3000L + 4000L;
                }
                GameEngine.paint();
                break;
            case 102:
                GameScreen.drawNameEntry();
                break;
            case 103:
                int w = GameRenderer.images[3].getWidth();
                int h = GameRenderer.images[1].getHeight();
                GameRenderer.drawSlot(1);
                for (int i = 0; i < 6; i++) {
                    GameRenderer.drawSlotAt(3, i * w, h, 0);
                }
                GameRenderer.setColor(10053668);
                GameRenderer.fillRectangle(17, 82, 141, 44);
                GameRenderer.setColor(5120526);
                GameRenderer.currentGraphics.drawRect(17, 82, 141, 44);
                Layout.drawFrame(21, 86, 155, 122);
                GameRenderer.drawString(0, 33, 88, 104, 5);
                GameRenderer.drawString(0, 31, 8, 206, 8);
                GameRenderer.drawString(0, 32, 168, 206, 10);
                break;
            default:
                GameScreen.paintView();
                break;
        }
    }

    private static void saveSettings() {
        // Record layout, which loadSettings reads in the same order: sound and vibration flags,
        // difficulty byte, preview flag, the cellCount name lengths, then per entry a 31-byte name
        // buffer and an int score, then the typed-name length and its bytes.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        try {
            out.writeBoolean(SoundPlayer.soundEnabled);
            out.writeBoolean(SoundPlayer.vibrationEnabled);
            out.write(difficulty);
            out.writeBoolean(showNextPiece);
            out.write(GameScreen.nameLens);
            for (int i = 0; i < Layout.cellCount; i++) {
                out.write(GameScreen.nameBufs[i]);
                out.writeInt(GameScreen.scores[i]);
            }
            out.write(GameScreen.textLen);
            out.write(GameScreen.textBuf, 0, GameScreen.textLen);
            GameRenderer.writeRecord("XX_SETTINGS", buf);
        } catch (Exception e) {
        }
    }

    public static final void loadSettings() {
        try {
            // Any failure, including a missing record, goes to the catch, and fields read before
            // the failure keep their new values.
            DataInputStream in = GameRenderer.readRecord("XX_SETTINGS");
            SoundPlayer.soundEnabled = in.readBoolean();
            SoundPlayer.vibrationEnabled = in.readBoolean();
            difficulty = in.readByte();
            showNextPiece = in.readBoolean();
            in.read(GameScreen.nameLens);
            for (int i = 0; i < Layout.cellCount; i++) {
                in.read(GameScreen.nameBufs[i]);
                GameScreen.scores[i] = in.readInt();
            }
            GameScreen.textLen = in.read();
            in.read(GameScreen.textBuf, 0, GameScreen.textLen);
        } catch (Exception e) {
            // Defaults: every entry gets name string 20 and score 0, while sound, vibration,
            // difficulty and preview keep whatever they hold.
            for (int i = 0; i < Layout.cellCount; i++) {
                GameScreen.nameLens[i] = (byte) GameRenderer.copyString(20, GameScreen.nameBufs[i]);
                GameScreen.scores[i] = 0;
            }
        }
    }

    public static final void resetInput() {
        // Used when the canvas is hidden or frames stall; a running game is paused.
        keyStates = 0;
        if (state == 101) {
            GameEngine.paused = true;
        }
    }
}
