/*
 * The option only takes effect on a JVM's first start, and the server checks the version before
 * the nick, so no registration is needed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class UpdateTest {

  @Test
  public void outdatedClientOffersTheUpdateWhichEndsTheMidlet() throws Exception {
    Driver.start("-Dclient.version=13");
    Driver.login("oldie", "secret1");
    assertEquals("Устаревшая версия клиента", Driver.popup());
    assertEquals("Обновить клиент", ((String[]) Driver.field(Driver.current(), "menuItems"))[2]);
    Driver.keys("5");
    assertEquals(Boolean.TRUE, Driver.field(Game.midlet, "destroyed"));
  }
}
