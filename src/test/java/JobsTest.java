import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job of JOBS.md, through the running MIDlet and key presses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    @BeforeClass
    public static void startGame() {
        Harness.start();
    }

    @Test
    public void job01StartShowsMenuWithContinueDisabled() {
        Harness.waitForState(120);
        assertEquals(1, GameScreen.disabledMask);
        // Item 1 is "new game" (string 3).
        assertEquals(1, GameScreen.cells[4]);
        assertEquals(3, GameScreen.cells[6 + GameScreen.cells[4]]);
    }
}
