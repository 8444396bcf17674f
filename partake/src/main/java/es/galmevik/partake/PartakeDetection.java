/*
 * Contract for a conflict detector that runs as a Runnable and reports its State and grouped
 * conflicts. A Filter tests a lap pair across two cells, given a Handle that supplies the world
 * and its radius.
 */
package es.galmevik.partake;

import es.galmevik.geom.Cell;
import es.galmevik.geom.World_Spherical;

import java.util.List;

public interface PartakeDetection extends Runnable {

	public State getState();

	public List<PartakeConflict> getGroupedConflicts();

	public interface Handle {
		public double getWorldRadius();
		public World_Spherical getWorld();
	}

	public interface Filter {
		boolean test(Handle algorithm, Cell cell1, Cell cell2, LapInACell lap1, LapInACell lap2);
	}

	public enum Hint {
		PARALLELIZE,
		TRAJECTORY_CONFLICT_REFINING,
	}

	enum State {
		IDLE,
		RUNNING,
		DONE,
		ERROR,
	}

}
