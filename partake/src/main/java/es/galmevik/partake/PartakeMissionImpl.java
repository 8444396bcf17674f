/*
 * PartakeMission implementation holding the values the builder has already validated; fields are
 * private and have no setters. PartakeMissionImpl_Detection adds a lap list, and its constructor
 * sets each lap's mission field to itself, so a lap's getMission returns null until that happens.
 * LapImpl_Airblock stores explicit begin and end times, while LapImpl_Trajectory reads them from
 * its trajectory on every call. Each lap class has an active constructor that rejects negative
 * minima and an inactive one that fixes both minima at 0.
 */
package es.galmevik.partake;

import es.galmevik.geom.Airblock;
import es.galmevik.geom.Trajectory;

import java.util.List;

class PartakeMissionImpl implements PartakeMission {
    /**
     * Only the constructor assigns these fields; the getters below return them unchanged.
     */
    private Object userObject;
    private int launchWindowLowerBound;
    private int launchWindowUpperBound;
    private int toleranceLowerBound;
    private int toleranceUpperBound;
    private Long constantMitigatedDelay;
    private boolean isCancellable;    

    /**
     * Takes the arguments as given, with no range checks; validation happens in
     * PartakeMissionBuilder.
     */
    public PartakeMissionImpl(Object userObject, int launchWindowLowerBound, int launchWindowUpperBound, int toleranceLowerBound, int toleranceUpperBound, Long constantMitigatedDelay, boolean isCancellable) {
        this.userObject = userObject;
        this.launchWindowLowerBound = launchWindowLowerBound;
        this.launchWindowUpperBound = launchWindowUpperBound;
        this.toleranceLowerBound = toleranceLowerBound;
        this.toleranceUpperBound = toleranceUpperBound;
        this.constantMitigatedDelay = constantMitigatedDelay;
        this.isCancellable = isCancellable;
    }

    /**
     * Mission that also exposes its laps, with a back-link from each lap to this instance.
     */
    static class PartakeMissionImpl_Detection extends PartakeMissionImpl implements PartakeMissionDetection {
        private List<Lap> laps;

        @Override
        public List<Lap> getLaps() {
            // Returns the list passed in, which the builder has already made read-only.
            return laps;
        }
        
        public PartakeMissionImpl_Detection(Object userObject, int launchWindowLowerBound, int launchWindowUpperBound, int toleranceLowerBound, int toleranceUpperBound, List<Lap> laps, Long constantMitigatedDelay, boolean isCancellable) {
            super(userObject, launchWindowLowerBound, launchWindowUpperBound, toleranceLowerBound, toleranceUpperBound, constantMitigatedDelay, isCancellable);
            this.laps = laps;
            // Only the two lap classes in this file are accepted. Any other Lap implementation
            // throws, but only after the superclass fields and laps have been set and earlier laps
            // already linked.
            for (Lap lap : laps) {
                if (lap instanceof LapImpl_Airblock) {
                    ((LapImpl_Airblock) lap).mission = this;
                } else if (lap instanceof LapImpl_Trajectory) {
                    ((LapImpl_Trajectory) lap).mission = this;
                } else {
                    throw new IllegalArgumentException("Lap not supported");
                }
            }
        }
        
    }
    
    /**
     * Lap over an airblock with a fixed time span.
     */
    static class LapImpl_Airblock implements LapAirblock {

        /**
         * Package-private, so the detection constructor can assign it; null until then.
         */
        PartakeMission.PartakeMissionDetection mission;
        Airblock airblock;
        boolean isActive;
        double minimumHorizontalSeparation;
        double minimumVerticalSeparation;

        private final long start;
        private final long end;

        public LapImpl_Airblock(Airblock airblock, long begin, long end, double minimumHorizontalSeparation, double minimumVerticalSeparation) {
            if (minimumHorizontalSeparation < 0) {
                throw new IllegalArgumentException();
            }
            if (minimumVerticalSeparation < 0) {
                throw new IllegalArgumentException();
            }
            // Equal begin and end pass this check, and only a reversed span throws.
            if (end < begin) {
                throw new IllegalArgumentException();
            }
            this.airblock = airblock;
            this.start = begin;
            this.end = end;
            this.isActive = true;
            this.minimumHorizontalSeparation = minimumHorizontalSeparation;
            this.minimumVerticalSeparation = minimumVerticalSeparation;
        }

