/*
 * Each test works one list reached from the map's menu: attack history, unit and castle ratings,
 * the online list or the forum. In some tests the list first fails to load with the client cut
 * off, the error popup is checked, and the list is then loaded again. Each test ends with a
 * logout.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class ListsTest extends MidletCase {

  @Test
  public void attackOnAPlayersUnitShowsInItsHistory() throws Exception {
    String defender = Driver.newPlayer();
    Point castle = new Point(Game.playerPosition);
    Driver.hire(0);
    Driver.logout();
    // The server gives each new nick the first neutral castle in row order, so the second player
    // lands five cells east of the first.
    String attacker = Driver.newPlayer();
    assertEquals(castle.x + 5, Game.playerPosition.x);
    Driver.hire(0);
    // Select, then five steps west along the castle row, which is road; the fifth step is the
    // strike, so the unit stops next to the castle.
    Driver.keys("5" + "44444" + "5");
    Driver.settle();
    assertNull(Driver.popup());
    Driver.logout();
    Driver.login(defender, "secret1");
    Driver.connected(false);
    Driver.key(Driver.LEFT_SOFT);
    Driver.keys("8888" + "5"); // "История", which fails to load
    Driver.connected(true);
    assertEquals(Game.errorMessages[16], Driver.popup());
    Driver.keys("6"); // the next entry, with none loaded
    Driver.key(Driver.RIGHT_SOFT, Driver.LEFT_SOFT);
    Driver.keys("8888" + "5"); // "История"
    AttackHistoryPage page = (AttackHistoryPage) Driver.current();
    // The server puts each new record first, so the newest attack is at 0.
    AttackRecord entry = ((AttackRecord[]) Driver.field(page, "entries"))[0];
    assertEquals(attacker, entry.attackerName);
    assertTrue(entry.defenderCell.isSameAs(castle));
    // The damage is at least 1 even here: attack 2 against defence 1 plus wall bonus 1 gives 0,
    // raised to 1.
    assertTrue(entry.defenderHpLost > 0);
    Driver.keys("5" + "5"); // "Показать на карте"
    assertTrue(((Point) Driver.field(Driver.current(), "cursor")).isSameAs(castle));
    Driver.logout();
  }

  @Test
  public void ratingsListUnitsAndCastles() throws Exception {
    String nick = Driver.newPlayer();
    Driver.hire(1);
    Driver.key(Driver.LEFT_SOFT);
    Driver.keys("88888" + "5" + "5"); // "Рейтинг", "Рейтинг юнитов"
    Vector rows = (Vector) Driver.field(Driver.current(), "rows");
    int at = rows.indexOf(nick);
    // Each unit row comes flattened as type, level, exp, nick, so the type is three places before
    // the nick; hire list index 1 is type 2.
    assertEquals("2", rows.elementAt(at - 3)); // type Воин
    Driver.key(Driver.RIGHT_SOFT, Driver.LEFT_SOFT);
    Driver.keys("88888" + "5" + "8" + "5"); // "Рейтинг замка"
    rows = (Vector) Driver.field(Driver.current(), "rows");
    // Four buildings at level 1 sum to 4.
    assertEquals("4", rows.elementAt(rows.indexOf(nick) - 1));
    Driver.key(Driver.RIGHT_SOFT);
    Driver.logout();
  }

  @Test
  public void onlineListShowsThePlayer() throws Exception {
    String nick = Driver.newPlayer();
    Driver.connected(false);
    Driver.key(Driver.LEFT_SOFT);
    Driver.keys("888" + "5" + "888" + "5"); // "Общение", "Онлайн", which fails to load
    Driver.connected(true);
    assertEquals(Game.errorMessages[16], Driver.popup());
    Driver.paintScreen();
    Driver.key(Driver.RIGHT_SOFT, Driver.LEFT_SOFT);
    Driver.keys("888" + "5" + "888" + "5");
    assertTrue(((Vector) Driver.field(Driver.current(), "entries")).contains(nick));
    Driver.key(Driver.RIGHT_SOFT);
    Driver.logout();
  }

  @Test
  public void forumListsTheTopics() throws Exception {
    Driver.newPlayer();
    Driver.key(Driver.LEFT_SOFT);
    Driver.keys("888" + "5" + "8888" + "5"); // "Общение", "Форум"
    ForumPost[] posts = (ForumPost[]) Driver.field(Driver.current(), "posts");
    assertEquals(3, posts.length);
    assertEquals("Правила игры", posts[0].text);
    assertEquals(3, posts[0].replyCount);
    Driver.key(Driver.RIGHT_SOFT);
    Driver.logout();
  }
}
