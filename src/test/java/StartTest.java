/*
 * Starts the MIDlet without the per-test reset, checks the login screen, the art's sizes and one
 * pixel of the first frame, then ends the MIDlet from the login menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

  @Test
  public void loginScreenShowsAndExitEndsTheMidlet() throws Exception {
    Driver.start();
    assertTrue(Driver.current() instanceof LoginScreen);
    Driver.waitFor(() -> Game.display.getCurrent() == Game.canvas);
    // the placeholder art is loaded and sized as the code slices it
    assertEquals(5 * 40, Game.terrainImage.getWidth());
    assertTrue(Game.overlayImage.getWidth() / 40 * (Game.overlayImage.getHeight() / 40) >= 58);
    assertEquals(2 * 40, Game.cursorImage.getWidth());
    assertEquals(Game.unitNames.length - 1, Game.unitImages.length);
    Image shot = Image.createImage(Game.canvas.getWidth(), Game.canvas.getHeight());
    Graphics g = shot.getGraphics();
    Game.canvas.paint(g);
    int[] pixel = new int[1];
    // One pixel in the middle, just below the first row.
    shot.getRGB(pixel, 0, 1, Game.canvas.getWidth() / 2, 2 + Game.rowHeight + 2, 1, 1);
    // The mask drops the alpha byte before the compare.
    assertEquals(Game.whiteColor.getRgb(), pixel[0] & 0xffffff); // the nick field

    Driver.keys("88888" + "5"); // "Выход"
    assertEquals(Boolean.TRUE, Driver.field(Game.midlet, "destroyed"));
  }
}
