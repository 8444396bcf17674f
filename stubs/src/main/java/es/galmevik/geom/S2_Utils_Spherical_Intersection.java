/* Replacement of the maker's es.galmevik.geom library, written for this project from its callers. */
package es.galmevik.geom;

import es.galmevik.geom.gov.nasa.worldwind.geom.Vec4;

public final class S2_Utils_Spherical_Intersection {
	private S2_Utils_Spherical_Intersection() {
	}

	/**
	 * Whether the great-circle arcs a1-a2 and b1-b2 cross; when they do and out is not null, the
	 * crossing point is put in out[0]. Arcs of one great circle do not cross.
	 */
	public static boolean intersectionSegments(Coordinate a1, Coordinate a2, Coordinate b1, Coordinate b2, Coordinate[] out) {
		double arcA = S2_Utils_Spherical.geodesicAngularDistance(a1.getY(), a1.getX(), a2.getY(), a2.getX());
		double arcB = S2_Utils_Spherical.geodesicAngularDistance(b1.getY(), b1.getX(), b2.getY(), b2.getX());
		if (arcA == 0 || arcB == 0) return false;
		Vec4 normalA = S2_Utils_Spherical.precisionCrossProduct(a1.getY(), a1.getX(), a2.getY(), a2.getX());
		Vec4 normalB = S2_Utils_Spherical.precisionCrossProduct(b1.getY(), b1.getX(), b2.getY(), b2.getX());
		Vec4 line = normalA.cross3(normalB);
		if (line.dot3(line) < 1e-30) return false;
		for (int sign = 1; sign >= -1; sign -= 2) {
			double lat = CoordinateTransform.toSphericalCoordsLat(sign * line.x, sign * line.y, sign * line.z);
			double lon = CoordinateTransform.toSphericalCoordsLon(sign * line.x, sign * line.y, sign * line.z);
			if (S2_Utils_Spherical.checkPointInSegmentByDistance(a1.getY(), a1.getX(), a2.getY(), a2.getX(), lat, lon, arcA)
					&& S2_Utils_Spherical.checkPointInSegmentByDistance(b1.getY(), b1.getX(), b2.getY(), b2.getX(), lat, lon, arcB)) {
				if (out != null) out[0] = Coordinate.create2D(lon, lat);
				return true;
			}
		}
		return false;
	}
}
