/* Replacement of the maker's es.galmevik.geom library, written for this project from its callers. */
package es.galmevik.geom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Waypoints with increasing m, flown along great circles between them. */
public class Trajectory {
	private final List<Coordinate> waypoints;

	private Trajectory(List<Coordinate> waypoints) {
		this.waypoints = waypoints;
	}

	public static Trajectory create(List<Coordinate> waypoints) {
		return new Trajectory(Collections.unmodifiableList(new ArrayList<>(waypoints)));
	}

	public List<Coordinate> getWaypoints() {
		return waypoints;
	}

	public int getNumberOfCoordinates() {
		return waypoints.size();
	}

	public Coordinate getStart() {
		return waypoints.get(0);
	}

	public Coordinate getEnd() {
		return waypoints.get(waypoints.size() - 1);
	}

	/** The position at that time, interpolated between waypoints; the ends outside them. */
	public Coordinate getCoordAt(long time, World world) {
		if (time <= getStart().getM()) return getStart();
		for (int i = 1; i < waypoints.size(); i++) {
			Coordinate a = waypoints.get(i - 1);
			Coordinate b = waypoints.get(i);
			if (time <= b.getM()) return world.getSampler(a, b).interpolate((time - a.getM()) / (b.getM() - a.getM()));
		}
		return getEnd();
	}

	/** The part between two times, with interpolated ends. */
	public Trajectory getSubtrajectory(long from, long to, World world) {
		List<Coordinate> part = new ArrayList<>();
		part.add(getCoordAt(from, world));
		for (Coordinate c : waypoints) {
			if (c.getM() > from && c.getM() < to) part.add(c);
		}
		part.add(getCoordAt(to, world));
		return new Trajectory(Collections.unmodifiableList(part));
	}
}
