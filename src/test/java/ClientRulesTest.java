/*
 * Checks the client's building blocks directly instead of through whole screens: the order
 * UnitStack keeps, wrapping and time text in Message, the Game loaders that fill static tables
 * from comma-separated lists, the key mapping, and the path rules on the map. Only the last case
 * drives a screen, after placing tile codes and stacks into the Game tables by hand.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules the jobs rest on that need the emulator: fonts, images, the canvas. */
public class ClientRulesTest extends MidletCase {

  /**
   * Builds a one-unit stack with the given id and with hp as both current and maximum hp.
   */
  static UnitStack stack(int hp, int id) {
    return new UnitStack(id, (short) 1, (short) 1, 0, (short) 1, (short) 1, hp, hp, (short) 1, (short) 1, (short) 0, "t");
  }

  @Test
  public void messageThreadKeepsMostHpThenHighestIdFirst() {
    // Most hp comes first, then the higher id: ids 2 and 3 at 20 hp give 3, 2, 1; raising 1 to 30
    // hp moves it to the front; dropping it to 5 pushes it back to index 2.
    UnitStack t = stack(10, 1);
    t.addEntry(2, (short) 1, (short) 1, 0, (short) 1, (short) 1, 20, 20, (short) 1, (short) 1, (short) 0);
    assertEquals(2, t.first().id);
    t.addEntry(3, (short) 1, (short) 1, 0, (short) 1, (short) 1, 20, 20, (short) 1, (short) 1, (short) 0);
    assertEquals(3, t.first().id);
    assertEquals(1, t.get(2).id);
    t.setHpAt(2, 30);
    assertEquals(1, t.first().id);
    t.setHpAt(0, 5);
    assertEquals(1, t.get(2).id);
    t.removeById(3);
    assertEquals(2, t.count());
    // With two units left, index 2 is out of range and get returns null.
    assertNull(t.get(2));
  }

  @Test
  public void messageWrapsWordsAndFormatsItsTime() {
    String text = "one two three four five six seven eight nine";
    Message m = new Message(0, "", 0, (short) 5, (short) 7, (short) 3, (short) 2, text, 60, false);
    StringBuffer joined = new StringBuffer();
    for (int i = 0; i < m.getLineCount() - 1; i++) {
      // Every line but the last must fit 60 pixels once trimmed, and the lines joined must give
      // the text back, so the spaces stay inside the lines.
      assertTrue(Game.font.stringWidth(m.getLine(i).trim()) <= 60);
      joined.append(m.getLine(i));
    }
    assertTrue(m.getLineCount() > 3);
    assertEquals(text, joined.toString());
    assertEquals("", m.getLine(m.getLineCount() - 1));
    assertEquals(1, new Message(0, "", 0, (short) 0, (short) 0, (short) 0, (short) 0, "", 60, false).getLineCount());
    // The same time gives only hours and minutes for 199 but adds the day and month for 200.
    assertEquals("07:05", m.getTime(199));
    assertEquals("07:05 3мар", m.getTime(200));
    assertEquals("Привет", new Message(0, "", 0, (short) 0, (short) 0, (short) 1, (short) 0, Game.toHexText("Привет"), 200, true).getLine(0));
  }

  @Test
  public void loadersFillTheTablesFromServerLists() {
    Game.playerName = "me";
    Game.cellsByCoord.clear();
    Game.castlesByCoord.clear();
    // The asserts expect position (7,8), 500 gold, 3 crystals, 10 mana and a limit of 5 units,
    // then four levels, four costs and four minimum x values.
    Game.loadConfig("0,7,8,500,3,10,1,5,20,10,1,2,3,4,100,200,300,400,0,20,40,60");
    assertTrue(Game.playerPosition.isSameAs(new Point(7, 8)));
    assertEquals(500, Game.gold);
    assertEquals(3, Game.crystals);
    assertEquals(10, Game.mana);
    assertEquals(5, Game.maxUnits);
    assertEquals(4, Game.buildingLevels[3]);
    assertEquals(300, Game.buildingCosts[2]);
    assertEquals(60, Game.buildingMinX[3]);
    assertEquals("me", ((TextHolder) Game.castlesByCoord.get("7,8")).getText());

    Game.loadUnits("13,1,2,5,2,1,0,4,2,20,20,3,3,0,1,2,6,2,1,7,4,2,25,25,3,3,0,4,4,7,11,1,0,2,1,12,12,3,3,4");
    assertEquals(2, Game.coordList.size());
    assertEquals(2, Driver.cell(1, 2).count());
    // The two units on (1,2) share one stack, and that stack has id 6 first.
    assertEquals(6, Driver.cell(1, 2).first().id);
    assertEquals(7, Driver.cell(1, 2).first().exp);
    assertEquals(4, Driver.cell(4, 4).first().flags);
    assertEquals(3, Game.countUnits());

    Game.loadCellsWithText("13,9,9,8,12,1,4,1,12,11,3,3,0,Neutral");
    assertEquals("Neutral", Driver.cell(9, 9).title);
    assertEquals(12, Driver.cell(9, 9).first().hp);
    assertEquals(11, Driver.cell(9, 9).first().maxHp);

    Game.fillTileCodes(new Point(0, 0), new Point(1, 1), "1,2,3,4");
    // Codes fill row by row from the first corner: 1,2,3,4 over (0,0) to (1,1) put 2 at "1,0" and
    // 3 at "0,1".
    assertEquals(new Integer(2), Game.tileCodes.get("1,0"));
    assertEquals(new Integer(3), Game.tileCodes.get("0,1"));

    Game.loadCastles("4,3,3,1,bob");
    Game.loadCastles("4,3,3,1,Neutral");
    // A second list for the same castle replaces its label.
    assertEquals("Neutral", ((TextHolder) Game.castlesByCoord.get("3,3")).getText());

    Game.loadSpellConfig("3,6,2,6,3,1");
    assertEquals(10, Game.arrowDamage(3));
    assertEquals(5, Game.massDamage(3));
  }

