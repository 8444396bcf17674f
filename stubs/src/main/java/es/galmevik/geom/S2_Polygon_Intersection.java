/* Replacement of the maker's es.galmevik.geom library, written for this project from its callers. */
package es.galmevik.geom;

import es.galmevik.geom.gov.nasa.worldwind.geom.Vec4;

import java.util.List;

/** Areas bounded by closed rings of great-circle edges, smaller than a hemisphere. */
public final class S2_Polygon_Intersection {
	private S2_Polygon_Intersection() {
	}

	/**
	 * Whether the point is inside the ring's area: the angles that the edges subtend at the point
	 * add up to a full turn.
	 */
	public static boolean intersects(LinearRing ring, Coordinate c) {
		Vec4 p = CoordinateTransform.toCartasianCoordinatesUnitSphere(c.getY(), c.getX());
		List<Coordinate> points = ring.getWaypoints();
		double winding = 0;
		for (int i = 0; i < points.size() - 1; i++) {
			Vec4 a = CoordinateTransform.toCartasianCoordinatesUnitSphere(points.get(i).getY(), points.get(i).getX());
			Vec4 b = CoordinateTransform.toCartasianCoordinatesUnitSphere(points.get(i + 1).getY(), points.get(i + 1).getX());
			winding += Math.atan2(p.dot3(a.cross3(b)), a.dot3(b) - p.dot3(a) * p.dot3(b));
		}
		return Math.abs(winding) > Math.PI;
	}

	/** Whether the point is inside the airblock's outer ring. */
	public static boolean intersects(Airblock airblock, Coordinate c) {
		return intersects(airblock.getOuterLinearRing(), c);
	}

	/** Whether the two areas overlap: edges cross, or either holds a vertex of the other. */
	public static boolean intersects(LinearRing ring1, LinearRing ring2) {
		List<Coordinate> points1 = ring1.getWaypoints();
		List<Coordinate> points2 = ring2.getWaypoints();
		for (int i = 0; i < points1.size() - 1; i++) {
			for (int j = 0; j < points2.size() - 1; j++) {
				if (S2_Utils_Spherical_Intersection.intersectionSegments(points1.get(i), points1.get(i + 1), points2.get(j),
						points2.get(j + 1), null))
					return true;
			}
		}
		return intersects(ring1, points2.get(0)) || intersects(ring2, points1.get(0));
	}
}
