/*
 * Checks the game rules one at a time, mostly by writing board cells and engine fields and calling
 * GameEngine.update or handleActionKeys directly, and by key presses through Harness where a rule
 * sits in a menu or in name entry. column builds a stack, land puts a piece on it and forces one
 * update, and settle runs the updates that follow a clear. atMenu resets the engine before each
 * test, and again between the cases inside one test. Runs score 10 points a block, multiplied by
 * the chain step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on. Board rules run GameEngine.update() from the test while the game
 * loop stays on the main menu, where it leaves the engine alone.
 */
public class RulesTest {
    /**
     * Also called inside tests to start each case from a fresh board with demo and pause off,
     * three colours and stage 0, whatever the last case left.
     */
    @Before
    public void atMenu() {
        Harness.start();
        Harness.toMenu();
        GameEngine.demoState = 0;
        GameEngine.paused = false;
        GameEngine.colorCount = 3;
        GameEngine.stage = 0;
        GameEngine.reset();
        GameEngine.lastTickTime = System.currentTimeMillis();
    }

    /**
     * Writes the cells bottom-up from row 0 and sets the height to their count: column(1, 5, 0)
     * puts 5 at row 0 and 0 at row 1, with height 2.
     */
    private static void column(int column, int... cells) {
        for (int row = 0; row < cells.length; row++) {
            GameEngine.board[column][row] = (short) cells[row];
        }
        GameEngine.columnHeights[column] = (byte) cells.length;
    }

    /** Lands a piece, bottom cell first, on the column, and returns the points it scored. */
    private static int land(int column, int... piece) {
        int before = GameEngine.score;
        GameEngine.currentPiece = new byte[]{(byte) piece[0], (byte) piece[1], (byte) piece[2]};
        GameEngine.pieceColumn = column;
        // The piece starts at the column's height, resting on its stack, and nextStepTime just
        // before gameTime makes the single update take the step and land it at once.
        GameEngine.pieceRow = GameEngine.columnHeights[column];
        GameEngine.nextStepTime = GameEngine.gameTime - 1;
        GameEngine.update();
        // The score difference gives only this landing's points.
        return GameEngine.score - before;
    }

    /** Runs the clear animation and the steps after it. */
    private static void settle() {
        // Sixty updates, 2 ms apart, give the clear animation and any later chain steps time to
        // run.
        for (int i = 0; i < 60; i++) {
            Harness.sleep(2);
            GameEngine.update();
        }
    }

    @Test
    public void runsAroundTheRingUpAColumnAndAlongDiagonalsScore() {
        column(1, 0);
        column(2, 0);
        // Row 0 of columns 0, 1 and 2 then holds three 0s around the ring for 30 points, and the
        // run's cells carry the 0x100 bit.
        assertEquals(30, land(0, 0, 1, 2));
        assertTrue((GameEngine.board[1][0] & 0x100) != 0);

        atMenu();
        column(9, 0);
        column(0, 0);
        column(1, 0);
        // Columns 9, 0, 1 and 2 make one run of 4 across the seam, counted once.
        assertEquals(40, land(2, 0, 1, 2));

        atMenu();
        column(3, 1, 1);
        // The piece's bottom 1 lands at row 2 on the two 1s, a run of three up column 3.
        assertEquals(30, land(3, 1, 2, 0));

        atMenu();
        // The 0s sit at (0,0), (1,1) and, from the piece's bottom, (2,2): a diagonal rising to the
        // right.
        column(0, 0);
        column(1, 5, 0);
        column(2, 5, 6);
        assertEquals(30, land(2, 0, 1, 2));

        atMenu();
        // The mirror case: (2,0), (1,1), (0,2), rising to the left.
        column(2, 0);
        column(1, 5, 0);
        column(0, 5, 6);
        assertEquals(30, land(0, 0, 1, 2));
    }

