import static org.junit.Assert.*;

import org.junit.Test;

/** The rules of the client's text and region handling, which need no emulator. */
public class TextRulesTest {

  @Test
  public void segmentMergerJoinsNeighbouringCellsIntoRectangles() {
    SegmentMerger merger = new SegmentMerger();
    assertEquals("", merger.toString());
    merger.addSegment(new Point(0, 0));
    merger.addSegment(new Point(1, 0));
    assertEquals("0a0a1a0", merger.toString());
    merger.addSegment(new Point(0, 1));
    merger.addSegment(new Point(1, 1));
    assertEquals("0a0a1a1", merger.toString());
    merger.addSegment(new Point(5, -5));
    assertEquals("0a0a1a1a5a-5a5a-5", merger.toString());
    assertEquals(2, merger.size());
    assertTrue(merger.segmentAt(1).getSecond().isSameAs(new Point(5, -5)));
  }

  @Test
  public void splitStringKeepsEmptyFieldsAndTakesLongDelimiters() {
    assertArrayEquals(new String[] {"1", "", "x", ""}, Game.splitString("1;;x;", ";"));
    assertArrayEquals(new String[] {"1", "2"}, Game.splitString("1ab2", "ab"));
    assertArrayEquals(new String[] {"13"}, Game.splitString("13", ","));
  }

  @Test
  public void hexTextRoundTripsCyrillicAndLatin() {
    assertEquals("41", Game.toHexText("A"));
    assertEquals("9f", Game.toHexText("П"));
    String text = "Привет, world ё!";
    assertEquals(text, String.valueOf(Game.hexToChars(Game.toHexText(text))));
    assertEquals("первая строка вторая", String.valueOf(Game.hexToChars(Game.toHexText("первая строка\nвторая"))));
    assertEquals("ff", Game.toHex(255));
    assertEquals("-10", Game.toHex(-16));
  }

  @Test
  public void urlEncodeEscapesEveryByte() {
    assertEquals("%61%40%62%2e%63", Game.urlEncode("a@b.c"));
    assertEquals("%00%7f", Game.urlEncode("\u0000\u007f"));
    assertEquals("%d0%bf", Game.urlEncode("п")); // the bytes of UTF-8, the platform's charset here
  }

  @Test
  public void deriveKeysDependOnPasswordAndNick() {
    String[] keys = Game.deriveKeys("ab", "c");
    assertEquals("d", keys[0]);
    assertEquals(10, keys[1].length());
    assertEquals('E', keys[1].charAt(9));
    for (char ch : keys[1].toCharArray()) assertTrue(ch >= 0 && ch <= 127);
    assertArrayEquals(keys, Game.deriveKeys("ab", "c"));
    assertEquals(keys[0], Game.deriveKeys("abc", "c")[0]);
    assertFalse(keys[1].equals(Game.deriveKeys("abc", "c")[1]));
  }

  @Test
  public void isAlphanumericTakesLatinLettersAndDigitsOnly() {
    assertTrue(Game.isAlphanumeric("Abc09z"));
    assertFalse(Game.isAlphanumeric("ab_c"));
    assertFalse(Game.isAlphanumeric("a b"));
    assertFalse(Game.isAlphanumeric("ник"));
  }
}
