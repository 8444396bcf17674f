/*
 * Checks edge cases of conflict detection through the Scenes helpers: heights below zero,
 * refinement that removes a coarse conflict entirely, a flight passing straight over a block, and
 * a crossing inside one large grid cell. Each test builds missions, runs one detector
 * configuration and compares the conflicting name pairs.
 */
package es.galmevik.partake;

import org.junit.jupiter.api.Test;

import java.util.List;

import static es.galmevik.partake.Scenes.*;
import static org.junit.jupiter.api.Assertions.*;

class DetectorEdgeCasesTest {

	@Test
	void flightsVerticallyClearBelowZeroGiveNoConflict() {
		// EAST flies at 0 m and NORTH at -2000 m, so their 2000 m vertical gap exceeds the 300 m
		// separation although the tracks cross.
		assertEquals(List.of(), detect(PartakeDetectionBuilder::build,
				flight("EAST", point(-0.1, 40, 0, 0), point(0.3, 40, 0, 400)),
				flight("NORTH", point(0, 39.9, -2000, 0), point(0, 40.1, -2000, 200))));
	}

	@Test
	void refinedPairWithNoConflictingStepIsNoConflict() {
		// CLIMB passes 1000 m 7 km south of EAST's track and is 3800 m high where it crosses it
		PartakeMission.PartakeMissionDetection east = mission("EAST").setLaunchWindow(0, 100)
				.addLap(trajectory(point(-0.1, 40, 1000, 0), point(0.3, 40, 1000, 400)), 5000.0, 300.0).buildForDetection();
		PartakeMission.PartakeMissionDetection climb = mission("CLIMB").setLaunchWindow(0, 100)
				.addLap(trajectory(point(0, 39.9, -200, 0), point(0, 40.1, 7800, 200)), 5000.0, 300.0).buildForDetection();
		// Without refining the pair is reported; the refined run below must drop it entirely and
		// still end in DONE.
		assertEquals(pairs("EAST", "CLIMB"), pairs(detect(PartakeDetectionBuilder::build, east, climb)));

		PartakeDetectionBuilder builder = new PartakeDetectionBuilder(WORLD).configureDefaultStack()
				.addHint(PartakeDetection.Hint.TRAJECTORY_CONFLICT_REFINING);
		builder.addMissions(List.of(east, climb));
		PartakeDetection detection = builder.build();
		detection.run();
		assertEquals(PartakeDetection.State.DONE, detection.getState());
		assertEquals(List.of(), detection.getGroupedConflicts());
	}

	@Test
	void flightAboveABlockGivesNoConflict() {
		PartakeMission.PartakeMissionDetection over = flight("OVER", point(-0.1, 40, 3000, 0), point(0.3, 40, 3000, 400));
		PartakeMission.PartakeMissionDetection block = mission("BLOCK")
				.addLap(block(0.05, 39.95, 0.15, 40.05, 0, 1000), 0, 500, 5000.0, 300.0).buildForDetection();
		// OVER's track at latitude 40 crosses the block's area, so only the 2000 m gap above its
		// 1000 m top keeps them apart; the second run sets the vertical filter to null, so the
		// sampled horizontal filter alone must also find nothing.
		assertEquals(List.of(), detect(PartakeDetectionBuilder::buildDummy, over, block));
		assertEquals(List.of(), detect(b -> {
			b.setVerticalFilter(null);
			b.setHorizontalFilter(new Filter_Horizontal_RealConflictsSampled());
			return b.build();
		}, over, block));
	}

	/**
	 * The crossing lies 0.39 degrees from each leg's start, far from both legs' end points, and
	 * both legs reach it at 390 s.
	 */
	@Test
	void longLegsCrossingInTheMiddleOfACellConflict() {
		// cells of 20000 m; the legs cross at (0.09, 40.02), in the middle of one, at 390 s
		assertEquals(pairs("EW", "NS"), pairs(detect(b -> {
			b.setDistanceGrouping(20000);
			return b.build();
		}, flight("EW", point(-0.3, 40.02, 1000, 0), point(0.5, 40.02, 1000, 800)),
				flight("NS", point(0.09, 39.63, 1000, 0), point(0.09, 40.41, 1000, 780)))));
	}
}
