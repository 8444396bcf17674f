/*
 * Runs the shared scene through each detector variant the builder offers (build, parallel,
 * build_v1, buildDummy, time-sampled horizontal filter) and checks that each reports SCENE_PAIRS.
 * It then covers refinement of trajectory conflicts, grouping laps of different separations,
 * trajectory filters that limit which missions or laps are checked, and options of the
 * distance-planes horizontal filter.
 */
package es.galmevik.partake;

import org.junit.jupiter.api.Test;

import java.util.List;

import static es.galmevik.partake.Scenes.*;
import static org.junit.jupiter.api.Assertions.*;

class PartakeDetectionTest {

	@Test
	void detectsConflictsWithTheDefaultDetector() {
		assertEquals(SCENE_PAIRS, pairs(detect(PartakeDetectionBuilder::build, scene())));
	}

	@Test
	void detectsTheSameConflictsInParallel() {
		assertEquals(SCENE_PAIRS, pairs(detect(b -> b.addHint(PartakeDetection.Hint.PARALLELIZE).build(), scene())));

		// a failing cell task fails the run
		PartakeDetectionBuilder builder = new PartakeDetectionBuilder(WORLD).configureDefaultStack().addHint(PartakeDetection.Hint.PARALLELIZE);
		builder.addMissions(List.of(scene()));
		// A filter that throws inside the parallel run is only required to surface as some
		// RuntimeException, not the thrown type, and must leave the state ERROR.
		builder.setVerticalFilter((handle, cell1, cell2, lap1, lap2) -> {
			throw new IllegalArgumentException();
		});
		PartakeDetection failing = builder.build();
		assertThrows(RuntimeException.class, failing::run);
		assertEquals(PartakeDetection.State.ERROR, failing.getState());
	}

	@Test
	void detectsConflictsWithTheFirstVersion() {
		assertEquals(SCENE_PAIRS, pairs(detect(PartakeDetectionBuilder::build_v1, scene())));
	}

	@Test
	void detectsConflictsExhaustively() {
		assertEquals(SCENE_PAIRS, pairs(detect(PartakeDetectionBuilder::buildDummy, scene())));
	}

	@Test
	void detectsConflictsSampledInTime() {
		assertEquals(SCENE_PAIRS, pairs(detect(b -> {
			b.setHorizontalFilter(new Filter_Horizontal_RealConflictsSampled());
			return b.build();
		}, scene())));
	}

	@Test
	void refinesTrajectoryConflictsToTheStepsThatComeTooClose() {
		PartakeMission.PartakeMissionDetection[] scene = scene();
		// Scene elements 0 and 1 are EAST and NORTH; the coarse conflict is kept to compare its
		// interval with the refined one.
		PartakeConflict coarse = detect(PartakeDetectionBuilder::build, scene[0], scene[1]).get(0);
		PartakeConflict refined = detect(b -> b.addHint(PartakeDetection.Hint.TRAJECTORY_CONFLICT_REFINING).build(),
				scene[0], scene[1]).get(0);
		// 140 m/s apart from 100 s on: closer than 5000 m from about 65 s to 135 s
		assertEquals(1, refined.timeIntervals.size());
		PartakeConflict.Interval interval = refined.timeIntervals.get(0);
		assertTrue(interval.getBegin() >= 60 && interval.getBegin() < 100, interval.toString());
		assertTrue(interval.getEnd() > 100 && interval.getEnd() <= 140, interval.toString());
		// Refinement must narrow the coarse interval on at least one side.
		assertTrue(coarse.timeIntervals.get(0).getBegin() < interval.getBegin() || coarse.timeIntervals.get(0).getEnd() > interval.getEnd());
	}

