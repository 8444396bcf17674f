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
}
