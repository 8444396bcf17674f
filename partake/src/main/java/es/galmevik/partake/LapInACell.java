/*
 * Describes one mission lap as seen inside a cell. It is either a trajectory piece or an airblock,
 * and it carries its altitude range, separation minima, owning mission and lap, and entry and exit
 * times for a given cell.
 */
package es.galmevik.partake;

import es.galmevik.geom.Airblock;
import es.galmevik.geom.Cell;
import es.galmevik.geom.Trajectory;

public interface LapInACell {

	public boolean isTrajectory();

	public boolean isAirblock();

	public Airblock getAirblock();

	public Trajectory getSubTrajectory();

	public double getMinimumHorizontalSeparation();

	public double getMinimumVerticalSeparation();

	public double getMaxAlt();

	public double getMinAlt();

	public PartakeMission.PartakeMissionDetection getMission();

	public PartakeMission.Lap getLap();

	public long getEntryTime(Cell cell);

	public long getExitTime(Cell cell);

	public boolean isAirblockFullyInside(Cell cell);

	public boolean isActive();
}
