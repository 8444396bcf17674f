package es.galmevik.partake.example;

import es.galmevik.geom.Airblock;
import es.galmevik.geom.Coordinate;
import es.galmevik.geom.LinearRing;
import es.galmevik.geom.Trajectory;
import es.galmevik.geom.World_Spherical;
import es.galmevik.partake.PartakeConflict;
import es.galmevik.partake.PartakeDetection;
import es.galmevik.partake.PartakeDetectionBuilder;
import es.galmevik.partake.PartakeMission;
import es.galmevik.partake.PartakeMissionBuilder;

import java.util.List;

/**
 * Four missions over one area: two flights that cross at the same place and time, an airblock
 * that one of them flies through, and a flight far from all the others.
 */
public class Example {

    public static void main(String[] args) {
        // Distances in the run come out in the unit of this radius, metres here, and the 5000 and
        // 300 passed to each lap are read in the same unit.
        World_Spherical world = new World_Spherical(6371000);

        PartakeDetectionBuilder builder = new PartakeDetectionBuilder(world);
        builder.configureDefaultStack();
        // Eastbound at 1000 m: over (0, 40) at 100 s, through the airblock from about 280 s.
        builder.addMission(flight("EAST", point(-0.1, 40, 1000, 0), point(0.3, 40, 1000, 400)));
        // Northbound at 1000 m: over (0, 40) at 100 s.
        builder.addMission(flight("NORTH", point(0, 39.9, 1000, 0), point(0, 40.1, 1000, 200)));
        // Far to the north-east.
        builder.addMission(flight("FAR", point(5, 45, 1000, 0), point(5.2, 45, 1000, 200)));
        // A block from the ground to 2000 m, held from 0 s to 500 s.
        LinearRing ring = LinearRing.create(List.of(point(0.18, 39.98, 0, 0), point(0.22, 39.98, 0, 0),
                point(0.22, 40.02, 0, 0), point(0.18, 40.02, 0, 0)));
        // A zero launch window and zero tolerance keep the block from widening the time gap in
        // Filter_Clearance; its single lap spans 0 s to 500 s.
        builder.addMission(new PartakeMissionBuilder().setUserObject("BLOCK").setLaunchWindow(0, 0).setTolerance(0, 0)
                .addLap(Airblock.create(ring, 0, 2000), 0, 500, 5000.0, 300.0).buildForDetection());

        PartakeDetection detection = builder.build();
        detection.run();
        for (PartakeConflict conflict : detection.getGroupedConflicts()) {
            System.out.println(conflict.mission1 + " - " + conflict.mission2 + ": time intervals " + conflict.timeIntervals
                    + ", forbidden intervals " + conflict.forbiddenIntervals + ", worst clearance " + conflict.worstClearence);
        }
    }

    /**
     * Every flight gets a launch window of 0 to 60, tolerance 10 on each side, and one straight
     * lap between its two points.
     */
    private static PartakeMission.PartakeMissionDetection flight(String name, Coordinate from, Coordinate to) {
        return new PartakeMissionBuilder().setUserObject(name).setLaunchWindow(0, 60).setTolerance(10, 10)
                .addLap(Trajectory.create(List.of(from, to)), 5000.0, 300.0).buildForDetection();
    }

    /**
     * Degrees become radians, with x the longitude, y the latitude, z the altitude and the measure
     * the time, e.g. 40° becomes about 0.698.
     */
    private static Coordinate point(double lonDegrees, double latDegrees, double altitude, double time) {
        return Coordinate.create3DM(Math.toRadians(lonDegrees), Math.toRadians(latDegrees), altitude, time);
    }
}
