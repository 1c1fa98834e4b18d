import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine
{
   /**
    * Clears needed to finish a level, indexed by colorCount - 3; scoreMatches keeps colorCount at
    * 9 or below so the index stays within the seven entries.
    */
   private static final int[] clearsPerLevel;
   public static int softKeyY;
   public static int rightSoftKeyX;
   public static int softKeyWidth;
   public static int softKeyHeight;
   public static int bannerX;
   public static int bannerWidth;
   public static int bannerHeight;
   /**
    * Degrees the tower turns per column move; 36 times 10 columns gives one full turn.
    */
   public static int rotationStep;
   /**
    * Sets the normal drop interval as 1000 - difficulty * 250 ms, so 0 gives 1000 ms and 2 gives
    * 500 ms; drawPiece divides by the same value.
    */
   public static int difficulty;
   public static int score;
   public static boolean paused;
   public static boolean gameInProgress;
   public static boolean gameInProgressAfterPlay;
   public static boolean savedGameExistsAfterPlay;
   /**
    * Tower rotation in degrees, kept in 0..359; angle / segmentAngle is how many columns the board
    * is turned on screen.
    */
   public static int angle;
   public static int drawnAngle;
   public static int previousAngle;
   /**
    * Extra rotation applied while paused so the player can look around the tower; paint sets it
    * back to 0 on every unpaused frame.
    */
   public static int viewOffset;
   /**
    * Milliseconds of unpaused play accumulated by update; every step deadline is measured against
    * this rather than the wall clock.
    */
   public static long gameTime;
   public static long rotateStartTime;
   public static long lastTickTime;
   public static long nextStepTime;
   /**
    * Milliseconds left until nextStepTime; held constant during clears and bomb sequences and used
    * by drawPiece to slide the piece smoothly between rows.
    */
   public static long stepRemaining;
   public static long flipStartTime;
   /**
    * Three cell codes with index 0 as the lowest cell; null between a landing and the next spawn,
    * which update takes as the signal to recheck the board for chain matches.
    */
   public static byte[] currentPiece;
   public static byte[] nextPiece;
   /**
    * Number of filled cells in each column; rows at or above this height hold 255.
    */
   public static byte[] columnHeights;
   /**
    * Indexed [column][row] with row 0 at the bottom; the low byte is the cell code and the high
    * byte holds the marks set by findMatches and by bombs.
    */
   public static short[][] board;
   /**
    * Ten popup slots of {points, y}; a slot is live while y is at least 20, starting at 104 and
    * rising 3 per unpaused frame.
    */
   public static int[][] scorePopups;
   public static byte[] cellMarks;
   public static byte[] cellFlags;
   public static int frameCount;
   public static int previousScroll;
   public static int scroll;
   public static int scrollDelta;
   public static int cloudDrift;
   public static int tick;
   /**
    * Flips between 0 and 1 every third tick; added to the wildcard sprite index and to the fuse
    * image slot to animate them.
    */
   private static int blinkPhase;
   public static int cloud1X;
   public static int cloud2X;
   public static int cloud1Y;
   public static int cloud2Y;
   public static int pieceColumn;
   public static int pieceRow;
   public static int colorCount;
   /**
    * Pieces since the last bomb piece; generatePiece offers a bomb only once this exceeds 5, and a
    * level-up sets it to -1.
    */
   public static int piecesSinceBonus;
   /**
    * 0 idle, 1 rotate the piece backward, 2 rotate it forward; update applies a pending flip on
    * its next call.
    */
   public static int flipState;
   public static int flipProgress;
   public static int markCount;
   public static int markColumn;
   public static int markRow;
   public static int wrapMatchIndex;
   /**
    * -15 is idle, 24 down to 0 counts the bomb banner's descent, reaching -1 clears the bottom
    * row, and -100 means a bomb row clear is animating.
    */
   public static int bombTimer;
   /**
    * Row hit by a bomb detonated during the countdown, bombTimer / 2; stays 0 when the countdown
    * runs out.
    */
   public static int bombRow;
   public static int levelClears;
   public static int level;
   /**
    * Bombs left; set to the level number each round, dropped to -1 once the last is used and
    * raised again on each level-up.
    */
   public static int bombCount;
   /**
    * Cycles 0, 1, 2 across level-ups: 0 enables wildcards, 1 plain pieces, 2 blockers; wrapping
    * back to 0 adds a colour.
    */
   public static int stage;
   public static int endingTimer;
   public static int gameOverTimer;
   public static int levelBannerTimer;
   public static int stageClearTimer;
   public static int levelUpTimer;
   /**
    * Column height that the level-up animation fills every column up to with filler blocks before
    * clearing rows.
    */
   public static int fillTarget;
   /**
    * Tallest column height, rebuilt by drawColumn during each paint.
    */
   public static int maxHeight;
   /**
    * Clears so far from one landing; multiplies the points of the next clear and resets when no
    * further match is found.
    */
   public static int chain;
   public static int lastPoints;
   public static int pendingScore;
   /**
    * 0 in normal play; positive while the demo steps through its script; -1 while a demo clear or
    * bomb runs, after which it goes back to 30.
    */
   public static int demoState;
   public static int chainTextTimer;
   public static int chainTextValue;
   /**
    * 0 when no clear is running; counts up once per update during a clear animation, and the clear
    * ends at 20.
    */
   public static int clearPhase;
   public static int clearFrames;
   public static int displayedScore;
   /**
    * Set to 1 while the first two pieces of a round are made, so that they contain only plain
    * colours.
    */
   public static int generatingInitial;
   public static int demoEndTimer;
   public static int auxCounter;
   public static boolean inputLatch;
   public static boolean pieceGenerated;
   public static boolean showNextPiece;
   public static boolean fastDrop;
   public static boolean wildcardsEnabled;
   public static boolean blockersEnabled;
   public static boolean gameOver;
   public static boolean bombPiece;
   public static boolean savedBombPiece;
   public static boolean wrapMatchFound;
   public static boolean playClearSound;
   public static boolean playLandSound;
   public static boolean hideNextPiece;
   private static int demoPieceIndex;
   public static int demoSwaps;
   private static int demoFlipIndex;
   private static int demoMoveIndex;
   private static int demoClears;
   private static boolean demoBombUsed;
   private static boolean demoBlink;
   /**
    * Board copy taken before a demo match; the clear animation swaps it with board to show the
    * states before and after the match.
    */
   public static short[][] boardBackup;
   /**
    * Opening piece of the demo, used by resetRound before the table is read.
    */
   public static final byte[] demoFirstPiece;
   public static final byte[] demoBombPiece;
   /**
    * Scripted pieces; while demoPieceIndex is k the falling piece is entry k - 1 and entry k waits
    * as nextPiece, because advanceDemo promotes nextPiece before reading the table.
    */
   public static final byte[][] demoPieces;
   /**
    * Entries {row, pieceIndex, direction}: when that piece reaches that row the tower turns one
    * column in the given direction.
    */
   public static final byte[][] demoMoves;
   /**
    * Entries {row, pieceIndex}: when that piece reaches that row it is rotated forward once.
    */
   public static final byte[][] demoFlips;
   /**
    * Entry k is {row, k}: once piece k has fallen to that row, update pushes gameTime past the
    * deadline so it drops every frame.
    */
   public static final byte[][] demoDrops;
   public static int towerFrames;
   public static int backgroundFrames;
   public static int segmentAngle;
   public static int blockHeight;
   public static int towerWidth;
   /**
    * Fifty sparks stored as consecutive {x, y, colour} triples; a y at or below 0 marks a free
    * slot.
    */
   public static int[] sparks;
   public static Image[] towerImages;
   /**
    * Screen column for each of the ten draw slots; paint draws slots 0..4, then the sparks and the
    * bomb banner, then slots 5..9.
    */
   public static int[] columnDrawOrder;
   /**
    * Per screen column, the {x, y} offset of its block sprites from the tower origin.
    */
   public static int[] columnOffsets;
   /**
    * Per screen column, the {x, y} adjustment for the fuse drawn above a bomb.
    */
   public static int[] fuseOffsets;
   /**
    * One sprite per screen column per cell type, so getSprite finds type t in column c at c +
    * spriteColumns * t.
    */
   public static final int spriteColumns;
   public static int spriteTypes;
   public static Image[] blockSprites;
   public static int animationBase;
   public static long fpsTime;
   public static int fps;
   private static final Random random;
   /**
    * The fields from here on hold the in-memory snapshot written by saveState and read back by
    * restoreState.
    */
   public static int savedScore;
   public static long savedGameTime;
   public static long savedNextStepTime;
   public static long savedLastTickTime;
   public static int savedPreviousScroll;
   public static int savedScroll;
   public static int savedScrollDelta;
   public static int savedCloud1X;
   public static int savedCloud2X;
   public static int savedCloud1Y;
   public static int savedCloud2Y;
   public static byte[] savedCellMarks;
   public static byte[] savedCellFlags;
   public static int savedMarkCount;
   public static int savedMarkColumn;
   public static int savedMarkRow;
   public static int savedLevel;
   public static byte[] savedColumnHeights;
   public static short[][] savedBoard;
   public static long savedStepRemaining;
   public static int savedEndingTimer;
   public static int savedGameOverTimer;
   public static int savedLevelBannerTimer;
   public static int savedStageClearTimer;
   public static boolean savedInputLatch;
   public static boolean savedPieceGenerated;
   public static boolean savedGameOver;
   public static boolean savedWrapMatchFound;
   public static boolean savedPlayClearSound;
   public static boolean savedPlayLandSound;
   public static int savedAngle;
   public static int savedFrameCount;
   public static long savedRotateStartTime;
   public static int savedDrawnAngle;
   public static int savedPreviousAngle;
   public static boolean savedFastDrop;
   public static int savedPieceColumn;
   public static int savedPieceRow;
   public static int savedWrapMatchIndex;
   public static int savedBombTimer;
   public static int savedPiecesSinceBonus;
   public static boolean savedWildcardsEnabled;
   public static boolean savedBlockersEnabled;
   public static long savedFlipStartTime;
   public static int savedFlipState;
   public static int savedFlipProgress;
   public static int savedLevelClears;
   public static int savedBombCount;
   public static int savedStage;
   public static int savedLevelUpTimer;
   public static int savedFillTarget;
   public static int savedMaxHeight;
   public static int savedChain;
   public static int savedLastPoints;
   public static int savedPendingScore;
   public static int[][] savedScorePopups;
   public static int savedChainTextTimer;
   public static int savedChainTextValue;
   public static int savedClearPhase;
   public static int savedDisplayedScore;
   public static byte[] savedCurrentPiece;
   public static byte[] savedNextPiece;
   public static int savedBombRow;
   public static int savedAuxCounter;
   public static int savedClearFrames;
   public static boolean savedShowNextPiece;
   public static int savedDifficulty;

   static {
      byte[] dropWeights = {5, 4, 4, 3, 2, 2, 1, 1, 0, 5, 5};
      clearsPerLevel = new int[]{20, 35, 40, 45, 50, 55, 65};
      viewOffset = 0;
      // Popup slots start with y at 0, so all begin free.
      scorePopups = new int[10][2];
      // -1 marks a cloud that has not been placed yet; randomCloudY checks for it.
      cloud1Y = -1;
      cloud2Y = -1;
      colorCount = 3;
      demoFirstPiece = new byte[]{1, 0, 1};
      byte[][] demoLayout = {{1, 1, 1, 0, 0, 0}, {2, 2, 2, 2, 0, 0}, {2, 2, 10, 2, 2, 2}, {2, 2, 2, 2, 2, 2},
            {1, 1, 1, 1, 1, 1}, {0, 0, 0, 0, 0, 0}};
      demoBombPiece = new byte[]{28, 28, 15};
      demoPieces = new byte[][]{{1, 2, 1}, {1, 2, 2}, {1, 2, 2}, {1, 2, 2}, {2, 0, 10}, {9, 1, 2}, {0, 2, 1}, {0, 2, 9},
            {0, 2, 1}, demoBombPiece, {2, 1, 1}, {2, 1, 0}};
      demoMoves = new byte[][]{{5, 1, 1}, {4, 1, 1}, {6, 2, -1}, {5, 2, -1}, {4, 2, 1}, {6, 4, -1}, {6, 5, 1}, {6, 6, 1},
            {6, 8, 1}, {8, 9, -1}, {7, 9, -1}, {6, 9, -1}, {8, 10, 1}, {7, 10, 1}, {6, 10, 1}, {7, 11, -1},
            {6, 11, -1}, {0, 0, 0}};
      demoFlips = new byte[][]{{3, 1}, {6, 3}, {5, 3}, {5, 5}, {3, 11}, {0, 0}};
      demoDrops = new byte[][]{{5, 0}, {2, 1}, {3, 2}, {4, 3}, {5, 4}, {4, 5}, {5, 6}, {6, 7}, {5, 8}, {5, 9}, {0, 10},
            {0, 11}};
      towerFrames = 1;
      backgroundFrames = towerFrames;
      segmentAngle = 36;
      blockHeight = 1;
      towerWidth = 1;
      sparks = new int[150];
      towerImages = new Image[backgroundFrames];
      columnDrawOrder = new int[]{5, 4, 6, 3, 7, 2, 8, 1, 9, 0};
      columnOffsets = new int[]{80, 7, 107, 4, 121, 0, 118, -4, 103, -8, 82, -8, 60, -8, 49, -5, 49, 0, 55, 4};
      fuseOffsets = new int[]{0, 0, 0, 0, -5, 0, -3, 0, 0, 0, -2, 0, -2, 0, -3, 0, -5, 0, 0, 0};
      spriteColumns = 10 * towerFrames;
      spriteTypes = 16;
      blockSprites = new Image[spriteColumns * spriteTypes];
      animationBase = 50;
      fpsTime = System.currentTimeMillis();
      fps = 30;
      random = new Random(System.currentTimeMillis());
      savedCellMarks = new byte[120];
      savedCellFlags = new byte[120];
      savedColumnHeights = new byte[10];
      savedBoard = new short[10][12];
      savedScorePopups = new int[10][2];
      savedCurrentPiece = new byte[3];
      savedNextPiece = new byte[3];
   }

   public static void init() {
      rotationStep = 36;
      // Allocated here rather than in the static block, so init must run before reset, update or
      // paint, which all index these arrays.
      board = new short[10][12];
      columnHeights = new byte[10];
      reset();
   }

   private static void updateFps() {
      long now = System.currentTimeMillis();
      long elapsed = now - fpsTime;
      // Averages over windows just over a second: 45 frames in 1500 ms gives fps 30; the result is
      // held at 1 or more, and the count restarts at 1 to include the current frame.
      if (elapsed > 1000L) {
         fps = (int) (frameCount * 1000L / elapsed);
         fps = fps == 0 ? 1 : fps;
         frameCount = 1;
         fpsTime = now;
         return;
      }
      frameCount++;
   }

   public static void update() {
      try {
         long currentTimeMillis = System.currentTimeMillis();
         if (paused) {
            // Moving the tick mark while paused keeps the paused span out of gameTime when play
            // resumes.
            lastTickTime = currentTimeMillis;
            return;
         }
         // A clock earlier than lastTickTime counts as zero elapsed time, as on the first call
         // after reset, which sets lastTickTime 1500 ms ahead.
         int elapsed = (int) Math.max(0L, currentTimeMillis - lastTickTime);
         gameTime += elapsed;
         lastTickTime = currentTimeMillis;
         // A clear sound takes priority and also drops any pending landing sound, so at most one
         // clip starts per update.
         if (playClearSound) {
            playClearSound = false;
            playLandSound = false;
            SoundPlayer.playClip(1);
         } else if (playLandSound) {
            playLandSound = false;
            SoundPlayer.playClip(2);
         }
         // A normal step runs only when its deadline has passed and no clear, level-up fill, bomb
         // sequence or demo is active; those states are handled by the branches below instead.
         if (gameTime > nextStepTime && clearPhase == 0 && levelUpTimer == 0 && bombTimer == -15 && demoState == 0) {
            if (!gameOver && endingTimer <= 0) {
               // Banners are dismissed when a step falls due: the stage-clear banner leads to the
               // level banner, and the level banner leads back to play.
               if (stageClearTimer > 0) {
                  stageClearTimer = 0;
                  showLevelBanner();
               } else if (levelBannerTimer > 0) {
                  levelBannerTimer = 0;
                  fastDrop = false;
               } else {
                  // Delay until the next step; a fast drop steps every millisecond.
                  int delay = fastDrop ? 1 : 1000 - difficulty * 250;
                  int column = pieceColumn;
                  int row = pieceRow;
                  // The piece drops while the row below it is still at or above its column's
                  // stack.
                  if (currentPiece != null && isAboveStack(column, row - 1)) {
                     pieceRow--;
                  } else {
                     fastDrop = false;
                     if (currentPiece != null) {
                        if (bombPiece) {
                           placeBomb();
                        } else {
                           // Landing writes the piece upward from its row; scoreMatches returns 0
                           // both when it starts a clear and when it only spawns the next piece,
                           // and 6000 on game over or level-up, which then replaces the zero
                           // delay.
                           columnHeights[pieceColumn] += 3;
                           for (int i = 0; i < 3; i++) {
                              board[column][row + i] = currentPiece[i];
                           }
                           delay = 0;
                           currentPiece = null;
                           int matchDelay = scoreMatches(findMatches());
                           if (matchDelay != 0) {
                              delay = matchDelay;
                           }
                        }
                     } else {
                        // With no piece in play, the landing has already been handled, so this
                        // looks for chain matches left by the last clear; when none remain,
                        // scoreMatches spawns the next piece.
                        int matchDelay = scoreMatches(findMatches());
                        if (matchDelay != 0) {
                           delay = matchDelay;
                        }
                     }
                  }
                  nextStepTime = gameTime + delay;
               }
            } else {
               // Game over or the ending sequence hands control back to the controller once the
               // step is due.
               GameController.pendingState = 205;
            }
         } else if (bombTimer > -1) {
            // Nobody detonated during the countdown, so when it reaches -1 the bottom row is
            // marked and cleared instead.
            bombTimer--;
            if (bombTimer == -1) {
               for (int i = 0; i < 10; i++) {
                  if (board[i][0] != 255 && board[i][0] != 256) {
                     board[i][0] |= 0x100;
                  }
               }
               bombRow = 0;
               clearPhase++;
               bombTimer = -100;
               playClearSound = true;
            }
         } else if (gameOver) {
            // spin the tower after the game is lost
            if (tick % 8 == 0) {
               // Turns one segment every eight values of paint's tick counter.
               angle += segmentAngle;
            }
            angle %= 360;
         } else if (levelUpTimer > 0) {
            // Level-up fill: a filler block falls into the active column at one row per 700 ms
            // until that column reaches fillTarget, then the tower turns to the next column.
            int delay = 700;
            if (columnHeights[pieceColumn] < fillTarget) {
               if (currentPiece != null && isAboveStack(pieceColumn, pieceRow)) {
                  pieceRow--;
                  if (pieceRow < columnHeights[pieceColumn]) {
                     // Keeps the filler from passing the column's top, so the next step lands it
                     // at the current height.
                     pieceRow = columnHeights[pieceColumn] - 1;
                  }
               } else {
                  columnHeights[pieceColumn]++;
                  // Filler cells use code 14 and land one row above the clamped position, which is
                  // the column's old top.
                  board[pieceColumn][pieceRow + 1] = 14;
                  pieceRow = 10;
                  rotateTower(1);
               }
            } else {
               int filled = 0;
               for (int i = 0; i < 10; i++) {
                  if (columnHeights[i] >= maxHeight) {
                     filled++;
                  }
               }
               // Once every column reaches maxHeight, a non-empty tower loses its bottom row
               // through a normal clear, with levelUpTimer -1 telling the clear branch to resume
               // filling and fillTarget dropping by one; an empty tower ends the level through
               // clearBoard.
               if (filled >= 10) {
                  if (maxHeight > 0) {
                     levelUpTimer = -1;
                     clearPhase++;
                     for (int i = 0; i < 10; i++) {
                        if (board[i][0] != 255 && board[i][0] != 256) {
                           board[i][0] |= 0x100;
                        }
                     }
                     fillTarget--;
                     playClearSound = true;
                  } else {
                     delay = clearBoard();
                  }
               } else {
                  // Turns toward a column that is still short.
                  rotateTower(1);
               }
            }
            nextStepTime = gameTime + delay;
         } else if (clearPhase != 0) {
            clearFrames++;
            clearPhase++;
            // Each swap restarts the animation at phase 1; swaps happen while demoSwaps is 0..3,
            // so four swaps leave the marked board in place for removal. Bomb clears and piece
            // index 8 skip this.
            if (demoState != 0 && clearPhase >= 10 && demoSwaps <= 3 && !bombPiece && demoPieceIndex != 8) {
               // the demo blinks between the board before and after the match
               demoSwaps++;
               clearPhase = 1;
               for (int column = 0; column < 10; column++) {
                  for (int row = 0; row < 12; row++) {
                     short cell = boardBackup[column][row];
                     boardBackup[column][row] = board[column][row];
                     board[column][row] = cell;
                  }
               }
            }
            if (clearPhase >= 20) {
               clearFrames = 0;
               if (!bombPiece) {
                  for (int column = 0; column < 10; column++) {
                     // Scanning each column from the top down means removing a marked cell only
                     // shifts cells already visited above it, so lower rows are still checked.
                     for (int row = columnHeights[column] - 1; row >= 0; row--) {
                        if ((board[column][row] & 0xff00) != 0) {
                           byte height = columnHeights[column];
                           for (int k = row; k < height - 1; k++) {
                              board[column][k] = board[column][k + 1];
                           }
                           // The vacated top cell becomes empty, and the height shrinks by one per
                           // removed cell.
                           board[column][height - 1] = 255;
                           columnHeights[column]--;
                        }
                     }
                  }
                  // A demo that paused for this clear resumes its script.
                  if (demoState == -1) {
                     demoState = 30;
                  } else {
                     demoState = 0;
                  }
                  // A clear started by the level-up fill hands control back to the fill animation.
                  if (levelUpTimer == -1) {
                     levelUpTimer = 30;
                  } else {
                     levelUpTimer = 0;
                  }
                  clearPhase = 0;
                  // After a bomb row clear the bomb-piece flag is restored and, if the bomb hit a
                  // row above the bottom, the board is rescanned so the clear can chain; bombTimer
                  // stays -100 until a scan finds nothing.
                  if (bombTimer == -100) {
                     bombPiece = savedBombPiece;
                     if (bombRow != 0) {
                        int[] matches = findMatches();
                        if (matches[0] != 0) {
                           scoreMatches(matches);
                        } else {
                           bombRow = 0;
                           bombTimer = -15;
                        }
                     } else {
                        bombTimer = -15;
                     }
                  }
               } else if (bombPiece) {
                  // A landed bomb eats its column from the bottom one cell per cycle; while cells
                  // remain it marks the new bottom and restarts at phase 10, so each later cell
                  // takes 10 updates instead of about 20.
                  byte height = columnHeights[pieceColumn];
                  if (height != 0) {
                     for (int i = 0; i < height - 1; i++) {
                        board[pieceColumn][i] = board[pieceColumn][i + 1];
                     }
                     board[pieceColumn][height - 1] = 255;
                     columnHeights[pieceColumn]--;
                  }
                  pieceRow--;
                  if (columnHeights[pieceColumn] > 0) {
                     playClearSound = true;
                     board[pieceColumn][0] |= 0x100;
                     clearPhase = 10;
                  } else {
                     // Once the column is empty, play goes on with the waiting piece, except in
                     // the demo, which supplies its pieces through advanceDemo.
                     if (demoState == -1) {
                        demoState = 30;
                     } else {
                        currentPiece = new byte[3];
                        System.arraycopy(nextPiece, 0, currentPiece, 0, 3);
                        if (currentPiece[1] == 28) {
                           bombPiece = true;
                        }
                        nextPiece = generatePiece();
                     }
                     pieceRow = 10;
                     bombPiece = false;
                     savedBombPiece = false;
                     clearPhase = 0;
                  }
               }
            }
         } else if (demoState > 0) {
            // Demo steps use the normal drop interval; between steps the flip and turn scripts are
            // checked against the piece's row and the current piece index.
            if (gameTime > nextStepTime) {
               demoSwaps = 0;
               advanceDemo();
               nextStepTime = gameTime + (1000 - difficulty * 250);
            } else if (pieceRow == demoFlips[demoFlipIndex][0] && demoPieceIndex == demoFlips[demoFlipIndex][1] && demoFlipIndex < demoFlips.length) {
               demoFlipIndex++;
               flipState = 2;
               flipProgress = 0;
            } else if (demoPieceIndex == demoMoves[demoMoveIndex][1] && pieceRow == demoMoves[demoMoveIndex][0]) {
               rotateTower(demoMoves[demoMoveIndex][2]);
               demoMoveIndex++;
            }
            // Every demoDrops entry k has k as its second value, so in effect only the row is
            // checked: from that row on, gameTime is pushed past the deadline so the piece falls
            // every frame.
            if (demoPieceIndex == demoDrops[demoPieceIndex][1] && pieceRow <= demoDrops[demoPieceIndex][0]) {
               gameTime = nextStepTime + 5L;
            }
         }
         // During clears and bomb sequences the deadline slides along with gameTime, so
         // stepRemaining stays fixed and the falling piece resumes with the same time left.
         if (clearPhase != 0 || bombTimer != -15) {
            nextStepTime = stepRemaining + gameTime;
         }
         stepRemaining = nextStepTime - gameTime;
         // flipProgress reaches 8 in a single update, so a requested flip is applied on the next
         // call; with no piece in play the request is dropped.
         if (flipState == 2) {
            flipProgress += 8;
            if (flipProgress >= 8) {
               flipState = 0;
               flipProgress = 0;
               if (currentPiece != null) {
                  rotatePieceForward();
               }
            }
         } else if (flipState == 1) {
            flipProgress += 8;
            if (flipProgress >= 8) {
               flipState = 0;
               flipProgress = 0;
               if (currentPiece != null) {
                  rotatePieceBackward();
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void advanceDemo() {
      // With no piece in play, any chain matches are finished first; the script moves to its next
      // piece only when the board is settled.
      if (currentPiece == null) {
         backupBoard();
         int[] matches = findMatches();
         if (matches[0] != 0) {
            scoreMatches(matches);
            demoClears++;
         } else {
            demoPieceIndex++;
            // After the twelfth piece the demo stops, and paint's demoEndTimer counts down to
            // leave it.
            if (demoPieceIndex >= 12) {
               demoPieceIndex--;
               demoState = 0;
               demoEndTimer = 25;
            } else if (demoPieceIndex == 9 && !demoBombUsed) {
               demoBombUsed = true;
               demoPieceIndex--;
               triggerBomb();
            } else {
               chain = 0;
               lastPoints = 0;
               // The waiting piece becomes current and the table supplies the new waiting piece; a
               // random piece is the fallback if the table lookup throws.
               currentPiece = nextPiece;
               if (currentPiece[1] == 28) {
                  bombPiece = true;
               }
               try {
                  nextPiece = nextDemoPiece();
               } catch (Exception e) {
                  e.printStackTrace();
                  nextPiece = generatePiece();
               }
            }
         }
      }
      // Falls one row per demo step, as update does in play.
      if (currentPiece != null && isAboveStack(pieceColumn, pieceRow - 1)) {
         pieceRow--;
         return;
      }
      if (currentPiece != null) {
         if (bombPiece) {
            placeBomb();
         } else {
            // Landing follows update's path, but the board is backed up first so the clear
            // animation can swap back to the view before the match.
            for (int i = 0; i < 3; i++) {
               board[pieceColumn][pieceRow + i] = currentPiece[i];
            }
            columnHeights[pieceColumn] += 3;
            playLandSound = true;
            pieceRow = 10;
            backupBoard();
            int[] matches = findMatches();
            if (matches[0] != 0) {
               scoreMatches(matches);
               demoClears++;
            }
         }
      }
      // Cleared in every case; after a bomb lands, the clear branch in update follows bombPiece
      // rather than currentPiece.
      currentPiece = null;
   }

   private static void rotatePieceForward() {
      // Cycles {a, b, c} to {c, a, b}, moving the top cell to the bottom.
      byte last = currentPiece[2];
      for (int i = 2; i > 0; i--) {
         currentPiece[i] = currentPiece[i - 1];
      }
      currentPiece[0] = last;
   }

   private static void rotatePieceBackward() {
      // Cycles {a, b, c} to {b, c, a}, moving the bottom cell to the top.
      byte first = currentPiece[0];
      for (int i = 0; i < 2; i++) {
         currentPiece[i] = currentPiece[i + 1];
      }
      currentPiece[2] = first;
   }

   private static boolean isAboveStack(int column, int row) {
      // True when the row is free in that column, that is at or above its height; row -1 is never
      // free, so pieces stop at row 0 on an empty column.
      if (row >= columnHeights[column]) {
         return true;
      }
      return false;
   }

   private static int wrapColumn(int column) {
      // Wraps by a single turn only, so inputs must lie in -10..19; for example -1 gives 9 and 10
      // gives 0.
      if (column < 0) {
         return column + 10;
      }
      if (column >= 10) {
         return column - 10;
      }
      return column;
   }

   private static int wrapRow(int column, int row) {
      // Wraps a row by the column's own height rather than the board size: with height 5, row -1
      // becomes 4 and row 5 becomes 0.
      byte height = columnHeights[column];
      if (row < 0) {
         return row + height;
      }
      if (row >= height) {
         return row - height;
      }
      return row;
   }

   // 255 is an empty cell, 9 a blocker and 10 a wildcard
   private static boolean colorsMatch(int first, int second) {
      // A blank or blocker on either side fails; otherwise a wildcard on either side succeeds, so
      // two wildcards match each other while two blockers never do.
      if (first != 255 && second != 255 && first != 9 && second != 9) {
         if (first != 10 && second != 10 && first != second) {
            return false;
         }
         return true;
      }
      return false;
   }

   public static void paint() {
      try {
         updateFps();
         // The whole 176 by 208 screen is cleared to white each frame.
         GameRenderer.currentGraphics.setColor(16777215);
         GameRenderer.currentGraphics.fillRect(0, 0, 176, 208);
         // Snapshot of the angle for drawBackground, which reads drawnAngle.
         drawnAngle = angle;
         drawBackground();
         if (!paused) {
            // tick and blinkPhase stand still while paused, which freezes the blinking sprites.
            tick++;
            tick %= 4096;
            if (tick % 3 == 0) {
               blinkPhase++;
               blinkPhase %= 2;
            }
         }
         // Picks the backdrop frame for the current angle; with backgroundFrames at 1 this is
         // index 0.
         Image tower = towerImages[angle / (segmentAngle / backgroundFrames) % backgroundFrames];
         int originX = (176 - towerWidth) / 2 - 95;
         int originY = (208 - blockHeight * 12) / 2 - tower.getHeight() / 2 - 40;
         GameRenderer.currentGraphics.drawImage(tower, (176 - tower.getWidth()) / 2, originY + 12 * blockHeight - 13, 0);
         // Reset here and rebuilt by the ten drawColumn calls, so maxHeight is current only after
         // a full paint.
         maxHeight = 0;
         for (int i = 0; i < 5; i++) {
            drawColumn(GameRenderer.currentGraphics, i, originX, originY);
         }
         drawSparks(GameRenderer.currentGraphics, originY);
         // The bomb banner drops 10 px per countdown step: y is -120 at bombTimer 24, 0 at 12 and
         // 120 at 0; the other blink phase draws it mirrored with transform 2.
         if (bombTimer > 0) {
            if (blinkPhase == 0) {
               GameRenderer.drawSlotAt(21, bannerX, (24 - bombTimer) * 10 - 120, 20);
            } else {
               GameRenderer.currentGraphics.drawRegion(GameRenderer.images[21], 0, 0, bannerWidth, bannerHeight, 2, bannerX, (24 - bombTimer) * 10 - 120, 20);
            }
         }
         for (int i = 5; i < 10; i++) {
            drawColumn(GameRenderer.currentGraphics, i, originX, originY);
         }
         // The preview is hidden while any banner, fill or ending is showing.
         if (showNextPiece && levelBannerTimer == 0 && stageClearTimer == 0 && levelUpTimer == 0 && endingTimer == 0 && !hideNextPiece) {
            // A bomb piece, marked by 28 in its middle cell, previews as one bomb sprite with a
            // fuse; otherwise the three cells stack with index 0 lowest.
            if (nextPiece[1] == 28) {
               int y = 3 * (blockHeight - 3);
               GameRenderer.currentGraphics.drawImage(getSprite(15, 0), 140, y, 20);
               GameRenderer.drawSlotAt(22 + blinkPhase, 144, y - 40, 20);
            } else {
               for (int i = 0; i < 3; i++) {
                  int y = (3 - i) * (blockHeight - 3);
                  GameRenderer.currentGraphics.drawImage(getSprite(nextPiece[i] == 10 ? nextPiece[i] + blinkPhase : nextPiece[i], 0), 140, y, 20);
               }
            }
         }
         GameRenderer.currentGraphics.setColor(16777215);
         for (int i = 0; i < 10; i++) {
            // A popup rising from 104 at 3 px per frame stays visible for about 28 frames before
            // falling below 20.
            if (scorePopups[i][1] >= 20) {
               GameRenderer.drawTextWithNumber(1, 38, scorePopups[i][0], 88, scorePopups[i][1], 5);
               if (!paused) {
                  scorePopups[i][1] -= 3;
               }
            }
         }
         if (chainTextTimer > 0) {
            if (!paused) {
               chainTextTimer--;
            }
            GameRenderer.drawTextWithNumber(1, 39, chainTextValue, 88, 104, 5);
         }
         // The shown score counts up by 10 every other frame; points always come in multiples of
         // 10, so pendingScore ends exactly at 0.
         if (!paused && tick % 2 == 0 && pendingScore > 0) {
            displayedScore += 10;
            pendingScore -= 10;
         }
         GameRenderer.drawNumber(displayedScore, 3, 3);
         // Clears still needed this level, shown only during ordinary play; single-digit values
         // shift right 7 px to stay right-aligned.
         int remaining = clearsPerLevel[colorCount - 3] - levelClears;
         if (remaining > 0 && levelBannerTimer == 0 && stageClearTimer == 0 && levelUpTimer == 0 && endingTimer == 0 && demoState == 0 && demoEndTimer == 0) {
            GameRenderer.drawNumber(remaining, 145 + (remaining < 10 ? 7 : 0), 3);
         }
         if (paused) {
            GameRenderer.setRgbColor(0, 0, 0);
            GameRenderer.drawSlotAt(17, 68, 100, 0);
            GameRenderer.setClipRect(23, 175, 9, 16);
            GameRenderer.drawSlotAt(19, 23, 175, 0);
            GameRenderer.setClipRect(144, 175, 9, 16);
            GameRenderer.drawSlotAt(19, 136, 175, 0);
            GameRenderer.setClipRect(0, 0, 176, 208);
            // While paused, the held turn keys are highlighted; these are the same bits
            // handleMoveKeys uses to turn the view.
            if ((GameController.keyStates & 4) != 0) {
               GameRenderer.drawFrame(8, 32, 183);
            }
            if ((GameController.keyStates & 0x20) != 0) {
               GameRenderer.drawFrame(10, 144, 183);
            }
         }
         if (bombCount > 0 && levelBannerTimer == 0 && stageClearTimer == 0 && levelUpTimer == 0 && endingTimer == 0) {
            GameRenderer.drawSlotAt(16, 5, 20, 0);
            GameRenderer.drawSmallNumber(bombCount, 24, 24);
            GameRenderer.setClipRect(0, 0, 176, 208);
         }
         if (gameOverTimer > 0) {
            GameRenderer.drawString(1, 34, 88, 104, 5);
         }
         if (endingTimer > 0) {
            GameRenderer.drawEnding();
         }
         if (stageClearTimer > 0) {
            GameRenderer.drawString(1, 37, 88, 89, 5);
            GameRenderer.drawString(1, 40, 88, 119, 5);
            // Banners wipe all popups and chain text so they stop drawing over the banner on later
            // frames.
            for (int i = 0; i < 10; i++) {
               scorePopups[i][1] = 0;
            }
            chainTextTimer = 0;
         }
         if (levelBannerTimer > 0) {
            GameRenderer.drawLevelBanner(level);
            for (int i = 0; i < 10; i++) {
               scorePopups[i][1] = 0;
            }
            chainTextTimer = 0;
         }
         GameRenderer.setRgbColor(0, 0, 0);
         // Image 9 holds both soft-key labels stacked; each half-height clip shows one label, the
         // right one by drawing the image one label height higher.
         GameRenderer.fillRectangle(0, softKeyY - 2, 176, softKeyHeight + 3);
         GameRenderer.setClipRect(3, softKeyY, softKeyWidth, softKeyHeight);
         GameRenderer.drawSlotAt(9, 3, softKeyY, 0);
         GameRenderer.setClipRect(rightSoftKeyX, softKeyY, softKeyWidth, softKeyHeight);
         GameRenderer.drawSlotAt(9, rightSoftKeyX, softKeyY - softKeyHeight, 0);
         GameRenderer.setClipRect(0, 0, 176, 208);
         // The demo label blinks every six ticks and stays lit while paused.
         if (tick % 6 == 0) {
            demoBlink = !demoBlink;
         }
         if (demoState != 0 && demoBlink || demoState != 0 && paused) {
            GameRenderer.drawSlotAt(18, 61, 3, 0);
         }
         // While the demo-end timer runs, the step deadline stays 500 ms ahead so the script makes
         // no further moves; at zero the controller goes to state 120 with the flags kept from
         // before play restored.
         if (demoEndTimer > 0) {
            if (!paused) {
               demoEndTimer--;
               nextStepTime = gameTime + 500L;
            }
            if (demoEndTimer == 0) {
               gameInProgress = gameInProgressAfterPlay;
               GameController.savedGameExists = savedGameExistsAfterPlay;
               GameController.pendingState = 120;
               demoState = 30;
            }
         }
         if (!paused) {
            viewOffset = 0;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void drawPiece() {
      // Unpaused, the active column is always turned to the front, screen column 0; paused, it
      // moves with the view the same way drawColumn places its board column.
      int column = paused ? ((viewOffset + angle) / segmentAngle + pieceColumn) % 10 : 0;
      // Raises the piece by up to 16 px in proportion to the time left in the step, so it slides
      // down toward its cell: halfway through a 1000 ms step it sits 8 px above.
      int fallOffset = (int) (16L * stepRemaining) / (1000 - difficulty * 250);
      int x = columnOffsets[column * 2] - 8;
      // During the level-up fill only the falling filler block is drawn, and nothing at all while
      // it waits at row 10 after a turn.
      if (levelUpTimer > 0) {
         if (pieceRow != 10) {
            int y = (12 - pieceRow - 1) * (blockHeight - 3) - 65 - fallOffset + columnOffsets[column * 2 + 1] - 6;
            GameRenderer.currentGraphics.drawImage(getSprite(14, column), x, y, 20);
            return;
         }
      } else if (currentPiece != null && levelBannerTimer == 0 && stageClearTimer == 0 && levelUpTimer == 0 && endingTimer == 0 && !bombPiece && !savedBombPiece && currentPiece[1] != 28) {
         // Cells stack upward from pieceRow with a pitch of blockHeight - 3, so neighbouring
         // sprites overlap by 3 px.
         for (int i = 0; i < 3; i++) {
            int y = (12 - pieceRow - 1 - i) * (blockHeight - 3) - 65 - fallOffset + columnOffsets[column * 2 + 1];
            GameRenderer.currentGraphics.drawImage(getSprite(currentPiece[i] == 10 ? currentPiece[i] + blinkPhase : currentPiece[i], column), x, y, 20);
         }
      } else if (currentPiece != null && currentPiece[1] == 28 && (clearPhase == 0 || bombTimer != -15)) {
         int y = (12 - pieceRow - 1) * (blockHeight - 3) - 65 - fallOffset + columnOffsets[column * 2 + 1];
         GameRenderer.currentGraphics.drawImage(getSprite(15, column), x, y, 20);
         GameRenderer.drawSlotAt(22 + blinkPhase, x + 4 + fuseOffsets[column * 2], y - 40 + fuseOffsets[column * 2 + 1], 20);
      }
   }

   private static boolean isBackColumn(int column) {
      // Screen columns 6..9 count as back columns.
      if (column > 5) {
         return true;
      }
      return false;
   }

   private static Image getSprite(int type, int column) {
      // Sprites are grouped by type, with spriteColumns images per type.
      return blockSprites[column + spriteColumns * type];
   }

   private static void drawSparks(Graphics graphics, int originY) {
      for (int i = 0; i < 50; i++) {
         // A free slot respawns with odds of 1 in 16, since 0x63 has four bits set.
         if (sparks[i * 3 + 1] <= 0) {
            if ((random.nextInt() & 0x63) != 0) {
               continue;
            }
            // New sparks start near the centre x, 84..92, up to 10 px above the tower base, dimmer
            // and less yellow the higher they start: depth 10 gives red and green 115 and blue 4.
            sparks[i * 3] = 88 + (0x7fffffff & random.nextInt()) % 176 / 20 - 4;
            int depth = (0x7fffffff & random.nextInt()) % 208 / 20;
            sparks[i * 3 + 1] = originY + 12 * blockHeight - depth;
            sparks[i * 3 + 2] = 255 - depth * 14 << 16 & 0xff0000 | 255 - depth * 14 << 8 & 0xff00 | 64 - depth * 6 & 0xff;
         } else {
            // Live sparks wander up to 3 px either way and rise 0..14 px per frame with
            // animationBase at 50.
            sparks[i * 3] += (0x7fffffff & random.nextInt()) % 7 - 3;
            sparks[i * 3 + 1] -= (0x7fffffff & random.nextInt()) % Math.max(2, 750 / animationBase);
         }
         int x = sparks[i * 3 + 0];
         int y = sparks[i * 3 + 1];
         int color = sparks[i * 3 + 2];
         // Sparks lower on screen are drawn larger: 2 px plus 1 per 100 px of y.
         int size = 2 + y / 100;
         graphics.setColor(color);
         graphics.fillRect(x, y, size, size);
      }
   }

   private static void drawColumn(Graphics graphics, int slot, int originX, int originY) {
      // Screen column showing the active board column: turning the tower by k segments moves board
      // column p to screen column (p + k) % 10.
      int pieceSlot = ((viewOffset + angle) / segmentAngle + pieceColumn) % 10;
      int column = columnDrawOrder[slot];
      if (maxHeight < columnHeights[column]) {
         maxHeight = columnHeights[column];
      }
      for (int row = 0; row < 12; row++) {
         // Inverse of that mapping: with angle 72, so k = 2, screen column 0 shows board column 8.
         int boardColumn = (column + 360 - (angle + viewOffset) / segmentAngle) % 10;
         short cell = board[boardColumn][row];
         int clearing = 0;
         // Code 28 is never drawn as a block here; a bomb piece has its own sprite.
         if (cell != 255 && cell != 28) {
            // A marked cell has a high byte set and so exceeds 15; it is drawn with sprite 12 for
            // the first clear phases and 13 afterwards.
            if (cell > 15) {
               cell = (short) (clearPhase < 5 ? 12 : 13);
               clearing = 1;
            }
            int x = originX + columnOffsets[column * 2];
            int y = originY + (12 - row - 1) * (blockHeight - 3) + columnOffsets[column * 2 + 1] + 36;
            short sprite = (short) (cell + (cell == 10 ? blinkPhase : 0));
            Image image = getSprite(sprite, column);
            int phase = clearPhase;
            boolean back = isBackColumn(column);
            // From phase 11 the marked blocks move: their sprite column spins with row and phase,
            // and their distance from the tower centre scales by (phase - 5)^2 * 900 / 2500 + 25
            // over 25, so at clearPhase 15 the factor is 61/25, about 2.4.
            if (phase > 10 && clearing != 0) {
               // cleared blocks spiral out from the tower's center
               phase -= 5;
               int fromX = columnOffsets[column * 2] + image.getWidth() / 2;
               int fromY = columnOffsets[column * 2 + 1] + image.getHeight() / 2;
               if (column == 0) {
                  fromY += 7;
               }
               if (column == 1 || column == 9) {
                  fromY += 5;
               }
               int centerX = columnOffsets[0] + blockSprites[0].getWidth() / 2;
               int centerY = (blockSprites[0].getHeight() / 2 + columnOffsets[1] + columnOffsets[2 * towerFrames * 5 + 1] + blockSprites[towerFrames * 5].getHeight() / 2) / 2;
               int spinColumn = (column + row * row + phase * 2 * 30 / animationBase) % 10;
               image = getSprite(sprite, spinColumn);
               back = isBackColumn(spinColumn);
               int scale = phase * phase * 30 * 30 / animationBase / animationBase + 25;
               int targetX = originX + centerX + (fromX - centerX) * scale / 25;
               int targetY = originY + (12 - row - 1) * blockHeight + centerY + (fromY - centerY) * scale / 25;
               x = targetX - image.getWidth() / 2;
               y = targetY - image.getHeight() / 2;
            }
            if (back) {
               graphics.drawImage(image, x, y, 20);
            } else {
               graphics.drawImage(image, x, y, 20);
            }
            // Bombs already in the stack get a fuse drawn as the falling bomb does.
            if (sprite == 15) {
               GameRenderer.drawSlotAt(22 + blinkPhase, x + 4 + fuseOffsets[column * 2], y - 40 + fuseOffsets[column * 2 + 1], 20);
            }
         }
      }
      // The piece is drawn right after its own column, so it covers that column's blocks and is
      // covered by columns drawn later.
      if (pieceSlot == column) {
         drawPiece();
      }
   }

   public static void handleActionKeys() {
      // Toggles pause, clearing the bit so one press toggles once; after a loss the same key ends
      // the game.
      if ((GameController.keyStates & 0x100000) != 0) {
         if (gameOver) {
            GameController.pendingState = 205;
         } else {
            paused = !paused;
            GameController.keyStates &= ~0x100000;
         }
         viewOffset = 0;
      }
      // Leaves to the controller's state 120, restoring the flags kept from before play and
      // snapshotting the game unless a demo is running.
      if ((GameController.keyStates & 0x200000) != 0) {
         paused = false;
         if (gameOver) {
            GameController.pendingState = 205;
         } else {
            GameController.pendingState = 120;
            gameInProgress = gameInProgressAfterPlay;
            GameController.savedGameExists = savedGameExistsAfterPlay;
            if (demoState == 0) {
               saveState();
            }
         }
      }
      if (paused) {
         return;
      }
      if (demoState != 0) {
         return;
      }
      // The action key clears all pending keys, then takes the first meaning that applies: skip
      // the level-up fill, detonate the bomb, or drop fast.
      if ((GameController.keyStates & 0x100) != 0) {
         GameController.keyStates = 0;
         if (levelUpTimer != 0) {
            levelUpTimer = 0;
            clearBoard();
            nextStepTime = gameTime + 3000L;
            return;
         }
         if (bombTimer > -1) {
            // The countdown picks the row: bombTimer 24 aims at row 12 and each step lowers the
            // aim, as row = bombTimer / 2; a press while the aim is above the stack does nothing
            // and the countdown goes on.
            bombRow = bombTimer / 2;
            if (maxHeight - 1 >= bombRow) {
               for (int i = 0; i < 10; i++) {
                  if (board[i][bombRow] != 255 && board[i][bombRow] != 256) {
                     board[i][bombRow] |= 0x100;
                  }
               }
               clearPhase++;
               SoundPlayer.playClip(1);
               bombTimer = -100;
            }
            return;
         }
         // No fast drop while a bomb sequence is active.
         if (bombTimer != -15) {
            return;
         }
         fastDrop = true;
         nextStepTime = gameTime;
      }
      if (bombTimer == -15 && clearPhase == 0 && currentPiece != null) {
         // Bomb key: refused while anything but ordinary falling is going on, on an empty tower,
         // during a bomb piece, or once bombCount has reached -1.
         if ((GameController.keyStates & 8) != 0 && !gameOver && maxHeight != 0 && bombCount > -1 && !bombPiece) {
            if (levelUpTimer != 0 || stageClearTimer != 0 || levelBannerTimer != 0 || clearPhase != 0) {
               return;
            }
            triggerBomb();
            // Using the last bomb lands bombCount on -1, the value the check above refuses.
            if (bombCount == 0) {
               bombCount = -1;
            }
         }
         return;
      }
      // Keys pressed while no piece is controllable are discarded rather than buffered.
      GameController.keyStates = 0;
   }

   public static void handleMoveKeys() {
      if (paused) {
         // While paused, the turn keys rotate only the view, keeping viewOffset + angle within
         // 0..360.
         if ((GameController.keyStates & 4) != 0) {
            viewOffset += segmentAngle;
            if (viewOffset + angle > 360) {
               viewOffset -= 360;
            }
         }
         if ((GameController.keyStates & 0x20) != 0) {
            viewOffset -= segmentAngle;
            if (viewOffset + angle < 0) {
               viewOffset += 360;
            }
         }
         return;
      }
      if (demoState != 0) {
         // The demo ignores the turn and flip keys, bits 2, 4, 0x20 and 0x40 of the 0x66 mask.
         GameController.keyStates &= ~0x66;
      }
      if (bombTimer == -15 && clearPhase == 0 && currentPiece != null) {
         if ((GameController.keyStates & 0x20) != 0 && currentPiece != null) {
            // Moving to the next column turns the tower the other way so that column comes to the
            // front; the move is refused if that column's stack reaches the piece's row.
            int target = wrapColumn(pieceColumn + 1);
            if (target != pieceColumn && isAboveStack(target, pieceRow)) {
               previousAngle = angle;
               angle -= rotationStep;
               if (angle < 0) {
                  angle = 360 + angle;
               }
               rotateStartTime = gameTime;
               pieceColumn = target;
            }
         }
         if ((GameController.keyStates & 4) != 0 && currentPiece != null) {
            int target = wrapColumn(pieceColumn - 1);
            if (target != pieceColumn && isAboveStack(target, pieceRow)) {
               previousAngle = angle;
               angle += rotationStep;
               angle %= 360;
               rotateStartTime = gameTime;
               pieceColumn = target;
            }
         }
         // Flip requests are only queued here; update applies them, and bombs cannot flip.
         if ((GameController.keyStates & 2) != 0 && flipState == 0 && !bombPiece) {
            flipState = 1;
            flipProgress = 0;
            flipStartTime = gameTime;
         }
         if ((GameController.keyStates & 0x40) != 0 && flipState == 0 && !bombPiece) {
            flipState = 2;
            flipProgress = 0;
            flipStartTime = gameTime;
         }
         return;
      }
      GameController.keyStates = 0;
   }

   private static void placeBomb() {
      int column = pieceColumn;
      int row = pieceRow;
      if (columnHeights[column] != 0) {
         pieceRow--;
      }
      // The bomb takes the free cell at its row and becomes the column's top, and the bottom cell
      // is marked to start the clear that eats the column.
      board[column][row] = 15;
      columnHeights[column]++;
      // A demo clear pauses the script with -1 until the clear branch resumes it.
      demoState = demoState > 0 ? -1 : 0;
      SoundPlayer.playClip(1);
      board[pieceColumn][0] |= 0x100;
      clearPhase++;
   }

   private static void triggerBomb() {
      demoState = demoState > 0 ? -1 : 0;
      // Starts the 24-step countdown and remembers whether the current piece was a bomb, so the
      // clear branch can restore bombPiece when the row clear finishes.
      bombTimer = 24;
      savedBombPiece = bombPiece;
      bombPiece = false;
      bombCount--;
   }

   private static void drawBackground() {
      previousScroll = scroll;
      // Maps the view angle onto a 736 px strip, two 368 px tiles wide: angle 0 with the 90 degree
      // shift gives position 184.
      int position = (drawnAngle + viewOffset + 90 + 360) % 360 * 736 / 360;
      int tileX;
      // scroll is the tile-aligned start, between -367 and 0: position 400 gives 368 - 400 = -32.
      scroll = tileX = position / 368 * 368 - position;
      scrollDelta = 0;
      if (scroll != previousScroll) {
         scrollDelta = scroll - previousScroll;
         // Crossing a tile boundary makes scroll jump by about 368, so large deltas are folded
         // back to the real small movement.
         if (scrollDelta < -100) {
            scrollDelta += 368;
         }
         if (scrollDelta > 100) {
            scrollDelta -= 368;
         }
      }
      if (!paused) {
         // Clouds also drift 1 px right every other unpaused frame.
         cloudDrift = tick % 2 == 0 ? 1 : 0;
      } else {
         cloudDrift = 0;
      }
      cloud1X += scrollDelta + cloudDrift;
      cloud2X += scrollDelta + cloudDrift;
      // A cloud leaving either edge re-enters from the other side at a new height.
      if (cloud1X > 176) {
         cloud1X = -GameRenderer.images[7].getWidth();
         cloud1Y = randomCloudY(0);
      } else if (cloud1X + GameRenderer.images[7].getWidth() < 0) {
         cloud1X = 176;
         cloud1Y = randomCloudY(0);
      }
      if (cloud2X > 176) {
         cloud2X = -GameRenderer.images[8].getWidth();
         cloud2Y = randomCloudY(1);
      } else if (cloud2X + GameRenderer.images[8].getWidth() < 0) {
         cloud2X = 176;
         cloud2Y = randomCloudY(1);
      }
      GameRenderer.setRgbColor(123, 100, 52);
      GameRenderer.fillRectangle(0, 0, 176, 60);
      GameRenderer.drawSlotAt(7, cloud1X, cloud1Y, 0);
      GameRenderer.drawSlotAt(8, cloud2X, cloud2Y, 0);
      // Tiles repeat every 368 px from scroll until the 176 px screen is covered.
      while (tileX < 176) {
         GameRenderer.drawSlotAt(4, tileX, 60, 0);
         GameRenderer.drawSlotAt(6, tileX, 153, 0);
         for (int i = 0; i < 12; i++) {
            if (i < 9) {
               GameRenderer.drawSlotAt(5, tileX + 80 + i * 32, 153, 0);
            }
            GameRenderer.drawSlotAt(5, tileX + i * 32, 193, 0);
         }
         tileX += 368;
         GameRenderer.setClipRect(0, 0, 176, 208);
      }
      GameRenderer.setClipRect(0, 0, 176, 208);
   }

   public static void loadGame() {
      DataInputStream stream = GameRenderer.readRecord("XX_SAVE");
      try {
         // Reads fields in the order saveGame writes them, difficulty as a single byte; a failure
         // part way leaves the remaining fields as they were.
         difficulty = stream.read();
         score = stream.readInt();
         displayedScore = score;
         level = stream.readInt();
         colorCount = stream.readInt();
         stage = stream.readInt();
         wildcardsEnabled = stream.readBoolean();
         blockersEnabled = stream.readBoolean();
         bombCount = stream.readInt();
         showNextPiece = stream.readBoolean();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void saveGame() {
      // Stores only progress, not the board; scoreMatches calls this on each level-up.
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(stream);
      try {
         data.write(difficulty);
         data.writeInt(score);
         data.writeInt(level);
         data.writeInt(colorCount);
         data.writeInt(stage);
         data.writeBoolean(wildcardsEnabled);
         data.writeBoolean(blockersEnabled);
         data.writeInt(bombCount);
         data.writeBoolean(showNextPiece);
         GameRenderer.writeRecord("XX_SAVE", stream);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static int randomInt(int bound) {
      // Clearing the sign bit keeps the result in 0..bound-1; bound must be positive.
      return (random.nextInt() & 0x7fffffff) % bound;
   }

   public static void loadResources() {
      System.gc();
      try {
         GameRenderer.loadImageSlot(4);
         GameRenderer.loadImageSlot(5);
         GameRenderer.loadImageSlot(6);
         // Each group of loads is followed by an intro tick so the loading display advances.
         IntroSequence.advanceTick();
         GameRenderer.loadImageSlot(7);
         GameRenderer.loadImageSlot(8);
         GameRenderer.loadImageSlot(9);
         IntroSequence.advanceTick();
         GameRenderer.loadImageSlot(12);
         GameRenderer.loadImageSlot(14);
         IntroSequence.advanceTick();
         GameRenderer.loadImageSlot(15);
         GameRenderer.loadImageSlot(16);
         GameRenderer.loadImageSlot(17);
         IntroSequence.advanceTick();
         GameRenderer.loadImageSlot(18);
         GameRenderer.loadImageSlot(19);
         GameRenderer.loadImageSlot(21);
         IntroSequence.advanceTick();
         GameRenderer.loadImageSlot(22);
         GameRenderer.loadImageSlot(23);
         IntroSequence.advanceTick();
         // Banner and soft-key geometry come from the loaded images; image 9 holds two stacked
         // soft-key labels, hence half its height.
         bannerX = 88 - GameRenderer.images[21].getWidth() / 2;
         bannerWidth = GameRenderer.images[21].getWidth();
         bannerHeight = GameRenderer.images[21].getHeight();
         softKeyHeight = GameRenderer.images[9].getHeight() / 2;
         softKeyWidth = GameRenderer.images[9].getWidth();
         softKeyY = 208 - softKeyHeight - 1;
         rightSoftKeyX = 176 - softKeyWidth;
      } catch (Exception e) {
         e.printStackTrace();
      }
      for (int i = 0; i < backgroundFrames; i++) {
         try {
            // Each failed image is logged and its slot left null, and loading goes on with the
            // next.
            towerImages[i] = GameRenderer.loadImage(new StringBuffer().append("/i").append(20 + i).toString());
            System.gc();
            IntroSequence.advanceTick();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      for (int type = 0; type < spriteTypes; type++) {
         for (int column = 0; column < spriteColumns; column++) {
            try {
               // Resource number is 100 + 100 * type + column, matching getSprite's layout: type
               // 2, column 3 gives 303.
               String name = new StringBuffer().append("/i").append(type * 100 + column + 100).toString();
               blockSprites[type * spriteColumns + column] = GameRenderer.loadImage(name);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
         IntroSequence.advanceTick();
      }
   }

   // picks a height for a cloud that does not overlap the other cloud
   private static int randomCloudY(int cloud) {
      // Both clouds share the 60 px sky band.
      int cloud1Height = GameRenderer.images[7].getHeight();
      int cloud2Height = GameRenderer.images[8].getHeight();
      if (cloud == 0) {
         // When there is room above the other cloud the new height falls there, otherwise below
         // it: with cloud1Height 10 and cloud2Y 30, y lies in 0..19.
         if (cloud1Y != -1) {
            int offset = 0;
            int range;
            if (cloud2Y > cloud1Height) {
               range = cloud2Y - cloud1Height;
            } else {
               offset = cloud2Y + cloud2Height;
               range = 60 - offset - cloud1Height;
            }
            return randomInt(range) + offset;
         }
         // The first placement of cloud 1 ignores cloud 2.
         return randomInt(60 - cloud1Height);
      }
      // Cloud 2 is always placed relative to cloud 1.
      int offset = 0;
      int range;
      if (cloud1Y > cloud2Height) {
         range = cloud1Y - cloud2Height;
      } else {
         offset = cloud1Y + cloud1Height;
         range = 60 - offset - cloud2Height;
      }
      return randomInt(range) + offset;
   }

   public static void reset() {
      try {
         backupBoard();
         clearFrames = 0;
         score = 0;
         gameTime = 0L;
         // The first drop comes 1.5 s of game time after a reset.
         nextStepTime = 1500L;
         lastTickTime = System.currentTimeMillis() + nextStepTime;
         previousScroll = 0;
         scroll = 0;
         scrollDelta = 0;
         cloud1X = 0;
         cloud2X = 0;
         cloud1Y = -1;
         cloud2Y = -1;
         cellMarks = new byte[120];
         cellFlags = new byte[120];
         markCount = 0;
         markColumn = -1;
         markRow = -1;
         level = 1;
         // Empties every cell to 255 and every height to 0.
         for (int column = 0; column < 10; column++) {
            for (int row = 0; row < 12; row++) {
               board[column][row] = 255;
            }
            columnHeights[column] = 0;
         }
         stepRemaining = 0L;
         endingTimer = 0;
         gameOverTimer = 0;
         levelBannerTimer = 0;
         stageClearTimer = 0;
         demoEndTimer = 0;
         demoPieceIndex = 0;
         auxCounter = 0;
         demoFlipIndex = 0;
         demoMoveIndex = 0;
         demoBombUsed = false;
         // Demo progress restarts so the next demo replays its script from the beginning.
         demoClears = -1;
         resetRound();
      } catch (Exception e) {
         e.printStackTrace();
      }
      System.gc();
   }

   private static void resetRound() {
      inputLatch = false;
      pieceGenerated = false;
      gameOver = false;
      wrapMatchFound = false;
      playClearSound = false;
      playLandSound = false;
      angle = 0;
      frameCount = 0;
      rotateStartTime = 0L;
      drawnAngle = angle;
      previousAngle = 0;
      fastDrop = false;
      pieceColumn = 0;
      pieceRow = 10;
      wrapMatchIndex = 0;
      bombTimer = -15;
      piecesSinceBonus = 0;
      wildcardsEnabled = true;
      blockersEnabled = false;
      flipStartTime = 0L;
      flipState = 0;
      flipProgress = 0;
      levelClears = 0;
      // Each round starts with as many bombs as the level number.
      bombCount = level;
      levelUpTimer = 0;
      fillTarget = 0;
      maxHeight = 0;
      chain = 0;
      lastPoints = 0;
      pendingScore = 0;
      for (int i = 0; i < 10; i++) {
         scorePopups[i][0] = 0;
         scorePopups[i][1] = 0;
      }
      chainTextTimer = 0;
      chainTextValue = 0;
      clearPhase = 0;
      displayedScore = 0;
      // Normal play draws two random pieces with no specials; the demo starts from its fixed
      // opening piece and the first table entry.
      if (demoState == 0) {
         bombPiece = false;
         generatingInitial = 1;
         currentPiece = generatePiece();
         nextPiece = generatePiece();
         generatingInitial = 0;
         if (currentPiece[1] == 28) {
            bombPiece = true;
         }
      } else {
         bombPiece = false;
         currentPiece = demoFirstPiece;
         nextPiece = nextDemoPiece();
      }
      demoSwaps = 0;
      bombRow = 0;
      // Once sprites are loaded, the row pitch follows the block sprite height.
      if (blockSprites[0] != null) {
         blockHeight = blockSprites[0].getHeight() - 2;
      }
   }

   private static byte[] generatePiece() {
      // Spawning also cancels fast drop and discards held keys, so a press meant for the last
      // piece does not carry over.
      pieceGenerated = true;
      fastDrop = false;
      inputLatch = false;
      GameController.keyStates = 0;
      byte[] piece = new byte[3];
      try {
         int hasWildcard = 0;
         int colors = colorCount;
         int repeats;
         do {
            repeats = 0;
            // A bomb piece appears with odds of 1 in 20 once more than five pieces have passed
            // since the last one.
            if (randomInt(20) == 19 && piecesSinceBonus > 5) {
               piece[0] = 28;
               piece[1] = 28;
               piece[2] = 10;
               piecesSinceBonus = -1;
            } else {
               for (int i = 0; i < 3; i++) {
                  piece[i] = (byte) randomInt(colors);
                  // In blocker stages each cell becomes a blocker with odds of 1 in 10, in
                  // wildcard stages a wildcard with odds of 1 in 15; after one wildcard the rest
                  // of the piece, and any retry, stays plain.
                  if (hasWildcard == 0 && generatingInitial == 0) {
                     if (blockersEnabled) {
                        piece[i] = (byte) (randomInt(10) == 9 ? 9 : randomInt(colors));
                     } else if (wildcardsEnabled) {
                        piece[i] = (byte) (randomInt(15) == 14 ? 10 : randomInt(colors));
                     }
                  }
                  if (piece[i] == 10) {
                     hasWildcard = 1;
                  }
                  // Counts equal neighbours; a count of two means all three cells match and the
                  // piece is drawn again, so {2, 2, 1} is kept but {2, 2, 2} is not.
                  if (i > 0 && piece[i - 1] == piece[i]) {
                     repeats++;
                  }
               }
            }
         } while (repeats > 1);
         piecesSinceBonus++;
      } catch (Exception e) {
         e.printStackTrace();
      }
      return piece;
   }

   private static byte[] nextDemoPiece() {
      // Returns a copy, so flipping the piece cannot change the table.
      byte[] piece = new byte[3];
      for (int i = 0; i < 3; i++) {
         piece[i] = demoPieces[demoPieceIndex][i];
      }
      return piece;
   }

   // marks matched cells (0x100 around, 0x200 up, 0x400 and 0x800 diagonal) and counts runs by length
   private static int[] findMatches() {
      // result[0] counts runs and result[1 + length - 3] counts runs of each length, so a run of 3
      // adds to result[1] and a run of 4 to result[2].
      int[] result = new int[1 + Math.max(10, 12)];
      result[0] = 0;
      for (int row = 0; row < 12; row++) {
         for (int column = 0; column < 10; column++) {
            // Marks from the previous search are cleared first.
            board[column][row] &= 0xff;
         }
      }
      // Horizontal runs wrap around the tower: each row's scan starts at column 0, may continue
      // past column 9 back to 0, and stops once it has wrapped.
      for (int row = 0; row < 12; row++) {
         int column = 0;
         int wraps = 0;
         int scanning = 1;
         wrapMatchFound = false;
         wrapMatchIndex = 0;
         while (scanning != 0 && column < 10) {
            int color = board[column][row] & 0xff;
            if (color == 255) {
               column++;
               continue;
            }
            int length = 0;
            int next;
            do {
               length++;
               if (++column == 10) {
                  column = 0;
                  wraps++;
                  scanning = 0;
               }
               next = board[wrapColumn(column)][row] & 0xff;
               // A wildcard that starts a run takes the colour of the cell after it.
               if (color == 10) {
                  color = next;
               }
            } while (colorsMatch(color, next));
            // A wildcard in column 9 next to a matching pair in columns 0 and 1 that column 8 does
            // not continue joins that pair: a three-cell run is marked directly, or a longer run
            // gains one cell.
            if (board[9][row] == 10 && board[0][row] == board[1][row] && colorsMatch(board[0][row], board[1][row]) && board[8][row] != board[0][row]) {
               if (board[2][row] == board[1][row]) {
                  board[9][row] |= 0x100;
                  length++;
               } else {
                  board[9][row] |= 0x100;
                  board[0][row] |= 0x100;
                  board[1][row] |= 0x100;
                  length = 3;
               }
            }
            if (length >= 3) {
               result[0]++;
               result[1 + length - 3]++;
               for (int k = 0; k < length; k++) {
                  board[wrapColumn(column - k - 1)][row] |= 0x100;
               }
               // A run covering column 0 is remembered so that, when the scan wraps and counts the
               // same cells again as its last run, that count is taken back.
               if (scanning != 0 && (board[0][row] & 0xff00) != 0 && !wrapMatchFound) {
                  wrapMatchFound = true;
                  wrapMatchIndex = 1 + length - 3;
               }
               if ((board[wrapColumn(column - 1)][row] & 0xff) != 10 && scanning == 0 && wrapMatchFound) {
                  result[0]--;
                  result[wrapMatchIndex]--;
               }
               // When a run ended on a wildcard, the scan backs up onto it so the wildcard can
               // also start the next run: in R R W B B, both R R W and W B B count.
               while ((board[wrapColumn(column - 1)][row] & 0xff) == 10 && board[wrapColumn(column)][row] != 255 && board[wrapColumn(column)][row] != 9) {
                  column = wrapColumn(column - 1);
                  scanning = 1;
               }
               // Stops a scan that has wrapped twice.
               if (wraps > 1) {
                  scanning = 0;
               }
               continue;
            }
            // A short run ending on a wildcard also lets the wildcard start the next run.
            if ((board[wrapColumn(column - 1)][row] & 0xff) == 10 && board[wrapColumn(column)][row] != 255 && board[wrapColumn(column)][row] != 9) {
               column = wrapColumn(column - 1);
            }
         }
      }
      // Vertical runs stay within each column's height.
      for (int column = 0; column < 10; column++) {
         int row = 0;
         byte height = columnHeights[column];
         while (row < height) {
            int color = board[column][row] & 0xff;
            if (color == 255) {
               row++;
               continue;
            }
            int length = 0;
            int next;
            do {
               length++;
               if (++row == height) {
                  break;
               }
               next = board[column][row] & 0xff;
               if (color == 10) {
                  color = next;
               }
            } while (colorsMatch(color, next) && length < height);
            if (length >= 3) {
               result[0]++;
               result[1 + length - 3]++;
               for (int k = 0; k < length; k++) {
                  board[column][row - k - 1] |= 0x200;
               }
               for (; (board[column][row - 1] & 0xff) == 10 && row > 0; row--) {
                  try {
                     if ((board[column][row] & 0xff) == 9) {
                        break;
                     }
                  } catch (Exception e) {
                     break;
                  }
               }
               continue;
            }
            if ((board[column][row - 1] & 0xff) == 10) {
               try {
                  if (board[wrapColumn(column)][row] == 255 || (board[wrapColumn(column)][row] & 0xff) == 9) {
                     break;
                  }
               } catch (Exception e) {
                  break;
               }
               row--;
               if (row + 1 == height) {
                  break;
               }
            }
         }
      }
      // Diagonals rising to the right start at the bottom of each column and step one column right
      // per row, wrapping around; blanks are skipped one diagonal step at a time.
      for (int start = 0; start < 10; start++) {
         int column = start;
         int row = 0;
         while (row < 12) {
            int color = board[column][row] & 0xff;
            if (color == 255) {
               if (++column >= 10) {
                  column = 0;
               }
               row++;
               continue;
            }
            int length = 0;
            int next;
            do {
               length++;
               if (++column >= 10) {
                  column = 0;
               }
               if (++row == 12) {
                  break;
               }
               next = board[column][row] & 0xff;
               if (color == 10) {
                  color = next;
               }
            } while (colorsMatch(color, next) && length < 12);
            if (length >= 3) {
               result[0]++;
               result[1 + length - 3]++;
               for (int k = 0; k < length; k++) {
                  int cellColumn = wrapColumn(column - k - 1);
                  // Run cells are found by stepping back along the diagonal, with each row wrapped
                  // by its own column's height.
                  board[cellColumn][wrapRow(cellColumn, row - k - 1)] |= 0x400;
               }
               for (; (board[wrapColumn(column - 1)][row - 1] & 0xff) == 10 && row > 0 && (board[wrapColumn(column)][row] & 0xff) != 9
                     && (board[wrapColumn(column)][row] & 0xff) != 255; row--, column = wrapColumn(column - 1)) {}
               continue;
            }
            if ((board[wrapColumn(column - 1)][row - 1] & 0xff) == 10) {
               try {
                  if (board[wrapColumn(column)][row] == 255 || (board[wrapColumn(column)][row] & 0xff) == 9) {
                     break;
                  }
               } catch (Exception e) {
                  break;
               }
               row--;
               column = wrapColumn(column - 1);
            }
         }
      }
      // Diagonals rising to the left work the same way, stepping one column left per row.
      for (int start = 0; start < 10; start++) {
         int column = start;
         int row = 0;
         while (row < 12) {
            int color = board[column][row] & 0xff;
            if (color == 255) {
               if (--column < 0) {
                  column = 9;
               }
               row++;
               continue;
            }
            int length = 0;
            int next;
            do {
               length++;
               if (--column < 0) {
                  column = 9;
               }
               if (++row == 12) {
                  break;
               }
               next = board[column][row] & 0xff;
               if (color == 10) {
                  color = next;
               }
            } while (colorsMatch(color, next) && length < 12);
            if (length >= 3) {
               result[0]++;
               result[1 + length - 3]++;
               for (int k = 0; k < length; k++) {
                  int cellColumn = wrapColumn(column + (k + 1));
                  board[cellColumn][wrapRow(cellColumn, row - (k + 1))] |= 0x800;
               }
               for (; (board[wrapColumn(column + 1)][row - 1] & 0xff) == 10 && row > 0 && (board[wrapColumn(column)][row] & 0xff) != 9
                     && (board[wrapColumn(column)][row] & 0xff) != 255; row--, column = wrapColumn(column + 1)) {}
               continue;
            }
            if ((board[wrapColumn(column + 1)][row - 1] & 0xff) == 10) {
               try {
                  if (board[wrapColumn(column)][row] == 255 || (board[wrapColumn(column)][row] & 0xff) == 9) {
                     break;
                  }
               } catch (Exception e) {
                  break;
               }
               row--;
               column = wrapColumn(column + 1);
            }
         }
      }
      return result;
   }

   private static void backupBoard() {
      // A fresh array on each call, so the earlier backup is not overwritten in place.
      boardBackup = new short[10][12];
      for (int column = 0; column < 10; column++) {
         for (int row = 0; row < 12; row++) {
            boardBackup[column][row] = board[column][row];
         }
      }
   }

   private static int scoreMatches(int[] matches) {
      int delay = 0;
      if (matches[0] != 0) {
         int points = 0;
         // Only the first clear of a chain counts toward the level's clears.
         if (chain == 0) {
            levelClears++;
         }
         for (int size = 1; size < matches.length; size++) {
            if (matches[size] != 0) {
               for (int k = 0; k < matches[size]; k++) {
                  // Each run scores 10 per cell, and the total is multiplied by chain + 1: a 3-run
                  // and a 4-run on the second link give (30 + 40) * 2 = 140.
                  points += (size + 2) * 10;
               }
            }
         }
         lastPoints = points * (chain + 1);
         pendingScore += lastPoints;
         score += lastPoints;
         for (int i = 0; i < 10; i++) {
            // The popup takes the first free slot; with all ten busy, none appears.
            if (scorePopups[i][1] < 20) {
               scorePopups[i][0] = lastPoints;
               scorePopups[i][1] = 104;
               break;
            }
         }
         chain++;
         // Chain text appears from the second link of a chain.
         if (chain > 1) {
            chainTextTimer = 20;
            chainTextValue = chain;
         }
         // In the demo the clear sound goes through update's flag instead of playing at once.
         if (demoState == 0) {
            SoundPlayer.playClip(1);
         } else {
            playClearSound = true;
         }
         clearPhase++;
         demoState = demoState > 0 ? -1 : 0;
         // Zeroing the remaining time makes the step due as soon as the clear ends, so update
         // rechecks for chain matches straight away.
         stepRemaining = 0L;
         return delay;
      }
      // Nothing matched: a landing column above 9 of its 12 rows ends the game and deletes the
      // saved progress.
      if (columnHeights[pieceColumn] > 9) {
         GameRenderer.deleteRecord("XX_SAVE");
         SoundPlayer.playClip(3);
         gameOver = true;
         stage = 0;
         gameOverTimer = 60;
         delay = 6000;
         bombTimer = -15;
      } else {
         // Enough clears for the current colour count raises the level.
         if (levelClears >= clearsPerLevel[colorCount - 3]) {
            levelClears = 0;
            level++;
            // A player who had used every bomb, shown by -1, gets one; otherwise one is added.
            if (bombCount < 0) {
               bombCount = 1;
            } else {
               bombCount++;
            }
            piecesSinceBonus = -1;
            stage++;
            // Every third level-up wraps the stage back to 0 and adds a colour.
            if (stage > 2) {
               stage = 0;
               colorCount++;
            }
            switch (stage) {
               case 0:
                  wildcardsEnabled = true;
                  blockersEnabled = false;
                  break;
               case 1:
                  wildcardsEnabled = false;
                  blockersEnabled = false;
                  break;
               case 2:
                  wildcardsEnabled = false;
                  blockersEnabled = true;
                  break;
               default:
                  break;
            }
            // Level 22 starts the ending instead of the fill animation.
            if (level == 22) {
               endingTimer = 60;
               levelBannerTimer = 0;
               stageClearTimer = 0;
               gameOverTimer = 0;
            } else {
               levelUpTimer = 30;
               fillTarget = maxHeight;
            }
            delay = 6000;
            // Keeps colorCount at 9 or below, the most that clearsPerLevel can index.
            if (colorCount > 9) {
               colorCount--;
            }
            // A level-up replaces the current piece with a fresh one instead of taking the waiting
            // piece.
            currentPiece = generatePiece();
            if (currentPiece[1] == 28) {
               bombPiece = true;
            }
            saveGame();
         } else {
            // Otherwise the current piece is a copy of the waiting one.
            currentPiece = new byte[3];
            System.arraycopy(nextPiece, 0, currentPiece, 0, 3);
            if (currentPiece[1] == 28) {
               bombPiece = true;
            }
         }
         // Plays the landing sound only for a landing that cleared nothing on a non-empty tower.
         if (pieceGenerated && maxHeight != 0 && chain == 0) {
            playLandSound = true;
         }
         chain = 0;
         // New pieces enter at row 10 of 12.
         pieceRow = 10;
         nextPiece = generatePiece();
      }
      return delay;
   }

   private static void saveState() {
      try {
         // Copies every field needed to resume play; board and piece arrays are copied rather than
         // shared, so later play cannot change the snapshot.
         savedDifficulty = difficulty;
         savedShowNextPiece = showNextPiece;
         savedClearFrames = clearFrames;
         savedScore = score;
         savedGameTime = gameTime;
         savedNextStepTime = nextStepTime;
         savedLastTickTime = lastTickTime;
         savedPreviousScroll = previousScroll;
         savedScroll = scroll;
         savedScrollDelta = scrollDelta;
         savedCloud1X = cloud1X;
         savedCloud2X = cloud2X;
         savedCloud1Y = cloud1Y;
         savedCloud2Y = cloud2Y;
         System.arraycopy(cellMarks, 0, savedCellMarks, 0, 120);
         System.arraycopy(cellFlags, 0, savedCellFlags, 0, 120);
         savedMarkCount = markCount;
         savedMarkColumn = markColumn;
         savedMarkRow = markRow;
         savedLevel = level;
         savedBoard = new short[10][12];
         for (int i = 0; i < 10; i++) {
            System.arraycopy(board[i], 0, savedBoard[i], 0, 12);
            savedColumnHeights[i] = columnHeights[i];
         }
         savedStepRemaining = stepRemaining;
         savedEndingTimer = endingTimer;
         savedGameOverTimer = gameOverTimer;
         savedLevelBannerTimer = levelBannerTimer;
         savedStageClearTimer = stageClearTimer;
         savedInputLatch = inputLatch;
         savedPieceGenerated = pieceGenerated;
         savedGameOver = gameOver;
         savedWrapMatchFound = wrapMatchFound;
         savedPlayClearSound = playClearSound;
         savedPlayLandSound = playLandSound;
         savedAngle = angle;
         savedFrameCount = frameCount;
         savedRotateStartTime = rotateStartTime;
         savedDrawnAngle = drawnAngle;
         savedPreviousAngle = previousAngle;
         savedFastDrop = fastDrop;
         savedPieceColumn = pieceColumn;
         savedPieceRow = pieceRow;
         savedWrapMatchIndex = wrapMatchIndex;
         savedBombTimer = bombTimer;
         savedPiecesSinceBonus = piecesSinceBonus;
         savedWildcardsEnabled = wildcardsEnabled;
         savedBlockersEnabled = blockersEnabled;
         savedFlipStartTime = flipStartTime;
         savedFlipState = flipState;
         savedFlipProgress = flipProgress;
         savedLevelClears = levelClears;
         savedBombCount = bombCount;
         savedStage = stage;
         savedLevelUpTimer = levelUpTimer;
         savedFillTarget = fillTarget;
         savedMaxHeight = maxHeight;
         savedChain = chain;
         savedLastPoints = lastPoints;
         savedPendingScore = pendingScore;
         for (int i = 0; i < 10; i++) {
            savedScorePopups[i][0] = scorePopups[i][0];
            savedScorePopups[i][1] = scorePopups[i][1];
         }
         savedChainTextTimer = chainTextTimer;
         savedChainTextValue = chainTextValue;
         savedClearPhase = clearPhase;
         savedDisplayedScore = displayedScore;
         // A missing piece is kept as null so restoreState can bring back the moment between a
         // landing and the next spawn.
         if (currentPiece != null) {
            savedCurrentPiece = new byte[3];
            System.arraycopy(currentPiece, 0, savedCurrentPiece, 0, 3);
         } else {
            savedCurrentPiece = null;
         }
         if (nextPiece != null) {
            savedNextPiece = new byte[3];
            System.arraycopy(nextPiece, 0, savedNextPiece, 0, 3);
         } else {
            savedNextPiece = null;
         }
         savedBombRow = bombRow;
         savedAuxCounter = auxCounter;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void restoreState() {
      try {
         // Undoes saveState field by field; bombPiece is set again from the middle cell of the
         // restored piece, where 28 marks a bomb.
         difficulty = savedDifficulty;
         showNextPiece = savedShowNextPiece;
         clearFrames = savedClearFrames;
         score = savedScore;
         gameTime = savedGameTime;
         nextStepTime = savedNextStepTime;
         lastTickTime = savedLastTickTime;
         previousScroll = savedPreviousScroll;
         scroll = savedScroll;
         scrollDelta = savedScrollDelta;
         cloud1X = savedCloud1X;
         cloud2X = savedCloud2X;
         cloud1Y = savedCloud1Y;
         cloud2Y = savedCloud2Y;
         System.arraycopy(savedCellMarks, 0, cellMarks, 0, 120);
         System.arraycopy(savedCellFlags, 0, cellFlags, 0, 120);
         markCount = savedMarkCount;
         markColumn = savedMarkColumn;
         markRow = savedMarkRow;
         level = savedLevel;
         // A fresh board array, so the snapshot stays intact for another restore.
         board = new short[10][12];
         for (int i = 0; i < 10; i++) {
            System.arraycopy(savedBoard[i], 0, board[i], 0, 12);
            columnHeights[i] = savedColumnHeights[i];
         }
         stepRemaining = savedStepRemaining;
         endingTimer = savedEndingTimer;
         gameOverTimer = savedGameOverTimer;
         levelBannerTimer = savedLevelBannerTimer;
         stageClearTimer = savedStageClearTimer;
         levelClears = savedLevelClears;
         clearPhase = savedClearPhase;
         inputLatch = savedInputLatch;
         pieceGenerated = savedPieceGenerated;
         gameOver = savedGameOver;
         wrapMatchFound = savedWrapMatchFound;
         playClearSound = savedPlayClearSound;
         playLandSound = savedPlayLandSound;
         angle = savedAngle;
         frameCount = savedFrameCount;
         rotateStartTime = savedRotateStartTime;
         drawnAngle = savedDrawnAngle;
         previousAngle = savedPreviousAngle;
         fastDrop = savedFastDrop;
         pieceColumn = savedPieceColumn;
         pieceRow = savedPieceRow;
         wrapMatchIndex = savedWrapMatchIndex;
         bombTimer = savedBombTimer;
         piecesSinceBonus = savedPiecesSinceBonus;
         wildcardsEnabled = savedWildcardsEnabled;
         blockersEnabled = savedBlockersEnabled;
         flipStartTime = savedFlipStartTime;
         flipState = savedFlipState;
         flipProgress = savedFlipProgress;
         bombCount = savedBombCount;
         stage = savedStage;
         levelUpTimer = savedLevelUpTimer;
         fillTarget = savedFillTarget;
         maxHeight = savedMaxHeight;
         chain = savedChain;
         lastPoints = savedLastPoints;
         pendingScore = savedPendingScore;
         for (int i = 0; i < 10; i++) {
            scorePopups[i][0] = savedScorePopups[i][0];
            scorePopups[i][1] = savedScorePopups[i][1];
         }
         chainTextTimer = savedChainTextTimer;
         chainTextValue = savedChainTextValue;
         displayedScore = savedDisplayedScore;
         if (savedCurrentPiece != null) {
            currentPiece = new byte[3];
            System.arraycopy(savedCurrentPiece, 0, currentPiece, 0, 3);
            if (currentPiece[1] == 28) {
               bombPiece = true;
            }
         } else {
            currentPiece = null;
         }
         if (savedNextPiece != null) {
            nextPiece = new byte[3];
            System.arraycopy(savedNextPiece, 0, nextPiece, 0, 3);
         } else {
            nextPiece = null;
         }
         bombRow = savedBombRow;
         auxCounter = savedAuxCounter;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void rotateTower(int steps) {
      // Moves the active column by steps and turns the tower the opposite way by rotationStep
      // each: from angle 0, one step gives column + 1 and angle 324.
      pieceColumn = wrapColumn(pieceColumn + steps);
      previousAngle = angle;
      rotateStartTime = gameTime;
      angle -= rotationStep * steps;
      if (angle < 0) {
         angle = 360 + angle;
      }
   }

   private static int clearBoard() {
      // Ends a level by emptying the tower, spawning a piece at row 9 and showing the stage-clear
      // banner; the returned 3000 ms becomes the delay before update moves on to the level banner.
      levelUpTimer = 0;
      pieceColumn = 0;
      angle = 0;
      chainTextTimer = 0;
      pieceRow = 9;
      stageClearTimer = 30;
      currentPiece = generatePiece();
      if (currentPiece[1] == 28) {
         bombPiece = true;
      }
      for (int column = 0; column < 10; column++) {
         for (int row = 0; row < 12; row++) {
            board[column][row] = 255;
         }
         columnHeights[column] = 0;
      }
      pendingScore = 0;
      // The shown score jumps straight to the real score.
      displayedScore = score;
      return 3000;
   }

   private static void showLevelBanner() {
      // update clears this banner and starts play once the 3000 ms deadline passes.
      levelBannerTimer = 30;
      angle = 0;
      pieceRow = 10;
      pieceColumn = 0;
      nextStepTime = gameTime + 3000L;
   }
}