  @Test
  public void keyMapperTurnsDeviceKeysIntoTheCanvasCodes() throws Exception {
    KeyMapper keys = KeyMapper.getInstance();
    assertEquals(200, keys.map(Canvas.KEY_NUM0));
    assertEquals(209, keys.map(Canvas.KEY_NUM9));
    assertEquals(201, keys.map(Canvas.KEY_NUM1));
    assertEquals(211, keys.map(Canvas.KEY_STAR));
    assertEquals(212, keys.map(Canvas.KEY_POUND));
    assertEquals(-201, keys.map(Driver.LEFT_SOFT));
    assertEquals(-202, keys.map(Driver.RIGHT_SOFT));
    int[] actions = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE};
    for (int i = 0; i < actions.length; i++) assertEquals(221 + i, keys.map(Game.canvas.getKeyCode(actions[i])));
    try {
      // 1000 is expected to be no digit, star, pound, soft key or game action, so map throws.
      keys.map(1000);
      fail();
    } catch (RuntimeException expected) {
    }
    // Through the canvas the same key must end as a popup, not an exception.
    Game.canvas.keyPressed(1000);
    assertTrue(Driver.popup().startsWith("keyCode resolve error"));
  }

  @Test
  public void pathRulesOnTheMap() throws Exception {
    Driver.newPlayer();
    Point c = new Point(Game.playerPosition);
    Driver.hire(0);
    MapScreen map = (MapScreen) Driver.current();
    Vector path = (Vector) Driver.field(map, "path");
    String right = new Point(c.x + 1, c.y).toString();
    Driver.keys("5");
    // impassable: ground column 4 on overlay row 0, then overlay row 44
    Game.tileCodes.put(right, new Integer(4));
    Driver.keys("6");
    assertEquals("Нельзя передвинуть туда", Driver.popup());
    Game.tileCodes.put(right, new Integer(44 * 5 + 1));
    Driver.keys("6");
    assertEquals("Нельзя передвинуть туда", Driver.popup());
    // Both refused moves leave the path at its single starting entry.
    assertEquals(1, path.size());
    // a step and back
    Game.tileCodes.put(right, new Integer(1));
    Driver.keys("6");
    assertEquals(2, path.size());
    Driver.keys("4");
    assertEquals(1, path.size());
    // out of moves
    Driver.cell(c.x, c.y).first().moves = 1;
    Driver.keys("66");
    assertEquals("Недостаточно очков передвижения", Driver.popup());
    // With one move left the second step is refused and only the first one stays.
    assertEquals(2, path.size());
    Driver.keys("4");
    Driver.cell(c.x, c.y).first().moves = 6;
    // a full own stack
    UnitStack full = stack(5, 900);
    full.title = Game.playerName;
    for (int i = 1; i < 5; i++) full.addCopy(stack(5, 900 + i).first());
    Game.cellsByCoord.put(new Point(c.x, c.y + 1).toString(), full);
    // A stack of five units under the player's own name blocks the step.
    Driver.keys("8");
    assertEquals("Нельзя передвинуть туда", Driver.popup());
    Game.cellsByCoord.remove(new Point(c.x, c.y + 1).toString());
    // an attack target ends the path
    UnitStack enemy = stack(5, 950);
    enemy.title = "Neutral";
    Game.cellsByCoord.put(new Point(c.x + 1, c.y + 1).toString(), enemy);
    Driver.keys("9");
    // Stepping onto the Neutral stack marks an attack; no further step is allowed until stepping
    // back clears it.
    assertTrue((Boolean) Driver.field(map, "attackPending"));
    Driver.keys("6");
    assertEquals("Нельзя передвинуть туда", Driver.popup());
    Driver.keys("1");
    assertFalse((Boolean) Driver.field(map, "attackPending"));
    Game.cellsByCoord.remove(new Point(c.x + 1, c.y + 1).toString());
    // an empty castle is a capture target
    Game.tileCodes.put(new Point(c.x - 1, c.y).toString(), new Integer(5 + 1));
    Driver.keys("4");
    assertTrue((Boolean) Driver.field(map, "movePending"));
    Driver.keys("6");
    assertFalse((Boolean) Driver.field(map, "movePending"));
    // Stepping back from the castle clears the pending move and the path returns to one entry.
    assertEquals(1, path.size());
    Driver.logout();
  }
}
