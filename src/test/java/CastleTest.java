/*
 * Plays a new player's castle actions end to end: a wall upgrade, hiring, the troops screen,
 * resurrection, messaging and the training arena. Each case starts from Driver.newPlayer, drives
 * the UI with key presses, checks the outcome in the game's static tables and in private fields,
 * and ends with a logout.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CastleTest extends MidletCase {

  @Test
  public void wallUpgradeIsPaidAndShownOnTheCastleScreen() throws Exception {
    Driver.newPlayer();
    Driver.key(Driver.LEFT_SOFT);
    Driver.keys("5"); // "Замок"
    assertTrue(Driver.current() instanceof CastleScreen);
    Driver.keys("5"); // "Стена"
    assertTrue(Driver.current() instanceof ItemPanel);
    Driver.keys("5");
    assertNull(Driver.popup());
    assertTrue(Driver.current() instanceof CastleScreen);
    // The upgrade must leave 400 gold, the wall at level 2 with a bonus of 2, and the next level
    // priced at 200.
    assertEquals(400, Game.gold);
    assertEquals(2, Game.buildingLevels[0]);
    assertEquals(2, Game.wallBonus);
    assertEquals(200, Game.buildingCosts[0]);
    // level 3 needs a castle at x 20 or more
    assertEquals(20, Game.buildingMinX[0]);
    Driver.key(Driver.RIGHT_SOFT);
    assertTrue(Driver.current() instanceof MapScreen);
    Driver.logout();
  }

  @Test
  public void hiringChecksTheBarracksAndPlacesTheUnitInTheCastle() throws Exception {
    Driver.newPlayer();
    Driver.hire(3); // Рыцарь needs barracks level 3
    // The refused hire leaves the hire screen open, so the right soft key backs out before the
    // next hire.
    assertEquals("Необходимо: Бараки 3ур.", Driver.popup());
    assertTrue(Driver.current() instanceof HireScreen);
    Driver.key(Driver.RIGHT_SOFT);
    Driver.hire(1); // Воин
    assertNull(Driver.popup());
    assertTrue(Driver.current() instanceof MapScreen);
    // The Воин costs enough to leave 440 gold and becomes the first unit of the castle cell, type
    // 2 with 20 hp.
    assertEquals(440, Game.gold);
    Unit u = Driver.cell(Game.playerPosition.x, Game.playerPosition.y).first();
    assertEquals(2, u.type);
    assertEquals(20, u.hp);
    Driver.logout();
  }

  /** Opens the troops screen ("Войска") from the map, with the first unit selected. */
  static UnitListScreen troops() throws Exception {
    Driver.key(Driver.RIGHT_SOFT, Driver.RIGHT_SOFT, Driver.LEFT_SOFT);
    Driver.keys("8" + "5");
    return (UnitListScreen) Driver.current();
  }

  @Test
  public void troopsScreenShowsAUnitOnTheMapAndDismissesAnother() throws Exception {
    Driver.newPlayer();
    Point c = new Point(Game.playerPosition);
    Driver.hire(0);
    Driver.keys("5" + "88" + "5"); // the scout to (x, y + 2)
    Driver.hire(1);
    troops();
    Driver.keys("5" + "5"); // the scout: "Показать"
    Point cursor = (Point) Driver.field(Driver.current(), "cursor");
    // Показать moves the map cursor onto the scout's cell, two rows below the castle.
    assertTrue(cursor.isSameAs(new Point(c.x, c.y + 2)));
    troops();
    Driver.keys("6" + "5" + "88" + "5" + "8" + "5"); // the other unit: "Уволить", "Подтвердить"
    assertNull(Driver.popup());
    assertEquals(1, Game.countUnits());
    // Dismissing the castle's only unit removes the castle cell's stack entirely.
    assertNull(Driver.cell(c.x, c.y));
    Driver.key(Driver.LEFT_SOFT);
    Driver.keys("88");
    Driver.key(Driver.LEFT_SOFT); // the scout: "Уволить"
    Driver.keys("8");
    Driver.key(Driver.LEFT_SOFT); // "Подтвердить"
    assertEquals(0, Game.countUnits());
    Driver.key(Driver.RIGHT_SOFT);
    Driver.logout();
  }

  @Test
  public void deadUnitIsResurrectedInTheCastle() throws Exception {
    Driver.newPlayer();
    Point c = new Point(Game.playerPosition);
    Driver.hire(0); // Разведчик: 10 hp, 1 defence
    Driver.keys("5" + "6" + "9" + "5");
    Driver.settle();
    // Repeats the strike on the cell to the right at most four more times, stopping early when
    // coordList is empty or that cell has no stack.
    for (int i = 0; i < 4 && Game.coordList.size() > 0 && Driver.cell(c.x + 1, c.y) != null; i++) {
      Driver.keys("9" + "5");
      Driver.settle();
    }
    Point grave = (Point) Game.coordList.firstElement();
    // The test expects the grave's y to be 30000 and its stack to hold a unit with 0 hp.
    assertEquals(30000, grave.y);
    assertEquals(0, Driver.cell(grave.x, grave.y).first().hp);
    int gold = Game.gold, crystals = Game.crystals;
    troops();
    Driver.keys("5" + "5"); // "Воскресить"
    assertNull(Driver.popup());
    // Resurrection must take gold equal to the grave's x and one crystal, bring the scout back to
    // the castle at 10 hp and empty the grave cell.
    assertEquals(gold - grave.x, Game.gold);
    assertEquals(crystals - 1, Game.crystals);
    assertEquals(10, Driver.cell(c.x, c.y).first().hp);
    assertNull(Driver.cell(grave.x, grave.y));
    Driver.logout();
  }

  @Test
  public void messageFromTheTroopsScreenReachesTheOwnerOrReportsAMissingNick() throws Exception {
    String owner = Driver.newPlayer();
    Point castle = new Point(Game.playerPosition);
    Driver.hire(0);
    Driver.logout();
    Driver.newPlayer();
    while (!((Point) Driver.field(Driver.current(), "cursor")).isSameAs(castle)) Driver.keys("4");
    Driver.keys("5");
    UnitListScreen troops = (UnitListScreen) Driver.current();
    // The troops screen opened on another player's castle keeps that owner's nick, which Написать
    // then uses as the address.
    assertEquals(owner, Driver.field(troops, "ownerName"));
    Driver.keys("5" + "5"); // "Написать", addressed to the owner
    Driver.type(owner, "hello");
    assertNull(Driver.popup());
    Driver.keys("5" + "5");
    Driver.type("nobody", "hello");
    assertEquals("Нет такого игрока", Driver.popup());
    // the game loop goes on
    Driver.key(Driver.RIGHT_SOFT);
    assertTrue(Driver.current() instanceof MapScreen);
    Driver.logout();
  }

  @Test
  public void trainingStrikeRaisesExpAndEndingReturnsToTheMap() throws Exception {
    Driver.newPlayer();
    Point c = new Point(Game.playerPosition);
    Driver.hire(1);
    troops();
    // With the connection off, the start request fails, so setup returns before active is set and
    // no layers exist.
    Driver.connected(false);
    Driver.keys("5" + "8" + "5"); // "Качать", which fails to start
    Driver.connected(true);
    assertEquals(Game.errorMessages[16], Driver.popup());
    // handleKey ignores the step because the arena is inactive, yet the menu still works and
    // Закончить returns to the map.
    Driver.keys("6"); // a step, with no arena set up
    Driver.key(Driver.LEFT_SOFT);
    Driver.keys("5"); // "Закончить"
    Driver.popup();
    assertTrue(Driver.current() instanceof MapScreen);
    troops();
    Driver.keys("5" + "8" + "5"); // "Качать"
    TrainingScreen arena = (TrainingScreen) Driver.current();
    assertTrue((Boolean) Driver.field(arena, "active"));
    int cell = Driver.number(arena, "opponentCell");
    // The string follows the keypad, cell 0 to key 1 and cell 8 to key 9; the centre has no key
    // since the hero stands there.
    Driver.keys("" + "1234_6789".charAt(cell));
    Driver.keys("5");
    assertNull(Driver.popup());
    assertEquals(10, ((Unit) Driver.field(arena, "player")).exp);
    Driver.key(Driver.LEFT_SOFT);
    Driver.keys("5"); // "Закончить"
    assertTrue(Driver.current() instanceof MapScreen);
    // Закончить writes exp into the hero's slot before its own request, so the castle cell shows
    // the 10 exp.
    assertEquals(10, Driver.cell(c.x, c.y).first().exp);
    Driver.logout();
  }
}