    @Test
    public void wildcardJoinsAndBlockerNeverMatches() {
        column(0, 0);
        // The wildcard, type 10, in column 1 fills the gap between the 0 in column 0 and the
        // piece's 0 in column 2.
        column(1, 10);
        assertEquals(30, land(2, 0, 1, 2));

        atMenu();
        // Three type 9 blockers in a row score nothing and start no clear, so clearPhase stays 0.
        column(0, 9);
        column(1, 9);
        assertEquals(0, land(2, 9, 1, 2));
        assertEquals(0, GameEngine.clearPhase);

        atMenu();
        // A wildcard at column 9 beside empty columns 0 and 1 makes no run across the seam.
        column(9, 10);
        assertEquals(0, land(8, 0, 1, 2));
        // Column 0 is left just as reset left it.
        assertEquals(255, GameEngine.board[0][0]);
    }

    @Test
    public void chainStepMultipliesPoints() {
        column(0, 2, 2, 1, 1);
        // Column 0 is 2, 2, 1, 1 and the piece 1, 2, 3 lands at rows 4 to 6; the 1s at rows 2 to 4
        // score 30, and the 2 and 3 fall to rows 2 and 3.
        assertEquals(30, land(0, 1, 2, 3));
        settle();
        // The 2s drop together once the 1s clear: a second step scores 30 x 2.
        assertEquals(90, GameEngine.score);
        assertEquals(2, GameEngine.chainTextValue);
        assertEquals(1, GameEngine.levelClears);
    }

    @Test
    public void gameEndsOnlyWhenTheLandingColumnPassesNine() {
        // An empty save record is written so that its deletion at game over shows.
        GameRenderer.writeRecord("XX_SAVE", new ByteArrayOutputStream());
        // Six high plus three is nine, so the game goes on; the next landing makes twelve and ends
        // it.
        Harness.blockers(0, 6);
        land(0, 0, 1, 2);
        assertFalse(GameEngine.gameOver);
        land(0, 0, 1, 2);
        assertTrue(GameEngine.gameOver);
        assertNull(GameRenderer.readRecord("XX_SAVE"));
    }

    private static void levelUp(int column) {
        // Clears the timer the previous call left and sets levelClears to 20 with three colours or
        // 35 otherwise before the landing.
        GameEngine.levelUpTimer = 0;
        GameEngine.levelClears = GameEngine.colorCount == 3 ? 20 : 35;
        land(column, 0, 1, 2);
    }

    @Test
    public void levelUpCyclesStagesAndAddsAColourEveryThirdLevel() {
        // Level 2 brings two bombs, stage 1, no wildcards or blockers and levelUpTimer 30.
        levelUp(0);
        assertEquals(2, GameEngine.level);
        assertEquals(2, GameEngine.bombCount);
        assertEquals(1, GameEngine.stage);
        assertFalse(GameEngine.wildcardsEnabled);
        assertFalse(GameEngine.blockersEnabled);
        assertEquals(30, GameEngine.levelUpTimer);
        // From -1 bombs, level 3 leaves one bomb and turns blockers on, still with three colours.
        GameEngine.bombCount = -1;
        levelUp(3);
        assertEquals(1, GameEngine.bombCount);
        assertTrue(GameEngine.blockersEnabled);
        assertEquals(3, GameEngine.colorCount);
        // Level 4 takes the stage back to 0, turns wildcards on and adds a fourth colour.
        levelUp(6);
        assertEquals(0, GameEngine.stage);
        assertTrue(GameEngine.wildcardsEnabled);
        assertEquals(4, GameEngine.colorCount);
        // From level 21 the next level-up starts the ending timer at 60 and no level-up timer.
        GameEngine.level = 21;
        levelUp(8);
        assertEquals(60, GameEngine.endingTimer);
        assertEquals(0, GameEngine.levelUpTimer);
    }

    @Test
    public void savedGameSurvivesSaveAndLoad() {
        // Set before the level-up so the save it writes holds them; reset and the opposite values
        // then mean loadGame must bring them back from the record.
        GameEngine.difficulty = 2;
        GameEngine.score = 440;
        GameEngine.showNextPiece = false;
        levelUp(0);
        GameEngine.reset();
        GameEngine.difficulty = 0;
        GameEngine.showNextPiece = true;
        GameEngine.loadGame();
        assertEquals(2, GameEngine.difficulty);
        assertEquals(440, GameEngine.score);
        assertEquals(2, GameEngine.level);
        assertEquals(1, GameEngine.stage);
        assertEquals(2, GameEngine.bombCount);
        assertFalse(GameEngine.wildcardsEnabled);
        assertFalse(GameEngine.showNextPiece);
    }

