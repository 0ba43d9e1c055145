import org.junit.After;
import org.junit.BeforeClass;

/** Tests through the running MIDlet: one per test JVM, back on the login screen after each test. */
public abstract class MidletCase {

  @BeforeClass
  public static void start() throws Exception {
    Driver.start();
  }

  @After
  public void reset() throws Exception {
    Driver.reset();
  }
}
