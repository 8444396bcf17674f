/* Replacement of the maker's es.galmevik.geom library, written for this project from its callers. */
package es.galmevik.geom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** A closed ring: its last point is its first. */
public class LinearRing implements Iterable<Coordinate> {
	private final List<Coordinate> waypoints;

	private LinearRing(List<Coordinate> waypoints) {
		this.waypoints = waypoints;
	}

	/** The ring through the points, closed with the first point when the last is not it. */
	public static LinearRing create(List<Coordinate> points) {
		List<Coordinate> closed = new ArrayList<>(points);
		Coordinate first = points.get(0);
		Coordinate last = points.get(points.size() - 1);
		if (first.getX() != last.getX() || first.getY() != last.getY()) closed.add(first);
		return new LinearRing(Collections.unmodifiableList(closed));
	}

	public List<Coordinate> getWaypoints() {
		return waypoints;
	}

	@Override
	public Iterator<Coordinate> iterator() {
		return waypoints.iterator();
	}
}