    @Test
    public void bombNeedsATowerAndABombAndGoesOffAtHalfTheBanner() {
        // With maxHeight 0 the key changes nothing and the timer stays at -15; with bombCount -1
        // it stays too; with one bomb the timer starts at 24 and the count becomes -1.
        GameEngine.maxHeight = 0;
        GameController.keyStates = 8;
        GameEngine.handleActionKeys();
        assertEquals(-15, GameEngine.bombTimer);
        GameEngine.maxHeight = 5;
        GameEngine.bombCount = -1;
        GameController.keyStates = 8;
        GameEngine.handleActionKeys();
        assertEquals(-15, GameEngine.bombTimer);
        GameEngine.bombCount = 1;
        GameController.keyStates = 8;
        GameEngine.handleActionKeys();
        assertEquals(24, GameEngine.bombTimer);
        assertEquals(-1, GameEngine.bombCount);

        // With ten columns 5 high, the timer at 9 and key bits 0x100, the bomb goes off on row 4,
        // the top row, marking its cells with 0x100 and leaving row 3 unmarked.
        for (int i = 0; i < 10; i++) {
            Harness.blockers(i, 5);
        }
        GameEngine.bombTimer = 9;
        GameController.keyStates = 0x100;
        GameEngine.handleActionKeys();
        assertEquals(4, GameEngine.bombRow);
        assertTrue((GameEngine.board[7][4] & 0x100) != 0);
        assertEquals(0, GameEngine.board[7][3] & 0x100);
    }

    @Test
    public void bombPieceEatsItsColumn() {
        // With bombPiece set, the landing piece empties its whole column, four cells and its own
        // three, and the flag is cleared.
        column(0, 0, 1, 2, 0);
        GameEngine.bombPiece = true;
        land(0, 28, 28, 10);
        settle();
        assertEquals(0, GameEngine.columnHeights[0]);
        assertFalse(GameEngine.bombPiece);
    }

    @Test
    public void nameEntryTiesGoBelowWideLettersAreRefusedAndEmptyDeleteDoesNothing() {
        // A descending table, 1000 down to 300.
        for (int i = 0; i < 8; i++) {
            GameScreen.scores[i] = 1000 - 100 * i;
        }
        Harness.newGame();
        Harness.whilePaused(() -> Harness.blockers(0, 9));
        Harness.press(Harness.FIRE);
        Harness.waitFor(() -> GameEngine.gameOver);
        // 700 ties the score already in slot 3.
        GameEngine.score = 700;
        Harness.waitForState(102);
        // From an empty name neither the left soft key nor the FIRE after four DOWN presses
        // changes the length.
        GameScreen.textLen = 0;
        Harness.press(Harness.SOFT_LEFT);
        for (int i = 0; i < 4; i++) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
        assertEquals(0, GameScreen.textLen);
        // Ten digits are 79 px wide; an eleventh fits in 88 px, a twelfth does not.
        GameScreen.textLen = 10;
        Harness.press(Harness.UP);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        assertEquals(11, GameScreen.textLen);
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitForState(123);
        // The tie goes below the old 700: the new entry takes slot 4 with its 11 characters, and
        // 600 moves down from slot 4 to 5.
        assertEquals(700, GameScreen.scores[3]);
        assertEquals(700, GameScreen.scores[4]);
        assertEquals(11, GameScreen.nameLens[4]);
        assertEquals(600, GameScreen.scores[5]);
    }

