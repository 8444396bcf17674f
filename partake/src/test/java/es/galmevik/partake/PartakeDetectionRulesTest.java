/*
 * Checks the rules the default detector applies to pairs of laps: tolerances widening hold
 * windows, the launch window deciding whether separated windows can meet, the vertical separation
 * boundary, pairing of inactive laps, the horizontal test of Filter_Horizontal_DistancePlanes on
 * each kind of geometry, and the one-run life cycle of a PartakeDetection. X and Y are overlapping
 * blocks from 0 to 1000 m.
 */
package es.galmevik.partake;

import es.galmevik.geom.Airblock;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static es.galmevik.partake.Scenes.*;
import static org.junit.jupiter.api.Assertions.*;

class PartakeDetectionRulesTest {

	private static final Airblock X = block(0, 40, 0.04, 40.04, 0, 1000);
	private static final Airblock Y = block(0.02, 40.02, 0.06, 40.06, 0, 1000);

	/**
	 * Wraps an airblock in an active lap with the 5000 m and 300 m separations, held from begin to
	 * end.
	 */
	private static PartakeMission.PartakeMissionDetection held(String name, Airblock airblock, long begin, long end) {
		return mission(name).addLap(airblock, begin, end, 5000.0, 300.0).buildForDetection();
	}

	@Test
	void conflictTimesFollowTolerances() {
		PartakeMission.PartakeMissionDetection x = mission("X").setTolerance(2, 3).addLap(X, 100, 200, 5000.0, 300.0).buildForDetection();
		PartakeMission.PartakeMissionDetection y = mission("Y").setTolerance(1, 4).addLap(Y, 150, 400, 5000.0, 300.0).buildForDetection();
		List<PartakeConflict> conflicts = detect(PartakeDetectionBuilder::build, x, y);
		assertEquals(1, conflicts.size());
		PartakeConflict conflict = conflicts.get(0);
		// [98, 203] against [149, 404]
		assertEquals("[Begin: 149 - End: 203]", conflict.timeIntervals.toString());
		// The worst clearance here is the overlap length: 203 - 149 = 54.
		assertEquals(54, conflict.worstClearence);
		// the offsets of the second mission at which the widened windows overlap
		assertEquals(conflict.mission1 == x ? "[Begin: -53 - End: 306]" : "[Begin: -305 - End: 54]", conflict.forbiddenIntervals.toString());
	}

	@Test
	void clearanceFilterKeepsPairsWithinTheLaunchWindow() {
		// a gap of 50 between [0, 100] and [150, 250]
		PartakeMission.PartakeMissionDetection y = held("Y", Y, 150, 250);
		// A launch window upper bound equal to the 50 gap gives no conflict while 51 below does,
		// so the window must exceed the gap strictly.
		assertEquals(List.of(), detect(PartakeDetectionBuilder::build, mission("X").setLaunchWindow(0, 50)
				.addLap(X, 0, 100, 5000.0, 300.0).buildForDetection(), y));
		PartakeConflict conflict = detect(PartakeDetectionBuilder::build, mission("X").setLaunchWindow(0, 51)
				.addLap(X, 0, 100, 5000.0, 300.0).buildForDetection(), y).get(0);
		// The clearance is minus the gap, and no time interval is reported because the held
		// windows themselves do not overlap.
		assertEquals(-50, conflict.worstClearence);
		assertEquals(List.of(), conflict.timeIntervals);
	}

	@Test
	void verticalFilterKeepsAGapEqualToTheSeparation() {
		PartakeMission.PartakeMissionDetection x = held("X", X, 0, 500);
		// X tops out at 1000 m; a Y bottom of 1300 m leaves exactly the 300 m separation and still
		// conflicts, while 1300.5 m does not.
		assertEquals(pairs("X", "Y"), pairs(detect(PartakeDetectionBuilder::build, x, held("Y", block(0.02, 40.02, 0.06, 40.06, 1300, 2000), 0, 500))));
		assertEquals(pairs(), pairs(detect(PartakeDetectionBuilder::build, x, held("Y", block(0.02, 40.02, 0.06, 40.06, 1300.5, 2000), 0, 500))));
	}

