/*
 * Uses only the times each lap enters and leaves its cell to decide whether a pair can be
 * dismissed. It returns true to drop the pair and false to keep it, keeping it when the two stays
 * come closer in time than a clearance built from both missions' launch-window and tolerance
 * bounds.
 */
package es.galmevik.partake;

import es.galmevik.geom.Cell;
import es.galmevik.partake.PartakeDetection.Filter;
import es.galmevik.partake.PartakeDetection.Handle;

import org.apache.commons.math4.util.FastMath;

public class Filter_Clearance implements Filter {

	@Override
	public boolean test(final Handle algorithm, final Cell cell1, final Cell cell2, final LapInACell lap1, final LapInACell lap2) {
		// A lap whose entry time equals its exit time is dismissed at once, before any mission
		// bounds are read.
		if (lap1.getEntryTime(cell1) == lap1.getExitTime(cell1))
			return true;

		if (lap2.getEntryTime(cell2) == lap2.getExitTime(cell2))
			return true;

		final int minDelay1 = lap1.getMission().getLaunchWindowLowerBound();
		final int maxDelay1 = lap1.getMission().getLaunchWindowUpperBound();

		final int minDelay2 = lap2.getMission().getLaunchWindowLowerBound();
		final int maxDelay2 = lap2.getMission().getLaunchWindowUpperBound();

		final int minTolerance1 = lap1.getMission().getToleranceLowerBound();
		final int maxTolerance1 = lap1.getMission().getToleranceUpperBound();

		final int minTolerance2 = lap2.getMission().getToleranceLowerBound();
		final int maxTolerance2 = lap2.getMission().getToleranceUpperBound();

		// Example: launch windows 2..5 and 1..3 give 5 + 2, and tolerances 1..2 and 0..4 give
		// max(2+0, 1+4) = 5, so the clearance is 12.
		final int clearance = Math.max(maxDelay1, maxDelay2) + Math.max(minDelay1, minDelay2)
				+ Math.max(maxTolerance1 + minTolerance2, minTolerance1 + maxTolerance2);

		// A negative value is the time gap between the two stays: exits 10 and 20 with entries 15
		// and 30 give 10 - 30 = -20.
		final int overlap = (int) (FastMath.min(lap1.getExitTime(cell1), lap2.getExitTime(cell2))
				- FastMath.max(lap1.getEntryTime(cell1), lap2.getEntryTime(cell2)));

		// The pair is kept unless the gap exceeds the clearance: with clearance 3 a gap of 5 (overlap
		// -5) is dropped.
		if (overlap > -clearance)
			return false;

		return true;

	}
}
