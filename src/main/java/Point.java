/**
 * Mutable integer cell coordinate. toString gives the "x,y" text used as the key into
 * Game.cellsByCoord, toDisplayString wraps it in parentheses, and isSameAs compares by value,
 * returning false for null.
 */
public final class Point {
    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Point(Point other) {
        this.x = other.x;
        this.y = other.y;
    }

    public final String toString() {
        return this.x + "," + this.y;
    }

    public final String toKey() {
        return this.x + "a" + this.y;
    }

    public final String toDisplayString() {
        return "(" + this.x + "," + this.y + ")";
    }

    public final boolean isSameAs(Point other) {
        if (other == null) {
            return false;
        }
        return other.x == this.x && other.y == this.y;
    }

    public final void copyFrom(Point other) {
        this.x = other.x;
        this.y = other.y;
    }
}
