/* Replacement of the maker's es.galmevik.geom library, written for this project from its callers. */
package es.galmevik.geom;

import es.galmevik.geom.gov.nasa.worldwind.geom.Vec4;

/** Great-circle geometry; angles in radians, distances in the unit of the radius. */
public final class S2_Utils_Spherical {
	/** Angular tolerance of the point-on-arc test. */
	private static final double EPSILON = 1e-9;

	private S2_Utils_Spherical() {
	}

	public static double geodesicDistance(Coordinate a, Coordinate b, double radius) {
		return geodesicDistance(a.getY(), a.getX(), b.getY(), b.getX(), radius);
	}

	public static double geodesicDistance(double lat1, double lon1, double lat2, double lon2, double radius) {
		return geodesicAngularDistance(lat1, lon1, lat2, lon2) * radius;
	}

	/** The central angle between two points (haversine). */
	public static double geodesicAngularDistance(double lat1, double lon1, double lat2, double lon2) {
		double sinLat = Math.sin((lat2 - lat1) / 2);
		double sinLon = Math.sin((lon2 - lon1) / 2);
		double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
		return 2 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	public static boolean checkEquals(double lat1, double lon1, double lat2, double lon2) {
		return geodesicAngularDistance(lat1, lon1, lat2, lon2) == 0;
	}

	/**
	 * The unit normal of the great circle through both points, from half sums and differences of
	 * the angles so that it stays accurate for points close together.
	 */
	public static Vec4 precisionCrossProduct(double lat1, double lon1, double lat2, double lon2) {
		double sinDiffLat = Math.sin(lat2 - lat1);
		double sinSumLat = Math.sin(lat1 + lat2);
		double meanLon = (lon1 + lon2) / 2;
		double halfDiffLon = (lon2 - lon1) / 2;
		return new Vec4(
				Math.sin(meanLon) * Math.cos(halfDiffLon) * sinDiffLat - Math.cos(meanLon) * Math.sin(halfDiffLon) * sinSumLat,
				-Math.cos(meanLon) * Math.cos(halfDiffLon) * sinDiffLat - Math.sin(meanLon) * Math.sin(halfDiffLon) * sinSumLat,
				Math.cos(lat1) * Math.cos(lat2) * Math.sin(lon2 - lon1)).normalize3();
	}

	/** Whether the point lies on the arc between the two ends: its angles to both add up to the arc's. */
	public static boolean checkPointInSegmentByDistance(double lat1, double lon1, double lat2, double lon2, double lat,
			double lon, double segmentAngle) {
		return geodesicAngularDistance(lat1, lon1, lat, lon) + geodesicAngularDistance(lat, lon, lat2, lon2)
				<= segmentAngle + EPSILON;
	}
}
