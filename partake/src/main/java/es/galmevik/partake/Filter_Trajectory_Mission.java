/*
 * Decides, for two laps met in cells, whether the pair passes a mission-level test, after chained
 * setters configure it. It returns true when both laps belong to one mission, or when both
 * missions match the regulated predicate. It also returns true when a detect collection is set and
 * neither mission is in it. In every other case it returns false.
 */
package es.galmevik.partake;

import es.galmevik.geom.Cell;

import java.util.Collection;
import java.util.function.Predicate;

public class Filter_Trajectory_Mission implements PartakeDetection.Filter {

	private Collection<PartakeMission.PartakeMissionDetection> detectCollection;
	
	private Predicate<PartakeMission.PartakeMissionDetection> regulatedCollection;
	
	public Filter_Trajectory_Mission setDetectCollection(Collection<PartakeMission.PartakeMissionDetection> detectCollection) {
		this.detectCollection = detectCollection;
		return this;
	}

	public Filter_Trajectory_Mission setRegulatedCollection(Collection<PartakeMission.PartakeMissionDetection> regulatedCollection) {
		// A collection is stored as its contains method, so both overloads keep one predicate.
		// Null clears it, and then isRegulated is false for every lap.
		this.regulatedCollection = regulatedCollection != null ? regulatedCollection::contains : null;
		return this;
	}

	public Filter_Trajectory_Mission setRegulatedCollection(Predicate<PartakeMission.PartakeMissionDetection> regulatedCollection) {
		this.regulatedCollection = regulatedCollection;
		return this;
	}

	@Override
	public boolean test(PartakeDetection.Handle algorithm, Cell cell1, Cell cell2, LapInACell lap1, LapInACell lap2) {
		boolean isSameEntity = lap1.getMission() == lap2.getMission();
		if (isSameEntity)
			return true;

		boolean areRegulated = isRegulated(lap1) && isRegulated(lap2);
		if (areRegulated)
			return true;

		// A null detect collection puts every mission in scope, so the pair falls through to
		// false.
		boolean containsEntitiesInFilter = detectCollection == null?
						true :
						detectCollection.contains(lap1.getMission()) || detectCollection.contains(lap2.getMission());
		if (!containsEntitiesInFilter)
			return true;

		return false;
	}

	private boolean isRegulated(LapInACell lap) {
		return regulatedCollection != null && regulatedCollection.test(lap.getMission());
	}
}
