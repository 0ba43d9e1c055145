/*
 * Collects grid points into axis-aligned rectangles, each stored as a corner pair with the smaller
 * coordinates first. addSegment starts the new point as a one-cell pair. It then keeps absorbing
 * any stored rectangle that touches it on one side with exactly the same extent, removing each one
 * absorbed, until a full scan finds none; only then is the grown pair stored. toString lists every
 * rectangle's four coordinates joined by "a".
 */
import java.util.Vector;

public final class SegmentMerger {

	private Vector segments;

	public SegmentMerger() {
		this.segments = new Vector();
	}

	/**
	 * Добавление сегмента
	 * 
	 * @param location
	 *            Местоположение
	 */
	public final void addSegment(Point location) {
		boolean result = true;
		PositionPair segmentPair = new PositionPair(location, location);
		while (result) {
			result = false;
			for (int i = 0; i < this.segments.size(); i++) {
				// For example, with (2,5)-(2,5) stored and a new point (3,5), the left test sees 2
				// + 1 = 3 with equal y values, so the new pair becomes (2,5)-(3,5).
				PositionPair pair = (PositionPair) this.segments.elementAt(i);
				// Слева
				if (pair.getSecond().x + 1 == segmentPair.getFirst().x)
					if (pair.getFirst().y == segmentPair.getFirst().y)
						if (pair.getSecond().y == segmentPair.getSecond().y) {
							segmentPair.setFirst(pair.getFirst());
							this.segments.removeElementAt(i);
							result = true;
							// Breaking after a merge restarts the scan from index 0, because
							// removeElementAt shifts the later elements and the grown pair may now
							// match ones already passed.
							break;
						}
				// Сверху
				if (pair.getFirst().x == segmentPair.getFirst().x)
					if (pair.getSecond().y + 1 == segmentPair.getFirst().y)
						if (pair.getSecond().x == segmentPair.getSecond().x) {
							segmentPair.setFirst(pair.getFirst());
							this.segments.removeElementAt(i);
							result = true;
							break;
						}
				// Справа
				if (pair.getFirst().x - 1 == segmentPair.getSecond().x)
					if (pair.getFirst().y == segmentPair.getFirst().y)
						if (pair.getSecond().y == segmentPair.getSecond().y) {
							segmentPair.setSecond(pair.getSecond());
							this.segments.removeElementAt(i);
							result = true;
							break;
						}
				// Снизу
				if (pair.getFirst().x == segmentPair.getFirst().x)
					if (pair.getFirst().y - 1 == segmentPair.getSecond().y)
						if (pair.getSecond().x == segmentPair.getSecond().x) {
							segmentPair.setSecond(pair.getSecond());
							this.segments.removeElementAt(i);
							result = true;
							break;
						}
			}
		}
		this.segments.addElement(segmentPair);
	}

	/**
	 * Строковое представление
	 * 
	 * @return Координаты сегментов
	 */
	public final String toString() {
		if (this.segments.size() == 0)
			return "";
		PositionPair segPair = (PositionPair) this.segments.elementAt(0);
		// Example: segments (2,5)-(3,5) and (7,1)-(7,1) give "2a5a3a5a7a1a7a1".
		String result = segPair.getFirst().x + "a" + segPair.getFirst().y + "a" + segPair.getSecond().x + "a"
				+ segPair.getSecond().y;
		for (int i = 1; i < this.segments.size(); i++) {
			segPair = (PositionPair) this.segments.elementAt(i);
			result = result + "a" + segPair.getFirst().x + "a" + segPair.getFirst().y + "a" + segPair.getSecond().x
					+ "a" + segPair.getSecond().y;
		}
		return result;
	}

	/**
	 * @return Количество сегментов
	 */
	public final int size() {
		return this.segments.size();
	}

	/**
	 * @param index
	 *            Индекс
	 * @return Сегмент
	 */
	public final PositionPair segmentAt(int index) {
		return (PositionPair) this.segments.elementAt(index);
	}
}
