/*
 * Each test reaches the chat, inbox or outbox through the map menu; open returns the one message
 * list screen whose entries the helpers read after each action. Writing with a list open makes the
 * server answer with that list's newest page, so entries[0] is then the message just written.
 * Tests with two players log the first out and log back in later by nick.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MessagesTest extends MidletCase {

  /** From the map: "Общение", then Чат (1), Входящие (2) or Исходящие (3). */
  static MessageListScreen open(int type) throws Exception {
    Driver.key(Driver.LEFT_SOFT);
    Driver.keys("888" + "5");
    // One more step down for each type after the first.
    for (int i = 1; i < type; i++) Driver.keys("8");
    Driver.keys("5");
    return (MessageListScreen) Driver.current();
  }

  /** "Написать" on the chat screen. */
  static void write(String text) throws Exception {
    Driver.key(Driver.LEFT_SOFT);
    // The second entry of the menu.
    Driver.keys("8" + "5");
    Driver.type(text);
  }

  static Message[] entries(MessageListScreen screen) throws Exception {
    return (Message[]) Driver.field(screen, "entries");
  }

  /** Writes to the chat and logs out. */
  static void post(String text) throws Exception {
    open(1);
    write(text);
    leave();
  }

  static void leave() throws Exception {
    // Closes the list first, since logout starts from the map.
    Driver.key(Driver.RIGHT_SOFT);
    Driver.logout();
  }

  @Test
  public void chatMessageIsReadBackWithItsText() throws Exception {
    String nick = Driver.newPlayer();
    MessageListScreen chat = open(1);
    write("Привет всем");
    assertNull(Driver.popup());
    assertEquals(nick, entries(chat)[0].getLabel());
    assertEquals("Привет всем", entries(chat)[0].getLine(0));
    leave();
  }

  @Test
  public void privateAnswerToAChatMessageReachesInboxAndOutbox() throws Exception {
    String author = Driver.newPlayer();
    post("кто здесь?");
    String reader = Driver.newPlayer();
    MessageListScreen chat = open(2); // his inbox is empty
    Driver.keys("6"); // the next tag, with no entry
    Driver.key(Driver.LEFT_SOFT);
    Driver.keys("8888" + "5"); // Чат
    // The same screen object now shows the chat.
    assertEquals(author, entries(chat)[0].getLabel());
    Driver.keys("5" + "8" + "5"); // "<", "Личное сообщ."
    // The private message form has two fields: recipient, then text.
    Driver.type(author, "я здесь");
    assertNull(Driver.popup());
    Driver.key(Driver.LEFT_SOFT);
    Driver.keys("888888" + "5"); // Исходящие
    assertEquals("я здесь", entries(chat)[0].getLine(0));
    leave();
    Driver.login(author, "secret1");
    // The reply raised the author's unread count, which makes login show this popup.
    assertEquals("Есть новые личные сообщения", Driver.popup());
    MessageListScreen inbox = open(2);
    assertEquals(reader, entries(inbox)[0].getLabel());
    assertEquals("я здесь", entries(inbox)[0].getLine(0));
    leave();
  }

  @Test
  public void chatPagesGoBackAndForth() throws Exception {
    Driver.newPlayer();
    MessageListScreen chat = open(1);
    for (int i = 1; i <= 11; i++) write("message " + i);
    Message[] first = entries(chat);
    assertEquals(10, first.length);
    // Pages hold 10 entries, newest first, so the 11th message heads the page and the first falls
    // off it.
    assertEquals("message 11", first[0].getLine(0));
    Driver.key(Driver.LEFT_SOFT);
    Driver.keys("88" + "5"); // "Пред. стр."
    // The older page holds only ids below the oldest one shown before.
    for (Message m : entries(chat)) assertTrue(m.getId() < first[9].getId());
    Driver.key(Driver.LEFT_SOFT);
    Driver.keys("888" + "5"); // "След. стр."
    Message[] again = entries(chat);
    assertEquals(10, again.length);
    // Going forward from the older page gives back the same ten messages in the same order.
    for (int i = 0; i < 10; i++) assertEquals(first[i].getId(), again[i].getId());
    leave();
  }

  @Test
  public void ownChatMessageIsDeletedAfterConfirmation() throws Exception {
    Driver.newPlayer();
    MessageListScreen chat = open(1);
    write("ошибка");
    int id = entries(chat)[0].getId();
    Driver.keys("5" + "8" + "5"); // "X", "Подтвердить"
    assertNull(Driver.popup());
    // Only the author or a moderator may delete a chat message.
    for (Message m : entries(chat)) assertTrue(m.getId() != id);
    leave();
  }

  @Test
  public void moderatorBansAWriter() throws Exception {
    String writer = Driver.newPlayer();
    // MODERATOR is passed to the server at start, which makes that nick a moderator once
    // registered.
    post("спам");
    Driver.register(Driver.MODERATOR, "secret1", "m@example.org");
    Driver.popup();
    Driver.login(Driver.MODERATOR, "secret1");
    MessageListScreen chat = open(1);
    assertEquals(writer, entries(chat)[0].getLabel());
    Driver.keys("66" + "5" + "5"); // "b", the first reason
    assertNull(Driver.popup());
    write("порядок"); // the new first entry is his own, with "X" alone
    Driver.keys("5");
    // On his own entry the menu opens straight at the delete confirmation, index 3; RIGHT_SOFT
    // cancels it.
    assertEquals(3, Driver.number(chat, "menuIndex")); // the delete confirmation
    Driver.key(Driver.RIGHT_SOFT);
    leave();
    Driver.login(writer, "secret1");
    open(1);
    write("ещё спам");
    // Once banned, the writer's message is refused with error 13.
    assertEquals(Game.errorMessages[13], Driver.popup());
    leave();
  }
}