        /**
         * Inactive lap: both minima are set to 0, and no separation check is needed.
         */
        public LapImpl_Airblock(Airblock airblock, long begin, long end) {
            if (end < begin) {
                throw new IllegalArgumentException();
            }
            this.airblock = airblock;
            this.start = begin;
            this.end = end;
            this.isActive = false;
            this.minimumHorizontalSeparation = 0;
            this.minimumVerticalSeparation = 0;
        }

        @Override
        public PartakeMission.PartakeMissionDetection getMission() {
            return mission;
        }

        @Override
        public long getBegin() {
            return start;
        }

        @Override
        public long getEnd() {
            return end;
        }

        @Override
        public boolean isActive() {
            return this.isActive;
        }

        @Override
        public double getMinimumHorizontalSeparation() {
            return this.minimumHorizontalSeparation;
        }

        @Override
        public double getMinimumVerticalSeparation() {
            return this.minimumVerticalSeparation;
        }

        @Override
        public Airblock getAirblock() {
            return this.airblock;
        }
    }

    /**
     * Lap whose time span comes from its trajectory instead of stored fields.
     */
    static class LapImpl_Trajectory implements LapTrajectory {

        PartakeMission.PartakeMissionDetection mission;
        Trajectory trajectory;
        boolean isActive;
        double minimumHorizontalSeparation;
        double minimumVerticalSeparation;

        public LapImpl_Trajectory(Trajectory trajectory, double minimumHorizontalSeparation, double minimumVerticalSeparation) {
            if (minimumHorizontalSeparation < 0) {
                throw new IllegalArgumentException();
            }
            if (minimumVerticalSeparation < 0) {
                throw new IllegalArgumentException();
            }
            this.trajectory = trajectory;
            this.isActive = true;
            this.minimumHorizontalSeparation = minimumHorizontalSeparation;
            this.minimumVerticalSeparation = minimumVerticalSeparation;
        }

        public LapImpl_Trajectory(Trajectory trajectory) {
            this.trajectory = trajectory;
            this.isActive = false;
            this.minimumHorizontalSeparation = 0;
            this.minimumVerticalSeparation = 0;
        }

        @Override
        public long getBegin() {
            // Computed on every call from the M value of the trajectory's start, cast to long,
            // which drops any fraction, e.g. 120.9 becomes 120. No begin-before-end check applies
            // to trajectory laps.
            return (long) this.trajectory.getStart().getM();
        }

        @Override
        public long getEnd() {
            // Same derivation as getBegin, from the M value of the trajectory's end.
            return (long) this.trajectory.getEnd().getM();
        }

        @Override
        public PartakeMission.PartakeMissionDetection getMission() {
            return mission;
        }

        @Override
        public boolean isActive() {
            return this.isActive;
        }

        @Override
        public double getMinimumHorizontalSeparation() {
            return this.minimumHorizontalSeparation;
        }

        @Override
        public double getMinimumVerticalSeparation() {
            return this.minimumVerticalSeparation;
        }

        @Override
        public Trajectory getTrajectory() {
            return this.trajectory;
        }
    }

    @Override
    public int getLaunchWindowLowerBound() {
        return launchWindowLowerBound;
    }

    @Override
    public int getLaunchWindowUpperBound() {
        return launchWindowUpperBound;
    }

    @Override
    public int getToleranceLowerBound() {
        return toleranceLowerBound;
    }

    @Override
    public int getToleranceUpperBound() {
        return toleranceUpperBound;
    }

    @Override
    public Object getUserObject() {
        return userObject;
    }
    
    @Override
    public Long getConstantMitigatedDelay() {
        return constantMitigatedDelay;
    }
    
    @Override
    public boolean isCancellable() {
        return this.isCancellable;
    }

    @Override
    public String toString() {
        // Falls back to Object's default text when no user object is set.
        return userObject != null ? userObject.toString() : super.toString();
    }
}
