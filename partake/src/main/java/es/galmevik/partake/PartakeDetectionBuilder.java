/*
 * Collects missions, four pair filters, grouping distances and hints, then creates one of three
 * detectors from them. Setters may be called in any order before a build method, and each build
 * passes the values current at that moment. configureDefaultStack followed by a setter replaces
 * that one filter, while a setter followed by configureDefaultStack gets overwritten.
 */
package es.galmevik.partake;

import es.galmevik.geom.World_Spherical;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PartakeDetectionBuilder {

	/**
	 * A set, so adding the same mission twice keeps one entry.
	 */
	private final Set<PartakeMission.PartakeMissionDetection> missions = new HashSet<>();
	private PartakeDetection.Filter trajectoryFilter;
	private PartakeDetection.Filter clearanceFilter;
	private PartakeDetection.Filter verticalFilter;
	private PartakeDetection.Filter horizontalFilter;
	/**
	 * Grouping distance passed to the v1 and v2 detectors; it stays 10 unless set.
	 */
	private double distanceGrouping = 10;
	/**
	 * Null until setMinimumDistance is called; only the v2 detector receives it.
	 */
	private Double minimumDistanceGrouping = null;
	private final World_Spherical world;

	/**
	 * Each added hint maps to Boolean true; only the v2 detector receives this map.
	 */
	private final Map<PartakeDetection.Hint, Object> hints = new HashMap<>();

	public PartakeDetectionBuilder(World_Spherical world) {
		this.world = world;
	}


	public void setDistanceGrouping(double distanceGrouping) {
		this.distanceGrouping = distanceGrouping;
	}

	public void setMinimumDistance(double minimumDistanceGrouping) {
		this.minimumDistanceGrouping = minimumDistanceGrouping;
	}

	public void addMission(PartakeMission.PartakeMissionDetection mission) {
		missions.add(mission);
	}

	/**
	 * A null iterable throws NullPointerException in the for-each.
	 */
	public void addMissions(Iterable<PartakeMission.PartakeMissionDetection> missions) {
		for( PartakeMission.PartakeMissionDetection mission : missions ) {
			this.missions.add(mission);
		}
	}

	public void setTrajectoryFilter(PartakeDetection.Filter trajectoryFilter) {
		this.trajectoryFilter = trajectoryFilter;
	}

	public void setClearanceFilter(PartakeDetection.Filter clearanceFilter) {
		this.clearanceFilter = clearanceFilter;
	}

	public void setVerticalFilter(PartakeDetection.Filter verticalFilter) {
		this.verticalFilter = verticalFilter;
	}

	public void setHorizontalFilter(PartakeDetection.Filter horizontalFilter) {
		this.horizontalFilter = horizontalFilter;
	}

	public PartakeDetectionBuilder addHint(PartakeDetection.Hint hint) {
		hints.put(hint, true);
		return this;
	}

	/**
	 * Replaces all four filters at once and returns this for chaining.
	 */
	public PartakeDetectionBuilder configureDefaultStack() {
		setTrajectoryFilter(new Filter_Trajectory_Mission());
		setClearanceFilter(new Filter_Clearance());
		setVerticalFilter(new Filter_Vertical());
		setHorizontalFilter(new Filter_Horizontal_DistancePlanes());
		return this;
	}

	public PartakeDetection build() {
		return new PartakeDetectionImpl_v2(world, missions, trajectoryFilter, clearanceFilter, verticalFilter, horizontalFilter, distanceGrouping, minimumDistanceGrouping, hints);
	}

	public PartakeDetection build_v1() {
		return new PartakeDetectionImpl_v1(world, missions, trajectoryFilter, clearanceFilter, verticalFilter, horizontalFilter, distanceGrouping);
	}

	public PartakeDetection buildDummy() {
		// Uses only the world and the missions; filters, distances and hints are ignored.
		return new PartakeDetectionImpl_Dummy(world, missions);
	}

	/**
	 * Public mutable statics that the code here neither reads nor writes.
	 */
	public static double getCellChrono;
	public static double getCellFindChrono;
	public static double getCellAddCellsChrono;
	public static double getCellTimelineChrono;
}
