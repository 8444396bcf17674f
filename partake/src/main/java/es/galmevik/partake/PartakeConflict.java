/*
 * Immutable record that pairs two missions with two lists of Interval values, an int clearance
 * value and an optional user object. The user object, when present, also replaces the default text
 * form.
 */
package es.galmevik.partake;

import java.util.Collections;
import java.util.List;

public class PartakeConflict {
    
    /**
     * Immutable begin/end pair, used for both interval lists. The constructor throws when begin >=
     * end, so Interval(5, 5) and Interval(7, 3) are both rejected and no such instance is ever
     * returned.
     */
    public static class Interval {

        private final long begin;
        private final long end;

        public Interval(long begin, long end) {
            this.begin = begin;
            this.end = end;
            if (begin >= end) {
                throw new IllegalArgumentException("Invalid interval");
            }
        }

        public long getBegin() {
            return begin;
        }

        public long getEnd() {
            return end;
        }

        @Override
        public String toString() {
            return "Begin: " + this.getBegin() + " - End: " + this.getEnd();
        }
    }

    public final PartakeMission mission1;
    public final PartakeMission mission2;
    public final List<Interval> forbiddenIntervals;
    public final List<Interval> timeIntervals;
    public final int worstClearence;
    public final Object userObject;

    /**
     * Leaves the user object null, so toString falls back to the missions and time intervals.
     */
    public PartakeConflict(PartakeMission mission1, PartakeMission mission2, List<Interval> forbiddenIntervals, int worstClearence, List<Interval> timeIntervals) {
        this(mission1, mission2, forbiddenIntervals, worstClearence, timeIntervals, null);
    }

    public PartakeConflict(PartakeMission mission1, PartakeMission mission2, List<Interval> forbiddenIntervals, int worstClearence, List<Interval> timeIntervals, Object userObject) {
        this.mission1 = mission1;
        this.mission2 = mission2;
        // A null list becomes an empty list; any other list is wrapped as a read-only view, so
        // later changes to the caller's list still show through here.
        this.forbiddenIntervals = forbiddenIntervals == null ? Collections.emptyList() : Collections.unmodifiableList(forbiddenIntervals);
        this.timeIntervals = timeIntervals == null ? Collections.emptyList() : Collections.unmodifiableList(timeIntervals);
        this.worstClearence = worstClearence;
        this.userObject = userObject;
    }

    public Object getUserObject() {
        return userObject;
    }

    @Override
    public String toString() {
        // Prefers the user object's text; otherwise prints both missions followed by the time
        // intervals list.
        return this.userObject != null ? this.userObject.toString() : (mission1 + " - " + mission2 + ": " + timeIntervals);
    }
}
