/* Replacement of the maker's es.galmevik.util library, written for this project from its callers. */
package es.galmevik.util.math;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/** Objects each present over a half-open range [start, end). */
public class TimeLine2D<T> {

	/** A piece of the line and the objects present all over it. */
	public static class Interval2D<T> {
		public long start;
		public long end;
		public Collection<T> objects;

		Interval2D(long start, long end, Collection<T> objects) {
			this.start = start;
			this.end = end;
			this.objects = objects;
		}

		public long getStart() {
			return start;
		}

		public long getEnd() {
			return end;
		}

		public Collection<T> getObjects() {
			return objects;
		}
	}

	private final List<T> objects = new ArrayList<>();
	private final List<long[]> ranges = new ArrayList<>();

	public void addOpen(T obj, long start, long end) {
		objects.add(obj);
		ranges.add(new long[] {start, end});
	}

	public Iterator<Interval2D<T>> getOpenIntervals() {
		return getOpenIntervals(true);
	}

	/**
	 * The pieces of the line in ascending order, each a maximal range over which the same objects
	 * are present; with onlyOccupied, pieces with no object are left out.
	 */
	public Iterator<Interval2D<T>> getOpenIntervals(boolean onlyOccupied) {
		TreeSet<Long> bounds = new TreeSet<>();
		for (long[] range : ranges) {
			if (range[0] < range[1]) {
				bounds.add(range[0]);
				bounds.add(range[1]);
			}
		}
		List<Interval2D<T>> pieces = new ArrayList<>();
		Long from = null;
		for (long to : bounds) {
			if (from != null) {
				List<T> present = new ArrayList<>();
				for (int i = 0; i < ranges.size(); i++) {
					if (ranges.get(i)[0] <= from && ranges.get(i)[1] >= to) present.add(objects.get(i));
				}
				Interval2D<T> last = pieces.isEmpty() ? null : pieces.get(pieces.size() - 1);
				if (last != null && last.end == from && last.objects.equals(present)) last.end = to;
				else if (!onlyOccupied || !present.isEmpty()) pieces.add(new Interval2D<>(from, to, present));
			}
			from = to;
		}
		return pieces.iterator();
	}

	/** Every object added, in the given array if it is large enough. */
	public T[] getOpenObjectsArrayUnsafe(T[] array) {
		return objects.toArray(array);
	}
}
