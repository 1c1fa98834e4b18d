/*
 * Drives the running game through each job by pressing keys through Harness, writing fields of the
 * game's classes while play is paused, then checking those fields and the in-memory record store.
 * Harness.start launches the MIDlet only once, so all tests share it, and whatever one test leaves
 * in the scores, settings or save record carries into the next. The fixed name order makes job01
 * run before any test has started a game, which its menu checks need.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job of JOBS.md, through the running MIDlet and key presses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Runs before every test: it launches the emulator on the first call only, then presses the
     * right soft key up to five times until state 120, so a test may end on any screen.
     */
    @Before
    public void atMenu() {
        Harness.start();
        Harness.toMenu();
    }

    @Test
    public void job01StartShowsMenuWithContinueDisabled() {
        // With no game played yet the mask is 1; job07 sees it drop to 0 once a game exists.
        assertEquals(1, GameScreen.disabledMask);
        // Item 1 is "new game" (string 3).
        assertEquals(1, GameScreen.cells[4]);
        // The selected item's string number is kept at cells[6 + item], here cells[7].
        assertEquals(3, GameScreen.cells[6 + GameScreen.cells[4]]);
    }

    @Test
    public void job02MenuSlidesAndSelects() {
        // From item 1, LEFT skips item 0 while the mask disables it and wraps round to item 7;
        // RIGHT from 7 wraps past 0 back to 1.
        Harness.press(Harness.LEFT);
        assertEquals(7, GameScreen.cells[4]);
        Harness.press(Harness.RIGHT);
        assertEquals(1, GameScreen.cells[4]);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.RIGHT);
        assertEquals(3, GameScreen.cells[4]);
        Harness.press(Harness.FIRE);
        // Item 3 opens state 123, the same list job10 reaches with menu(3).
        Harness.waitForState(123);
    }

    @Test
    public void job03NewGameMovesFlipsAndDrops() {
        Harness.newGame();
        Harness.waitFor(() -> GameEngine.pieceRow < 10);
        Harness.press(Harness.RIGHT);
        // A new piece starts in column 0, so one RIGHT press puts it in column 1.
        assertEquals(1, GameEngine.pieceColumn);
        byte[] piece = GameEngine.currentPiece.clone();
        Harness.press(Harness.UP);
        // UP rotates the three cells by one place: {a, b, c} becomes {b, c, a}.
        assertArrayEquals(new byte[]{piece[1], piece[2], piece[0]}, GameEngine.currentPiece);
        Harness.press(Harness.FIRE);
        // Landing on the empty column 1 stacks all three cells, so its height becomes 3 and its
        // bottom cell is the rotated piece's first cell, piece[1].
        Harness.waitFor(() -> GameEngine.columnHeights[1] == 3);
        assertEquals(piece[1], GameEngine.board[1][0]);
    }

    @Test
    public void job04BombBannerClearsARow() {
        Harness.newGame();
        // The blockers go in while paused, so the game loop does not touch the board meanwhile.
        Harness.whilePaused(() -> {
            for (int column = 0; column < 10; column++) {
                Harness.blockers(column, 8);
            }
        });
        Harness.press(Harness.KEY_1);
        assertEquals(-1, GameEngine.bombCount);
        // FIRE is pressed only while the bomb timer is between 1 and 11; it then runs on until
        // -15.
        Harness.waitFor(() -> GameEngine.bombTimer > 0 && GameEngine.bombTimer < 12);
        Harness.press(Harness.FIRE);
        Harness.waitFor(() -> GameEngine.bombTimer == -15);
        // One of the eight rows has gone, so column 5 drops from 8 to 7.
        assertEquals(7, GameEngine.columnHeights[5]);
    }

    @Test
    public void job05LevelUpFillsSavesAndShowsBanners() {
        Harness.newGame();
        // levelClears is set to 19 and two blocks of the piece's bottom colour go under it, so the
        // drop makes a run and the clear that brings the level-up, which writes XX_SAVE.
        Harness.clearToLevelUp();
        Harness.waitFor(() -> GameRenderer.readRecord("XX_SAVE") != null);
        assertTrue(GameEngine.levelUpTimer != 0);
        assertEquals(2, GameEngine.level);
        assertEquals(1, GameEngine.stage);
        assertFalse(GameEngine.wildcardsEnabled);
        Harness.waitFor(() -> {
            for (short[] column : GameEngine.board) {
                if (column[0] == 14) {
                    return true;
                }
            }
            return false;
        });
        // The stage-clear timer runs first, then the level banner; the last wait sees the banner
        // end with a new piece in play.
        Harness.waitFor(() -> GameEngine.stageClearTimer > 0);
        Harness.waitFor(() -> GameEngine.levelBannerTimer > 0);
        // The banner's frame clears the idle score popups only once the banner has drawn.
        GameEngine.scorePopups[0][1] = 19;
        Harness.waitFor(() -> GameEngine.scorePopups[0][1] == 0);
        Harness.waitFor(() -> GameEngine.levelBannerTimer == 0 && GameEngine.currentPiece != null);
    }

    @Test
    public void job06PauseLooksRoundTheTower() {
        Harness.newGame();
        Harness.press(Harness.SOFT_LEFT);
        assertTrue(GameEngine.paused);
        Harness.press(Harness.LEFT);
        assertEquals(36, GameEngine.viewOffset);
        Harness.press(Harness.SOFT_LEFT);
        assertFalse(GameEngine.paused);
        // A wait rather than an assert, since viewOffset is given time to return to 0 after
        // resuming.
        Harness.waitFor(() -> GameEngine.viewOffset == 0);
    }

    @Test
    public void job07MenuFromPlayAndContinue() {
        Harness.newGame();
        // A score a new game would not have, so it later shows that continue brings back this same
        // game.
        Harness.whilePaused(() -> GameEngine.score = 70);
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitForState(120);
        // With a game in memory, continue is enabled and already selected as item 0, so FIRE alone
        // resumes it, paused.
        assertEquals(0, GameScreen.disabledMask);
        assertEquals(0, GameScreen.cells[4]);
        Harness.press(Harness.FIRE);
        Harness.waitForState(101);
        assertTrue(GameEngine.paused);
        assertEquals(70, GameEngine.score);
    }

    /** Starts a game whose first piece lands on a column of blockers 9 high. */
    private static void loseWithScore(int score) {
        Harness.newGame();
        Harness.whilePaused(() -> {
            // Column 0, where a new piece starts, is 9 high, so the drop takes it to 12 and ends
            // the game; the score is set first so the game over uses it.
            Harness.blockers(0, 9);
            GameEngine.score = score;
        });
        Harness.press(Harness.FIRE);
    }

    @Test
    public void job08GameOverDeletesSaveAndGoesToNameEntry() {
        // An empty save record is written first, so its deletion at game over can be seen.
        GameRenderer.writeRecord("XX_SAVE", new ByteArrayOutputStream());
        // Ten more than the lowest of the eight table scores, so the game over leads to name
        // entry, state 102.
        loseWithScore(GameScreen.scores[7] + 10);
        Harness.waitFor(() -> GameEngine.gameOver);
        assertNull(GameRenderer.readRecord("XX_SAVE"));
        Harness.waitForState(102);
    }

    @Test
    public void job09NameEntryStoresNameInOrder() throws Exception {
        // Ten more than the top score, so the entry takes slot 0.
        int score = GameScreen.scores[0] + 10;
        loseWithScore(score);
        Harness.waitForState(102);
        while (GameScreen.textLen > 0) {
            Harness.press(Harness.SOFT_LEFT);
        }
        // RIGHT moves the grid cursor one place, the two FIREs add that character twice, and one
        // delete leaves a single character.
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        assertEquals(2, GameScreen.textLen);
        Harness.press(Harness.SOFT_LEFT);
        assertEquals(1, GameScreen.textLen);
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitForState(123);
        assertEquals(score, GameScreen.scores[0]);
        assertEquals(1, GameScreen.nameLens[0]);
        // The stored character is byte 1 of string 23, the place the one RIGHT press reached.
        assertEquals(GameRenderer.charData[GameRenderer.charOffsets[23] + 1], GameScreen.nameBufs[0][0]);
        DataInputStream settings = GameRenderer.readRecord("XX_SETTINGS");
        // The first 4 bytes are the options job11 reads (two booleans, a byte, a boolean); the top
        // score follows after 8 + 31 more.
        settings.skipBytes(4 + 8 + 31);
        assertEquals(score, settings.readInt());
    }

    @Test
    public void job10HighScoresAndBack() {
        Harness.menu(3);
        Harness.waitForState(123);
        assertEquals(8, GameScreen.itemCount);
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitForState(120);
    }

    @Test
    public void job11OptionsChangeAndSave() throws Exception {
        // With the record deleted, anything read back can only come from this visit to the
        // options.
        GameRenderer.deleteRecord("XX_SETTINGS");
        int difficulty = GameController.difficulty;
        boolean sound = SoundPlayer.soundEnabled;
        boolean preview = GameController.showNextPiece;
        Harness.menu(4);
        Harness.waitForState(121);
        // FIRE on the first row flips sound, DOWN then FIRE steps difficulty by one modulo 3 (2
        // becomes 0), and DOWN then FIRE flips the preview.
        Harness.press(Harness.FIRE);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitForState(120);
        DataInputStream settings = GameRenderer.readRecord("XX_SETTINGS");
        assertEquals(!sound, settings.readBoolean());
        settings.readBoolean();
        assertEquals((difficulty + 1) % 3, settings.readByte());
        assertEquals(!preview, settings.readBoolean());
        // The next start reads them back.
        GameController.difficulty = difficulty;
        SoundPlayer.soundEnabled = sound;
        GameController.loadSettings();
        assertEquals((difficulty + 1) % 3, GameController.difficulty);
        assertEquals(!sound, SoundPlayer.soundEnabled);
        assertEquals(!preview, GameController.showNextPiece);
    }

    @Test
    public void job12HelpAndAboutScrollAndBack() {
        Harness.menu(5);
        Harness.waitForState(124);
        // The text has more lines than fit, so one DOWN scrolls by one line.
        assertTrue(GameScreen.itemCount > GameScreen.visibleCount);
        Harness.press(Harness.DOWN);
        assertEquals(1, GameScreen.scrollPos);
        Harness.press(Harness.SOFT_RIGHT);
        Harness.menu(6);
        Harness.waitForState(122);
        assertTrue(GameScreen.itemCount > 1);
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitForState(120);
    }

    @Test
    public void job13DemoPlaysToTheEnd() {
        Harness.menu(2);
        Harness.waitForState(101);
        assertTrue(GameEngine.demoState != 0);
        // The demo plays with no key presses, so it gets up to two minutes to reach its end timer.
        Harness.waitFor(() -> GameEngine.demoEndTimer > 0, 120000);
        Harness.waitForState(120);
    }

    @Test
    public void job14ContinueLoadsTheSavedGame() {
        Harness.newGame();
        Harness.clearToLevelUp();
        Harness.waitFor(() -> GameRenderer.readRecord("XX_SAVE") != null);
        int score = GameEngine.score;
        Harness.toMenu();
        // As at the next start: a fresh engine, and continue enabled by the saved game.
        GameEngine.reset();
        GameEngine.gameInProgress = false;
        GameController.savedGameExists = GameRenderer.readRecord("XX_SAVE") != null;
        // Item 0 can be selected only because savedGameExists was set from the record.
        Harness.menu(0);
        Harness.waitForState(101);
        assertEquals(2, GameEngine.level);
        assertEquals(score, GameEngine.score);
        assertTrue(GameEngine.levelBannerTimer > 0);
    }

    @Test
    public void job16LandingVibrates() {
        Harness.newGame();
        Harness.whilePaused(() -> Harness.blockers(0, 3));
        // Zeroed first, so a vibration from an earlier landing cannot satisfy the wait.
        Harness.Device.lastVibration = 0;
        Harness.press(Harness.FIRE);
        Harness.waitFor(() -> Harness.Device.lastVibration == 50);
    }

    @Test
    public void job17LostFocusPauses() {
        Harness.newGame();
        // Showing another screen pauses the game; putting the canvas back does not resume it, the
        // left soft key does.
        GameMidlet.display.setCurrent(new Form(""));
        Harness.waitFor(() -> GameEngine.paused);
        GameMidlet.display.setCurrent(GameCanvas.instance);
        Harness.press(Harness.SOFT_LEFT);
        assertFalse(GameEngine.paused);
        // Moving lastFrameTime 3000 ms into the past is enough for the running game to pause
        // itself.
        GameCanvas.lastFrameTime -= 3000;
        Harness.waitFor(() -> GameEngine.paused);
    }
}
