/**
 * Holds two Points built from the given ones; the setters overwrite the held Points' x and y in
 * place, so a Point returned by getFirst or getSecond shows later sets.
 */
public final class PositionPair {
  private Point first, second;

  public PositionPair(Point i_first, Point i_second) {
    first = new Point(i_first);
    second = new Point(i_second);
  }
  
  public final Point getFirst() { return first; }
  public final Point getSecond() { return second; }
  
  public final void setFirst(Point other) {
    first.x = other.x;
    first.y = other.y;
  }
  
  public final void setSecond(Point other) {
    second.x = other.x;
    second.y = other.y;
  }
    
  public final String toString() {
    return "( (" + first.x + ";" + first.y + ")," + "(" + second.x + ";" + second.y + ") )";
  }
}