	@Test
	void groupsLapsBySeparation() {
		PartakeMission.PartakeMissionDetection wide = mission("WIDE")
				.addLap(trajectory(point(-0.1, 40, 1000, 0), point(0.3, 40, 1000, 400)), 9000.0, 300.0).buildForDetection();
		// 6000 m north of WIDE
		PartakeMission.PartakeMissionDetection narrow = mission("NARROW")
				.addLap(trajectory(point(-0.1, 40.054, 1000, 0), point(0.3, 40.054, 1000, 400)), 2000.0, 300.0).buildForDetection();
		PartakeMission.PartakeMissionDetection east = mission("N_EAST")
				.addLap(trajectory(point(-0.1, 41, 1000, 0), point(0.3, 41, 1000, 400)), 2000.0, 300.0).buildForDetection();
		PartakeMission.PartakeMissionDetection north = mission("N_NORTH")
				.addLap(trajectory(point(0, 40.9, 1000, 0), point(0, 41.1, 1000, 200)), 2000.0, 300.0).buildForDetection();
		// WIDE and NARROW conflict at 6000 m apart, beyond NARROW's 2000 m but within WIDE's 9000
		// m; N_EAST and N_NORTH cross at (0, 41) at 100 s.
		assertEquals(pairs("WIDE", "NARROW", "N_EAST", "N_NORTH"), pairs(detect(b -> {
			b.setDistanceGrouping(1000);
			b.setMinimumDistance(1000);
			return b.build();
		}, wide, narrow, east, north)));
	}

	@Test
	void focusesOnSomeMissionsAndLaps() {
		// A, B and C all pass (0, 40) at 100 s, so each pair meets there.
		PartakeMission.PartakeMissionDetection a = flight("A", point(-0.1, 40, 1000, 0), point(0.1, 40, 1000, 200));
		PartakeMission.PartakeMissionDetection b = flight("B", point(0, 39.9, 1000, 0), point(0, 40.1, 1000, 200));
		PartakeMission.PartakeMissionDetection c = flight("C", point(-0.1, 39.9, 1000, 0), point(0.1, 40.1, 1000, 200));
		// A detect collection keeps only pairs that involve one of its missions: A-B and A-C, not
		// B-C.
		assertEquals(pairs("A", "B", "A", "C"), pairs(detect(builder -> {
			builder.setTrajectoryFilter(new Filter_Trajectory_Mission().setDetectCollection(List.of(a)));
			return builder.build();
		}, a, b, c)));
		// A regulated collection drops the pair whose missions are both in it, so A-B goes while
		// C's pairs stay.
		assertEquals(pairs("A", "C", "B", "C"), pairs(detect(builder -> {
			builder.setTrajectoryFilter(new Filter_Trajectory_Mission().setRegulatedCollection(List.of(a, b)));
			return builder.build();
		}, a, b, c)));
		// The lap filters give the same pairs when handed the laps of the same missions.
		assertEquals(pairs("A", "B", "A", "C"), pairs(detect(builder -> {
			builder.setTrajectoryFilter(new Filter_Trajectory_Lap().setDetectCollection(a.getLaps()));
			return builder.build();
		}, a, b, c)));
		assertEquals(pairs("A", "C", "B", "C"), pairs(detect(builder -> {
			builder.setTrajectoryFilter(new Filter_Trajectory_Lap().setRegulatedCollection(List.of(a.getLaps().get(0), b.getLaps().get(0))));
			return builder.build();
		}, a, b, c)));
	}

	@Test
	void tunesTheHorizontalCheck() {
		// cells of 20000 m: both flights in the cell of rows 39.93 to 40.11 and columns 0 to 0.18, 8900 m apart
		PartakeMission.PartakeMissionDetection south = flight("SOUTH", point(0.01, 39.98, 1000, 0), point(0.15, 39.98, 1000, 140));
		PartakeMission.PartakeMissionDetection north = flight("NORTH", point(0.01, 40.06, 1000, 0), point(0.15, 40.06, 1000, 140));
		// 8900 m exceeds the 5000 m separation, so the default check reports nothing.
		assertEquals(pairs(), pairs(detect(b -> {
			b.setDistanceGrouping(20000);
			return b.build();
		}, south, north)));
		// The fast mode reports the pair although the flights are 8900 m apart, keeping a pair the
		// default check drops.
		assertEquals(pairs("SOUTH", "NORTH"), pairs(detect(b -> {
			b.setDistanceGrouping(20000);
			b.setHorizontalFilter(new Filter_Horizontal_DistancePlanes().setFast(true));
			return b.build();
		}, south, north)));
		// Overriding the horizontal distance with 10000 m, above the 8900 m gap, makes the pair
		// conflict.
		assertEquals(pairs("SOUTH", "NORTH"), pairs(detect(b -> {
			b.setDistanceGrouping(20000);
			b.setHorizontalFilter(new Filter_Horizontal_DistancePlanes().setOverrideHorizontalDistance(10000f));
			return b.build();
		}, south, north)));
	}
}
