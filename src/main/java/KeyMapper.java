import javax.microedition.lcdui.Canvas;

/**
 * Turns a device key code into the codes GameCanvas.keyPressed reads: digits 200-209, '*' 211,
 * '#' 212, soft keys -201 and -202, and the game actions up, down, left, right, fire 221-225.
 */
public final class KeyMapper {

  private static KeyMapper instance;

  public static KeyMapper getInstance() {
    if (instance == null) {
      instance = new KeyMapper();
    }
    return instance;
  }

  /**
   * Digits are tested before game actions, since a device may give 1, 3, 7 and 9 the game
   * actions GAME_A to GAME_D. A code that resolves to nothing throws.
   */
  public final int map(int keyCode) {
    if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
      return 200 + keyCode - Canvas.KEY_NUM0;
    }
    switch (keyCode) {
      case Canvas.KEY_STAR:
        return 211;
      case Canvas.KEY_POUND:
        return 212;
      case -6:
        return -201;
      case -7:
        return -202;
    }
    switch (Game.canvas.getGameAction(keyCode)) {
      case Canvas.UP:
        return 221;
      case Canvas.DOWN:
        return 222;
      case Canvas.LEFT:
        return 223;
      case Canvas.RIGHT:
        return 224;
      case Canvas.FIRE:
        return 225;
    }
    throw new IllegalArgumentException("key " + keyCode);
  }
}
