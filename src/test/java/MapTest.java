/*
 * Each test logs in a new player and works the map with keys or a touch, then checks the client's
 * tiles, cells, gold and mana against the server's rules. Positions are taken relative to the
 * castle, whose row and column are road, with a neutral stack two east and one south.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MapTest extends MidletCase {

  /**
   * Reads the map screen's cursor whether or not the map is the screen shown.
   */
  static Point cursor() throws Exception {
    return (Point) Driver.field(Game.canvas.screens.get(GameCanvas.SCREEN_MAP), "cursor");
  }

  @Test
  public void cursorLoadsTheRegionsItReaches() throws Exception {
    Driver.newPlayer();
    Point c = new Point(Game.playerPosition);
    assertTrue(Game.tileCodes.containsKey(new Point(c.x + 5, c.y).toString()));
    // The login overview covers the 11 by 11 square from x - 5 to x + 5.
    assertFalse(Game.tileCodes.containsKey(new Point(c.x + 8, c.y).toString()));
    Driver.keys("666");
    assertTrue(cursor().isSameAs(new Point(c.x + 3, c.y)));
    assertTrue(Game.tileCodes.containsKey(new Point(c.x + 8, c.y + 5).toString()));
    // Three steps right add three new columns of 11 cells: 121 + 33 = 154 tiles.
    assertEquals(121 + 3 * 11, Game.tileCodes.size());
    Driver.logout();
  }

  @Test
  public void aTouchOnTheUpperMiddleOfTheGridMovesTheCursorUp() throws Exception {
    Driver.newPlayer();
    Point c = new Point(cursor());
    Game.canvas.pointerPressed(Game.canvas.getWidth() / 2, 5);
    // pointerX back at 0 shows the game loop has handled the press.
    Driver.waitFor(() -> Driver.number(Game.canvas, "pointerX") == 0);
    assertTrue(cursor().isSameAs(new Point(c.x, c.y - 1)));
    Driver.logout();
  }

  @Test
  public void movedUnitStaysMovedAfterRefreshAndRelogin() throws Exception {
    String nick = Driver.newPlayer();
    Point c = new Point(Game.playerPosition);
    Driver.hire(0); // Разведчик, 6 moves
    Driver.keys("5" + "66" + "5");
    assertNull(Driver.cell(c.x, c.y));
    // Two of the six moves spent leaves 4.
    assertEquals(4, Driver.cell(c.x + 2, c.y).first().moves);
    Driver.key(Driver.LEFT_SOFT);
    Driver.keys("888888" + "5"); // "Обновить"
    assertNull(Driver.popup());
    assertNull(Driver.cell(c.x, c.y));
    assertEquals(4, Driver.cell(c.x + 2, c.y).first().moves);
    Driver.logout();
    assertTrue(Driver.current() instanceof LoginScreen);
    // Logging out drops the hire data, so the units below come from the server again.
    assertFalse((Boolean) Driver.field(Game.canvas.screens.get(GameCanvas.SCREEN_HIRE), "loaded"));
    Driver.login(nick, "secret1");
    assertEquals(4, Driver.cell(c.x + 2, c.y).first().moves);
    Driver.logout();
  }

  @Test
  public void attackOnANeutralStackIsAnsweredByACounterattack() throws Exception {
    Driver.newPlayer();
    Point c = new Point(Game.playerPosition);
    Driver.hire(1); // Воин: 20 hp
    Unit target = Driver.cell(c.x + 2, c.y + 1).first();
    int targetHp = target.hp;
    // Select, one step east, then south-east onto the neutral stack to strike; the unit stops at
    // (x + 1, y).
    Driver.keys("5" + "6" + "9" + "5");
    Driver.settle();
    assertNull(Driver.popup());
    // the defence hit back (at least 1) and the counterattack (at least 1)
    assertTrue(Driver.cell(c.x + 1, c.y).first().hp <= 18);
    // Found by id, since the stack is ordered by hp and the strike can reorder it.
    assertTrue(Driver.cell(c.x + 2, c.y + 1).getById(target.id).hp < targetHp);
    Driver.logout();
  }

  @Test
  public void sorcererCastsBothSpells() throws Exception {
    Driver.newPlayer();
    Point c = new Point(Game.playerPosition);
    // Index 9 is type 11, as the dummy type is left out of the hire list; it has the spell flag
    // and 3 moves, and the castle gives 10 mana at level 1.
    Driver.hire(9); // Колдун
    assertEquals(10, Game.mana);
    UnitStack stack = Driver.cell(c.x + 2, c.y + 1);
    Unit first = stack.first();
    int firstHp = first.hp;
    Driver.keys("5" + "6" + "9" + "5"); // the spell menu
    Driver.keys("5"); // "Магич. стрела"
    Driver.settle();
    assertNull(Driver.popup());
    assertEquals(10 - 3, Game.mana);
    // The arrow costs 3 mana and deals 6 at level 1; monsters start with at least 10 hp, so all 6
    // land.
    assertEquals(firstHp - 6, Driver.cell(c.x + 2, c.y + 1).getById(first.id).hp);
    int[] hp = new int[stack.count()];
    for (int i = 0; i < hp.length; i++) hp[i] = stack.get(i).hp;
    // One of the caster's three moves is left, enough for the single diagonal step of this cast.
    Driver.keys("9" + "5" + "8" + "5"); // "Массовый урон"
    Driver.settle();
    assertNull(Driver.popup());
    assertEquals(10 - 3 - 6, Game.mana);
    for (int i = 0; i < hp.length; i++) {
      Unit u = Driver.cell(c.x + 2, c.y + 1).getById(stack.get(i).id);
      // The mass spell deals 3 to each unit of the stack; a destroyed neutral is removed, so a
      // missing unit counts as 0 hp.
      assertEquals(Math.max(0, hp[i] - 3), u == null ? 0 : u.hp);
    }
    Driver.logout();
  }

  @Test
  public void unitCapturesAFreeCastleAndTheCastleMoves() throws Exception {
    String nick = Driver.newPlayer();
    Point c = new Point(Game.playerPosition);
    Driver.hire(0);
    // Five steps south along the castle's column onto the free castle; the unit stops one cell
    // short of it.
    Driver.keys("5" + "88888" + "5");
    assertNull(Driver.popup());
    assertTrue(Game.playerPosition.isSameAs(new Point(c.x, c.y + 5)));
    assertEquals(nick, ((TextHolder) Game.castlesByCoord.get(Game.playerPosition.toString())).getText());
    assertEquals("Neutral", ((TextHolder) Game.castlesByCoord.get(c.toString())).getText());
    // The old castle's stack moves to the new castle, but this unit stood outside it, so it is
    // alone here.
    assertEquals(1, Driver.cell(c.x, c.y + 4).count());
    // 500 starting gold, less 40 for the hire, plus 50 for the capture.
    assertEquals(500 - 40 + 50, Game.gold);
    Driver.logout();
  }

  @Test
  public void unitDismissedFromTheMapIsGone() throws Exception {
    Driver.newPlayer();
    Point c = new Point(Game.playerPosition);
    Driver.hire(0);
    Driver.keys("5" + "6"); // selected, and a step of the path
    Driver.key(Driver.LEFT_SOFT);
    Driver.keys("5" + "8" + "5"); // "Уволить", "Подтвердить"
    assertNull(Driver.popup());
    assertNull(Driver.cell(c.x, c.y));
    // Dismissing also clears the path step drawn before it.
    assertEquals(0, Game.coordList.size());
    Driver.key(Driver.LEFT_SOFT);
    Driver.keys("888888" + "5");
    assertNull(Driver.cell(c.x, c.y));
    Driver.logout();
  }
}
