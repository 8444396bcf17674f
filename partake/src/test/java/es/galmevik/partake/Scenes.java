package es.galmevik.partake;

import es.galmevik.geom.Airblock;
import es.galmevik.geom.Coordinate;
import es.galmevik.geom.LinearRing;
import es.galmevik.geom.Trajectory;
import es.galmevik.geom.World_Spherical;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/** Missions for the detection tests; positions in degrees, separations 5000 m and 300 m. */
final class Scenes {

	/**
	 * WORLD gives distances in the unit of this radius, metres, the unit of the separations.
	 */
	static final World_Spherical WORLD = new World_Spherical(6371000);

	private Scenes() {
	}

	/**
	 * Longitude first, in degrees, turned into the radians that Coordinate holds: 40° gives about
	 * 0.698.
	 */
	static Coordinate point(double lonDegrees, double latDegrees, double altitude, double time) {
		return Coordinate.create3DM(Math.toRadians(lonDegrees), Math.toRadians(latDegrees), altitude, time);
	}

	static PartakeMissionBuilder mission(String name) {
		// A launch window and a tolerance of 0 fix each mission in time; both must be set or the
		// build throws.
		return new PartakeMissionBuilder().setUserObject(name).setLaunchWindow(0, 0).setTolerance(0, 0);
	}

	static Trajectory trajectory(Coordinate... points) {
		return Trajectory.create(List.of(points));
	}

	/** An active flight. */
	static PartakeMission.PartakeMissionDetection flight(String name, Coordinate... points) {
		// 5000 m is the horizontal separation and 300 m the vertical one.
		return mission(name).addLap(trajectory(points), 5000.0, 300.0).buildForDetection();
	}

	/**
	 * Corner heights and times are 0; only bottom and top give the block its height. The ring is
	 * closed by LinearRing.
	 */
	static Airblock block(double lonMin, double latMin, double lonMax, double latMax, double bottom, double top) {
		return Airblock.create(LinearRing.create(List.of(point(lonMin, latMin, 0, 0), point(lonMax, latMin, 0, 0),
				point(lonMax, latMax, 0, 0), point(lonMin, latMax, 0, 0))), bottom, top);
	}

	/** Runs the detector that the function builds from a builder with the default stack and the missions. */
	static List<PartakeConflict> detect(Function<PartakeDetectionBuilder, PartakeDetection> build,
			PartakeMission.PartakeMissionDetection... missions) {
		PartakeDetectionBuilder builder = new PartakeDetectionBuilder(WORLD).configureDefaultStack();
		builder.addMissions(List.of(missions));
		PartakeDetection detection = build.apply(builder);
		detection.run();
		return detection.getGroupedConflicts();
	}

	/** The pairs of mission names in conflict, each pair as a set. */
	static Set<Set<Object>> pairs(List<PartakeConflict> conflicts) {
		Set<Set<Object>> pairs = new HashSet<>();
		for (PartakeConflict conflict : conflicts)
			pairs.add(Set.of(conflict.mission1.getUserObject(), conflict.mission2.getUserObject()));
		return pairs;
	}

	static Set<Set<Object>> pairs(String... names) {
		Set<Set<Object>> pairs = new HashSet<>();
		// Names go in pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < names.length; i += 2) pairs.add(Set.of(names[i], names[i + 1]));
		return pairs;
	}

	/**
	 * Flights and blocks over one area: EAST crosses NORTH at (0, 40) at 100 s and flies through
	 * BLOCK_A from about 280 s; BLOCK_B and BLOCK_C overlap; HIGH crosses EAST 4000 m above it,
	 * LATE crosses its track after it has landed, and FAR is far from all.
	 */
	static PartakeMission.PartakeMissionDetection[] scene() {
		List<PartakeMission.PartakeMissionDetection> missions = new ArrayList<>();
		// EAST covers 0.4° of longitude in 400 s, so it is near 0° at 100 s and reaches BLOCK_A's
		// edge at 0.18° near 280 s.
		missions.add(flight("EAST", point(-0.1, 40, 1000, 0), point(0.3, 40, 1000, 400)));
		// NORTH covers 0.2° of latitude in 200 s and reaches 40° at 100 s, where EAST is.
		missions.add(flight("NORTH", point(0, 39.9, 1000, 0), point(0, 40.1, 1000, 200)));
		// HIGH is over EAST's track near 200 s, as EAST passes, but its 4000 m height gap is far
		// beyond 300 m.
		missions.add(flight("HIGH", point(0.1, 39.9, 5000, 100), point(0.1, 40.1, 5000, 300)));
		// LATE starts at 1000 s, after EAST's last point at 400 s.
		missions.add(flight("LATE", point(-0.07, 39.9, 1000, 1000), point(-0.07, 40.1, 1000, 1200)));
		missions.add(flight("FAR", point(5, 45, 1000, 0), point(5.2, 45, 1000, 200)));
		// Block laps last from 0 to 500 s and carry both separations, so they are active.
		missions.add(mission("BLOCK_A").addLap(block(0.18, 39.98, 0.22, 40.02, 0, 2000), 0, 500, 5000.0, 300.0).buildForDetection());
		missions.add(mission("BLOCK_B").addLap(block(0.18, 40.5, 0.22, 40.54, 0, 2000), 0, 500, 5000.0, 300.0).buildForDetection());
		// BLOCK_B and BLOCK_C share longitudes 0.2° to 0.22° and latitudes 40.52° to 40.54°.
		missions.add(mission("BLOCK_C").addLap(block(0.2, 40.52, 0.24, 40.56, 0, 2000), 0, 500, 5000.0, 300.0).buildForDetection());
		return missions.toArray(new PartakeMission.PartakeMissionDetection[0]);
	}

	/**
	 * HIGH, LATE and FAR are in no pair.
	 */
	static final Set<Set<Object>> SCENE_PAIRS = pairs("EAST", "NORTH", "EAST", "BLOCK_A", "BLOCK_B", "BLOCK_C");
}