    @Test
    public void settingsSurviveSaveAndLoadAndDefaultWithoutARecord() {
        // A score and a name are changed before the options are saved; zeroing them and loading
        // again shows the settings record holds the table and name buffer as well as the options.
        GameScreen.scores[2] = 321;
        GameScreen.textLen = 2;
        GameScreen.textBuf[0] = 12;
        GameScreen.textBuf[1] = 13;
        int difficulty = GameController.difficulty;
        Harness.menu(4);
        Harness.waitForState(121);
        // UP until row 0, then FIRE steps difficulty by one modulo 3.
        while (GameScreen.cells[4] != 0) {
            Harness.press(Harness.UP);
        }
        Harness.press(Harness.FIRE);
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitForState(120);
        GameScreen.scores[2] = 0;
        GameScreen.textLen = 0;
        GameController.difficulty = difficulty;
        GameController.loadSettings();
        assertEquals(321, GameScreen.scores[2]);
        assertEquals(2, GameScreen.textLen);
        assertEquals(13, GameScreen.textBuf[1]);
        assertEquals((difficulty + 1) % 3, GameController.difficulty);

        // With no record every slot gets score 0 and a copy of string 20 as its name.
        GameRenderer.deleteRecord("XX_SETTINGS");
        GameController.loadSettings();
        byte[] name = new byte[GameRenderer.stringLength(20)];
        GameRenderer.copyString(20, name);
        for (int i = 0; i < 8; i++) {
            assertEquals(0, GameScreen.scores[i]);
            assertEquals(name.length, GameScreen.nameLens[i]);
        }
        assertEquals(name[0], GameScreen.nameBufs[2][0]);
    }

    @Test
    public void optionsBackSavesOnlyAfterAChange() {
        GameRenderer.deleteRecord("XX_SETTINGS");
        Harness.menu(4);
        Harness.waitForState(121);
        // Only moving, with no change, so leaving the options writes nothing and the deleted
        // record stays absent.
        Harness.press(Harness.DOWN);
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitForState(120);
        assertNull(GameRenderer.readRecord("XX_SETTINGS"));
    }

    @Test
    public void leftSoftKeyIsItsOwnKeyOnlyInPlayAndTheExitDialog() {
        assertEquals(8, KeyMapper.mapKey(Harness.SOFT_LEFT));
        Harness.menu(7);
        Harness.waitForState(103);
        assertEquals(20, KeyMapper.mapKey(Harness.SOFT_LEFT));
        // SOFT_RIGHT leaves the exit dialog for the main menu before the new game starts.
        Harness.press(Harness.SOFT_RIGHT);
        Harness.newGame();
        assertEquals(20, KeyMapper.mapKey(Harness.SOFT_LEFT));
    }

    @Test
    public void helpTextWrapsAtBreakPointsAndCountsThePageMark() {
        Harness.menu(5);
        Harness.waitForState(124);
        // Recounts the help lines the way the screen wraps them: bytes 0 and up are glyphs adding
        // to the word's width, any negative byte ends the word, and a -2 after the end flushes the
        // last word. Each break adds the word and a space width to the line; -2 and -5 also end
        // the line.
        byte[] text = GameRenderer.charData;
        int lines = 1;
        int width = 0;
        int word = 0;
        int pageMarks = 0;
        for (int i = GameScreen.dataStart; i <= GameScreen.dataEnd; i++) {
            byte ch = i < GameScreen.dataEnd ? text[i] : -2;
            if (ch >= 0) {
                word += GameRenderer.glyphAdvance(0, ch);
                continue;
            }
            // A word that does not fit after the line's last break point starts a new line.
            if (width > 0 && width + word > 156) {
                lines++;
                width = 0;
            }
            width += word + GameRenderer.glyphAdvance(0, -1);
            word = 0;
            if (ch != -1) {
                pageMarks += ch == -5 ? 1 : 0;
                // The end of the text adds no line, as the count starts at 1.
                lines += i < GameScreen.dataEnd ? 1 : 0;
                width = 0;
            }
        }
        // The help string holds one \f.
        assertEquals(1, pageMarks);
        assertEquals(lines, GameScreen.itemCount);
    }

    @Test
    public void demoLeftByTheMenuKeyGivesBackTheGameInMemory() {
        Harness.newGame();
        Harness.whilePaused(() -> GameEngine.score = 70);
        Harness.toMenu();
        Harness.menu(2);
        Harness.waitForState(101);
        assertTrue(GameEngine.demoState != 0);
        Harness.toMenu();
        assertEquals(0, GameScreen.disabledMask);
        Harness.menu(0);
        Harness.waitForState(101);
        assertEquals(0, GameEngine.demoState);
        assertEquals(70, GameEngine.score);
        assertTrue(GameEngine.paused);
    }
}
