/*
 * Collects mission settings through chained setters and turns them into a PartakeMission. Setters
 * may be called in any order, and a repeated call overwrites the earlier value, while each addLap
 * appends one LapBuilder. Launch window and tolerance must both be set before either build method
 * runs. buildSimple ignores laps, and buildForDetection also needs at least one lap, which it
 * converts into the lap classes of PartakeMissionImpl.
 */
package es.galmevik.partake;

import es.galmevik.geom.Airblock;
import es.galmevik.geom.Trajectory;
import es.galmevik.util.collection.C;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class PartakeMissionBuilder {
    
    /**
     * Boxed so that null means not yet set; both build methods throw until setLaunchWindow and
     * setTolerance have run.
     */
    private Integer launchWindowLowerBound;
    private Integer launchWindowUpperBound;
    private Integer toleranceLowerBound;
    private Integer toleranceUpperBound;
    /**
     * addLap appends in call order, and buildForDetection maps this list into the mission's laps.
     */
    private final List<LapBuilder> laps = new ArrayList<>();
    private Object userObject;
    private Long constantMitigatedDelay;
    /**
     * Stays false unless setCancellable is called.
     */
    private boolean isCancellable = false;
    
    public PartakeMissionBuilder setUserObject(Object userObject) {
        this.userObject = userObject;
        return this;
    }
    
    /**
     * Both bounds are checked for negatives before either is stored, so a failing call leaves any
     * earlier window in place. Lower and upper bounds are not compared with each other here.
     */
    public PartakeMissionBuilder setLaunchWindow(int launchWindowLowerBound, int launchWindowUpperBound) {
        if (launchWindowLowerBound < 0)
            throw new IllegalArgumentException("Launch window must be positive or zero");
        if (launchWindowUpperBound < 0)
            throw new IllegalArgumentException("Launch window must be positive or zero");
        this.launchWindowLowerBound = launchWindowLowerBound;
        this.launchWindowUpperBound = launchWindowUpperBound;
        return this;
    }
    
    /**
     * Applies the same non-negative rule and store-only-on-success order as setLaunchWindow.
     */
    public PartakeMissionBuilder setTolerance(int toleranceLowerBound, int toleranceUpperBound) {
        if (toleranceLowerBound < 0)
            throw new IllegalArgumentException("Tolerance must be positive or zero");
        if (toleranceUpperBound < 0)
            throw new IllegalArgumentException("Tolerance must be positive or zero");
        this.toleranceLowerBound = toleranceLowerBound;
        this.toleranceUpperBound = toleranceUpperBound;
        return this;
    }
    
    /**
     * Null is accepted and passed through unchanged to the built mission.
     */
    public PartakeMissionBuilder setConstantMitigatedDelay(Long constantMitigatedDelay) {
        this.constantMitigatedDelay = constantMitigatedDelay;
        return this;
    }
    
    public PartakeMissionBuilder setCancellable(boolean cancellable) {
        this.isCancellable = cancellable;
        return this;
    }

    /**
     * Begin and end are left null because the built trajectory lap reads them from the trajectory.
     * The lap is active only when both separations are non-null.
     */
    public PartakeMissionBuilder addLap(Trajectory trajectory, Double minimumHorizontalSeparation, Double minimumVerticalSeparation) {
        Objects.requireNonNull(trajectory);
        LapBuilder lap = new LapBuilder(trajectory, null, null, null, minimumHorizontalSeparation, minimumVerticalSeparation);
        laps.add(lap);
        return this;
    }

    /**
     * With no separations the lap is inactive, and both minima become 0 once built.
     */
    public PartakeMissionBuilder addLap(Trajectory trajectory) {
        Objects.requireNonNull(trajectory);
        LapBuilder lap = new LapBuilder(trajectory, null, null, null, null, null);
        laps.add(lap);
        return this;
    }

    /**
     * LapBuilder throws unless end > begin, so begin 10 with end 10 fails here.
     */
    public PartakeMissionBuilder addLap(Airblock airblock, long begin, long end, Double minimumHorizontalSeparation, Double minimumVerticalSeparation) {
        Objects.requireNonNull(airblock);
        LapBuilder lap = new LapBuilder(null, airblock, begin, end, minimumHorizontalSeparation, minimumVerticalSeparation);
        laps.add(lap);
        return this;
    }

    public PartakeMissionBuilder addLap(Airblock airblock, long begin, long end) {
        Objects.requireNonNull(airblock);
        LapBuilder lap = new LapBuilder(null, airblock, begin, end, null, null);
        laps.add(lap);
        return this;
    }

    /**
     * Staging record for one lap until buildForDetection converts it. As an inner class, each
     * instance keeps a reference to its builder.
     */
    private class LapBuilder {

        Trajectory trajectory;
        Airblock airblock;
        Long begin, end;
        boolean isActive;
        Double minimumHorizontalSeparation;
        Double minimumVerticalSeparation;

        public LapBuilder(Trajectory trajectory, Airblock airblock, Long begin, Long end, Double minimumHorizontalSeparation, Double minimumVerticalSeparation) {
            // Runs only when both bounds are given, which is only the airblock case; trajectory
            // laps pass nulls and skip it.
            if (begin != null && end != null && end <= begin) {
                throw new IllegalArgumentException("Begin must be lesser than end");
            }
            this.trajectory = trajectory;
            this.airblock = airblock;
            this.begin = begin;
            this.end = end;
            // Separations are checked and stored only when both are present. With (5.0, null),
            // nothing is checked, isActive is false and both minima stay null. A value of 0 passes
            // the check.
            if (minimumHorizontalSeparation != null && minimumVerticalSeparation != null) {
                if (minimumHorizontalSeparation < 0) {
                    throw new IllegalArgumentException("Minimum horizontal separation must be positive");
                }
                if (minimumVerticalSeparation < 0) {
                    throw new IllegalArgumentException("Minimum vertical separation must be positive");
                }
                isActive = true;
                this.minimumHorizontalSeparation = minimumHorizontalSeparation;
                this.minimumVerticalSeparation = minimumVerticalSeparation;
            } else {
                isActive = false;
            }
        }
    }

    /**
     * Throws NullPointerException if the launch window or tolerance was never set; any added laps
     * are not used.
     */
    public PartakeMission buildSimple() {
        if (launchWindowLowerBound == null) throw new NullPointerException("Launch window must be set");
        if (launchWindowUpperBound == null) throw new NullPointerException("Launch window must be set");
        if (toleranceLowerBound == null) throw new NullPointerException("Tolerance must be set");
        if (toleranceUpperBound == null) throw new NullPointerException("Tolerance must be set");
        return new PartakeMissionImpl(userObject, launchWindowLowerBound, launchWindowUpperBound, toleranceLowerBound, toleranceUpperBound, constantMitigatedDelay, isCancellable);
    }

    /**
     * Throws NullPointerException when no lap was added. Each LapBuilder goes through
     * C.mapArrayList into a lap object, and the resulting list is wrapped read-only; the mission
     * constructor then links each lap back to the mission.
     */
    public PartakeMission.PartakeMissionDetection buildForDetection() {
        if (launchWindowLowerBound == null) throw new NullPointerException("Launch window must be set");
        if (launchWindowUpperBound == null) throw new NullPointerException("Launch window must be set");
        if (toleranceLowerBound == null) throw new NullPointerException("Tolerance must be set");
        if (toleranceUpperBound == null) throw new NullPointerException("Tolerance must be set");
        if (laps.isEmpty()) throw new NullPointerException("At least a lap must be set");
        return new PartakeMissionImpl.PartakeMissionImpl_Detection(userObject, launchWindowLowerBound, launchWindowUpperBound, toleranceLowerBound, toleranceUpperBound,
                Collections.unmodifiableList(C.<LapBuilder, PartakeMission.Lap> mapArrayList(laps, l -> {
                    // A lap holds either a trajectory or an airblock, never both, because each
                    // addLap overload passes null for the other; airblock laps always carry begin
                    // and end.
                    if (l.trajectory != null) {
                        // Active laps pass their stored minima, and inactive laps use the
                        // constructor that sets both minima to 0.
                        if (l.isActive) {
                            return new PartakeMissionImpl.LapImpl_Trajectory(l.trajectory, l.minimumHorizontalSeparation, l.minimumVerticalSeparation);
                        } else {
                            return new PartakeMissionImpl.LapImpl_Trajectory(l.trajectory);
                        }
                    } else {
                        if (l.isActive) {
                            return new PartakeMissionImpl.LapImpl_Airblock(l.airblock, l.begin, l.end, l.minimumHorizontalSeparation, l.minimumVerticalSeparation);
                        } else {
                            return new PartakeMissionImpl.LapImpl_Airblock(l.airblock, l.begin, l.end);
                        }
                    }
                })), constantMitigatedDelay, isCancellable);
    }

    @Override
    public String toString() {
        // Falls back to Object's default text when no user object is set.
        return userObject != null ? userObject.toString() : super.toString();
    }
}
