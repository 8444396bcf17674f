/*
 * Dismisses pairs by identity and membership, returning true for a lap against itself, for two
 * regulated laps, or for a pair with neither lap in the detect collection. Every other pair
 * returns false and is kept. A null detect collection keeps every pair that passes the first two
 * checks, and a null regulated collection marks no lap as regulated.
 */
package es.galmevik.partake;

import es.galmevik.geom.Cell;
import es.galmevik.partake.PartakeDetection.Filter;
import es.galmevik.partake.PartakeDetection.Handle;

import java.util.Collection;

public class Filter_Trajectory_Lap implements Filter {

	private Collection<PartakeMission.Lap> detectCollection;

	private Collection<PartakeMission.Lap> regulatedCollection;

	public Filter_Trajectory_Lap setDetectCollection(final Collection<PartakeMission.Lap> detectCollection) {
		this.detectCollection = detectCollection;
		return this;
	}

	public Filter_Trajectory_Lap setRegulatedCollection(final Collection<PartakeMission.Lap> regulatedCollection) {
		this.regulatedCollection = regulatedCollection;
		return this;
	}

	@Override
	public boolean test(final Handle algorithm, final Cell cell1, final Cell cell2, final LapInACell lap1, final LapInACell lap2) {

		// This is an identity comparison, not equals, so only the very same lap object reached
		// through two cells is dismissed here.
		final boolean isSameEntity = lap1.getLap() == lap2.getLap();
		if (isSameEntity)
			return true;

		final boolean areRegulated = isRegulated(lap1) && isRegulated(lap2);
		if (areRegulated)
			return true;

		final boolean containsEntitiesInFilter = detectCollection == null
				|| detectCollection.contains(lap1.getLap())
				|| detectCollection.contains(lap2.getLap());
		if (!containsEntitiesInFilter)
			return true;

		return false;
	}

	private boolean isRegulated(LapInACell lap) {
		return regulatedCollection != null && regulatedCollection.contains(lap.getLap());
	}
}
