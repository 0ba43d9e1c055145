/**
 * An RGB colour, handed to Graphics.setColor either as its parts or packed as 0xRRGGBB.
 */
public final class Color {
  private int red, green, blue;

  public Color(int i_red, int i_green, int i_blue) {
    red = i_red;
    green = i_green;
    blue = i_blue;
  }

  public final int getRed() { return red; }
  public final int getGreen() { return green; }
  public final int getBlue() { return blue; }

  public final int getRgb() {
    return (red << 16) | (green << 8) | blue;
  }
}
