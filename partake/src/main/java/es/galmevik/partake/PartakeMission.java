/*
 * Describes a mission by its launch window, tolerance bounds, optional constant delay,
 * cancellability and user object. The detection variant adds a list of laps, each an airblock with
 * its own time span or a trajectory, carrying separation minima and an active flag, with a link
 * back to its mission.
 */
package es.galmevik.partake;

import es.galmevik.geom.Airblock;
import es.galmevik.geom.Trajectory;

import java.util.List;

public interface PartakeMission {

    public interface Lap {
        PartakeMissionDetection getMission();
        
        boolean isActive();
        
        double getMinimumHorizontalSeparation();
        double getMinimumVerticalSeparation();
        
        long getBegin();
        long getEnd();
    }
    
    public interface LapAirblock extends Lap {
        Airblock getAirblock();
    }
    
    public interface LapTrajectory extends Lap {
        Trajectory getTrajectory();
    }

    public interface PartakeMissionDetection extends PartakeMission {
        List<Lap> getLaps();

        /**
         * Smallest begin over all laps, or null when the list is empty; laps beginning at 100 and
         * 40 give 40.
         */
        public default Long computeBegin() {
            Long b = null;
            for (Lap l : getLaps()) {
                long a = l.getBegin();
                if (b == null || a < b) {
                    b = a;
                }
            }
            return b;
        }

        /**
         * Largest end over all laps, or null when there are no laps.
         */
        public default Long computeEnd() {
            Long b = null;
            for (Lap l : getLaps()) {
                long a = l.getEnd();
                if (b == null || a > b) {
                    b = a;
                }
            }
            return b;
        }
    }

    /**
     * Gives 1 unless an implementation overrides it.
     */
    default public int getPriority() {
        return 1;
    }

    int getLaunchWindowLowerBound();

    int getLaunchWindowUpperBound();

    int getToleranceLowerBound();

    int getToleranceUpperBound();

    Object getUserObject();

    Long getConstantMitigatedDelay();

    boolean isCancellable();
}
