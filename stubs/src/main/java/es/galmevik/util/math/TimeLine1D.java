/* Replacement of the maker's es.galmevik.util library, written for this project from its callers. */
package es.galmevik.util.math;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** A union of half-open ranges [start, end); overlapping or touching ranges merge. */
public class TimeLine1D implements Iterable<TimeLine1D.Interval> {

	public static class Interval {
		private final long start;
		private final long end;

		Interval(long start, long end) {
			this.start = start;
			this.end = end;
		}

		public long getStart() {
			return start;
		}

		public long getEnd() {
			return end;
		}
	}

	/** Start to end of each merged range. */
	private final TreeMap<Long, Long> ranges = new TreeMap<>();

	public static TimeLine1D create() {
		return new TimeLine1D();
	}

	/** Adds [start, end); an empty or inverted range adds nothing. */
	public void addOpen(long start, long end) {
		if (start >= end) return;
		Map.Entry<Long, Long> before = ranges.floorEntry(start);
		if (before != null && before.getValue() >= start) {
			start = before.getKey();
			end = Math.max(end, before.getValue());
		}
		Map.Entry<Long, Long> next;
		while ((next = ranges.ceilingEntry(start)) != null && next.getKey() <= end) {
			end = Math.max(end, next.getValue());
			ranges.remove(next.getKey());
		}
		ranges.put(start, end);
	}

	/** The merged ranges in ascending order. */
	@Override
	public Iterator<Interval> iterator() {
		List<Interval> intervals = new ArrayList<>();
		ranges.forEach((start, end) -> intervals.add(new Interval(start, end)));
		return intervals.iterator();
	}
}
