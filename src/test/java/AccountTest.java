/*
 * Drives the account screens with key presses and typed text, then checks the popups and the
 * screen that follows. Registration refuses a two-letter nick, a five-character password, an
 * e-mail without '@' and a nick already taken. Login refuses a bad nick or password and, once
 * accepted, fills the player's name and castle.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AccountTest extends MidletCase {

  @Test
  public void registrationChecksItsFieldsAndRefusesATakenNick() throws Exception {
    Driver.keys("888" + "5"); // "Регистрация"
    assertTrue(Driver.current() instanceof RegisterScreen);
    Driver.keys("5");
    Driver.type("ab");
    Driver.keys("888" + "5");
    assertTrue(Driver.popup().startsWith("Ник должен"));
    Driver.keys("222" + "5");
    Driver.type("bobby");
    Driver.keys("85");
    Driver.type("12345");
    Driver.keys("88" + "5");
    assertTrue(Driver.popup().startsWith("Пароль должен"));
    Driver.keys("22" + "5");
    Driver.type("secret1");
    Driver.keys("85");
    Driver.type("bob.example.org");
    Driver.keys("85");
    assertEquals("Неправильный e-mail", Driver.popup());
    // Only the e-mail is retyped here, so the nick and password typed before the refusal must
    // still be held.
    Driver.keys("25");
    Driver.type("bob@example.org");
    Driver.keys("85");
    assertEquals("Аккаунт зарегистрирован", Driver.popup());
    assertTrue(Driver.current() instanceof LoginScreen);

    // Registering the same nick again with another password and e-mail must come back as error
    // message 3.
    Driver.register("bobby", "secret2", "b@example.org");
    assertEquals(Game.errorMessages[3], Driver.popup());
    Driver.key(Driver.RIGHT_SOFT);
  }

  @Test
  public void loginChecksNickAndPasswordAndRemembersTheNick() throws Exception {
    Driver.register("carol", "secret1", "c@example.org");
    Driver.popup();
    Driver.login("ca", "secret1");
    assertTrue(Driver.popup().startsWith("Ник должен"));
    Driver.keys("22");
    Driver.login("carol", "wrong12");
    // A wrong password shows error message 2 and keeps the login screen, so a retry can follow.
    assertEquals(Game.errorMessages[2], Driver.popup());
    assertTrue(Driver.current() instanceof LoginScreen);
    Driver.keys("22");
    Driver.login("carol", "secret1");
    assertNull(Driver.popup());
    assertTrue(Driver.current() instanceof MapScreen);
    // The nick is stored both as the player's name and as the label of the castle at the player's
    // position.
    assertEquals("carol", Game.playerName);
    assertEquals("carol", ((TextHolder) Game.castlesByCoord.get(Game.playerPosition.toString())).getText());
    assertEquals(121, Game.tileCodes.size());
    // a new login screen reads the nick back from the record store
    assertEquals("carol", ((String[]) Driver.field(new LoginScreen(), "menuItems"))[0]);
    Driver.logout();
  }

  @Test
  public void changelogPageScrollsAndReturns() throws Exception {
    Driver.keys("8888" + "5");
    TextListPage page = (TextListPage) Driver.current();
    Driver.paint();
    Driver.keys("8");
    // A single down key after the first paint must leave the scroll offset at 2.
    assertEquals(2, Driver.number(page, "scrollOffset"));
    Driver.key(Driver.RIGHT_SOFT);
    assertTrue(Driver.current() instanceof LoginScreen);
  }
}