	@Test
	void inactiveLapsConflictOnlyWithActiveOnes() {
		// IDLE1 and IDLE2 have laps without separations, which makes them inactive; they hold the
		// same block yet are paired only with ACTIVE, never with each other.
		assertEquals(pairs("ACTIVE", "IDLE1", "ACTIVE", "IDLE2"), pairs(detect(PartakeDetectionBuilder::build, held("ACTIVE", X, 0, 500),
				mission("IDLE1").addLap(Y, 0, 500).buildForDetection(), mission("IDLE2").addLap(Y, 0, 500).buildForDetection())));
	}

	@Test
	void distancePlanesChecksEachKindOfPair() {
		Filter_Horizontal_DistancePlanes filter = new Filter_Horizontal_DistancePlanes();
		double r = WORLD.getRadius();
		// trajectory against trajectory: an end 3300 m or 6700 m from the middle of the other leg
		assertTrue(filter.distancePlane(trajectory(point(-0.1, 40, 0, 0), point(0.1, 40, 0, 1)), trajectory(point(0, 40.03, 0, 0), point(0, 40.2, 0, 1)), 5000f, r));
		assertFalse(filter.distancePlane(trajectory(point(-0.1, 40, 0, 0), point(0.1, 40, 0, 1)), trajectory(point(0, 40.06, 0, 0), point(0, 40.2, 0, 1)), 5000f, r));
		// trajectory against airblock: through it, 3000 m and 8000 m north of it
		Airblock block = block(0.18, 39.98, 0.22, 40.02, 0, 1000);
		assertTrue(filter.distancePlane(trajectory(point(0.1, 40, 0, 0), point(0.3, 40, 0, 1)), block, 5000f, r));
		assertTrue(filter.distancePlane(trajectory(point(0.1, 40.047, 0, 0), point(0.3, 40.047, 0, 1)), block, 5000f, r));
		assertFalse(filter.distancePlane(trajectory(point(0.1, 40.092, 0, 0), point(0.3, 40.092, 0, 1)), block, 5000f, r));
		// airblock against airblock: overlapping, one inside the other, 3000 m and 8000 m apart
		assertTrue(filter.distancePlane(X, Y, 5000f, r));
		assertTrue(filter.distancePlane(block(-0.5, 39.5, 0.5, 40.5, 0, 1000), X, 5000f, r));
		assertTrue(filter.distancePlane(X, block(0, 40.067, 0.04, 40.1, 0, 1000), 5000f, r));
		assertFalse(filter.distancePlane(X, block(0, 40.112, 0.04, 40.15, 0, 1000), 5000f, r));
	}

	@Test
	void detectionRunsOnce() {
		PartakeDetectionBuilder builder = new PartakeDetectionBuilder(WORLD).configureDefaultStack();
		builder.addMissions(List.of(held("X", X, 0, 500), held("Y", Y, 0, 500)));
		List<PartakeDetection.State> seen = new ArrayList<>();
		// A one-element array lets the filter lambda read the detection that is assigned only
		// after build.
		PartakeDetection[] detection = new PartakeDetection[1];
		// ArrayList.add returns true, so this filter returns false while recording the state seen
		// mid-run; the one conflict found below shows that false keeps the pair.
		builder.setVerticalFilter((handle, cell1, cell2, lap1, lap2) -> !seen.add(detection[0].getState()));
		detection[0] = builder.build();
		assertEquals(PartakeDetection.State.IDLE, detection[0].getState());
		assertThrows(IllegalStateException.class, detection[0]::getGroupedConflicts);
		detection[0].run();
		assertEquals(PartakeDetection.State.RUNNING, seen.get(0));
		assertEquals(PartakeDetection.State.DONE, detection[0].getState());
		assertEquals(1, detection[0].getGroupedConflicts().size());
		// A finished detection cannot be run again.
		assertThrows(IllegalStateException.class, detection[0]::run);

		builder.setVerticalFilter((handle, cell1, cell2, lap1, lap2) -> {
			throw new IllegalArgumentException();
		});
		PartakeDetection failing = builder.build();
		// The filter's exception reaches the caller unchanged and leaves the detection in ERROR,
		// with no conflicts to read.
		assertThrows(IllegalArgumentException.class, failing::run);
		assertEquals(PartakeDetection.State.ERROR, failing.getState());
		assertThrows(IllegalStateException.class, failing::getGroupedConflicts);
	}
}
