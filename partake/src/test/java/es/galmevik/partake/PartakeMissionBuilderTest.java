/*
 * Checks PartakeMissionBuilder: a complete mission keeps its user object, settings and laps in
 * order, with each lap linked back to it, and the builder rejects missing or out-of-range values.
 * complete() sets the launch window and tolerance that both build methods require.
 */
package es.galmevik.partake;

import es.galmevik.geom.Airblock;
import es.galmevik.geom.Coordinate;
import es.galmevik.geom.LinearRing;
import es.galmevik.geom.Trajectory;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PartakeMissionBuilderTest {

    /**
     * A lap from m 5 to m 9, one step of 0.001 radians east at 1000 m.
     */
    private static final Trajectory TRAJECTORY = Trajectory.create(List.of(
            Coordinate.create3DM(0, 0, 1000, 5), Coordinate.create3DM(0.001, 0, 1000, 9)));
    private static final Airblock AIRBLOCK = Airblock.create(LinearRing.create(List.of(
            Coordinate.create2D(0, 0), Coordinate.create2D(0.001, 0), Coordinate.create2D(0.001, 0.001))), 0, 1000);

    private static PartakeMissionBuilder complete() {
        return new PartakeMissionBuilder().setLaunchWindow(0, 10).setTolerance(1, 2);
    }

    @Test
    void describesAMissionForDetection() {
        PartakeMission.PartakeMissionDetection mission = complete().setUserObject("M").setConstantMitigatedDelay(7L)
                .setCancellable(true).addLap(TRAJECTORY, 5000.0, 300.0).addLap(AIRBLOCK, 3, 7).buildForDetection();

        // toString gives the user object.
        assertEquals("M", mission.toString());
        assertEquals(7L, mission.getConstantMitigatedDelay());
        assertTrue(mission.isCancellable());
        assertEquals(2, mission.getLaps().size());
        PartakeMission.Lap trajectoryLap = mission.getLaps().get(0);
        PartakeMission.Lap airblockLap = mission.getLaps().get(1);
        assertSame(mission, trajectoryLap.getMission());
        assertSame(mission, airblockLap.getMission());
        // A lap given both separations is active; the airblock lap, added without them, is
        // inactive with a horizontal separation of 0.0.
        assertTrue(trajectoryLap.isActive());
        assertEquals(5000.0, trajectoryLap.getMinimumHorizontalSeparation());
        assertFalse(airblockLap.isActive());
        assertEquals(0.0, airblockLap.getMinimumHorizontalSeparation());
        // laps [5,9] and [3,7]
        assertEquals(3L, mission.computeBegin());
        // The mission spans from the earliest lap begin, 3 from the airblock lap, to the latest
        // lap end, 9 at the trajectory's last point.
        assertEquals(9L, mission.computeEnd());

        // buildSimple needs no laps, only the launch window and tolerance.
        PartakeMission simple = complete().buildSimple();
        assertEquals(10, simple.getLaunchWindowUpperBound());
        assertEquals(2, simple.getToleranceUpperBound());
    }

    @Test
    void rejectsMissingAndInvalidValues() {
        // Building without a launch window, without a tolerance or without laps throws
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> new PartakeMissionBuilder().setTolerance(0, 0).addLap(TRAJECTORY).buildForDetection());
        assertThrows(NullPointerException.class, () -> new PartakeMissionBuilder().setLaunchWindow(0, 0).buildSimple());
        assertThrows(NullPointerException.class, () -> complete().buildForDetection());
        // Negative bounds and separations are rejected as soon as they are set, before any build.
        assertThrows(IllegalArgumentException.class, () -> complete().setLaunchWindow(-1, 0));
        assertThrows(IllegalArgumentException.class, () -> complete().setTolerance(0, -1));
        assertThrows(IllegalArgumentException.class, () -> complete().addLap(TRAJECTORY, -1.0, 300.0));
        assertThrows(IllegalArgumentException.class, () -> complete().addLap(AIRBLOCK, 0, 10, 5000.0, -1.0));
        // An airblock hold must end after its begin; equal times are rejected.
        assertThrows(IllegalArgumentException.class, () -> complete().addLap(AIRBLOCK, 7, 7));
        // with either separation missing the lap is inactive and the other is not checked
        assertFalse(complete().addLap(TRAJECTORY, -1.0, null).buildForDetection().getLaps().get(0).isActive());
    }
}
