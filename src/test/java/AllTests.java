import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** The jobs first, from a fresh start, and the exit last. */
@RunWith(Suite.class)
@Suite.SuiteClasses({JobsTest.class, RulesTest.class, ExitTest.class})
public class AllTests {
}
