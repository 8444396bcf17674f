/*
 * Returns true when the altitude ranges of two laps lie farther apart than the larger of their
 * minimum vertical separations. For example, ranges 100–200 and 250–400 give a gap of 250−200=50,
 * while overlapping ranges give a negative gap.
 */
package es.galmevik.partake;

import es.galmevik.geom.Cell;

import org.apache.commons.math4.util.FastMath;

public class Filter_Vertical implements PartakeDetection.Filter {
	@Override
	public boolean test(PartakeDetection.Handle algorithm, Cell cell1, Cell cell2, LapInACell lap1, LapInACell lap2) {
		double min1 = lap1.getMinAlt();
		double min2 = lap2.getMinAlt();
		double max1 = lap1.getMaxAlt();
		double max2 = lap2.getMaxAlt();

		double verticalSeparation = FastMath.max(min1, min2) - FastMath.min(max1, max2);
		return verticalSeparation > FastMath.max(lap1.getMinimumVerticalSeparation(), lap2.getMinimumVerticalSeparation());
	}
}
