/* Replacement of the maker's es.galmevik.geom library, written for this project from its callers. */
package es.galmevik.geom;

import es.galmevik.geom.gov.nasa.worldwind.geom.Vec4;

/** Between latitude and longitude (radians) and cartesian vectors centred on the sphere. */
public final class CoordinateTransform {
	private CoordinateTransform() {
	}

	public static Vec4 toCartasianCoordinatesUnitSphere(double lat, double lon) {
		return new Vec4(Math.cos(lat) * Math.cos(lon), Math.cos(lat) * Math.sin(lon), Math.sin(lat));
	}

	/** The latitude of a vector of any length. */
	public static double toSphericalCoordsLat(double x, double y, double z) {
		return Math.atan2(z, Math.hypot(x, y));
	}

	/** The longitude of a vector of any length. */
	public static double toSphericalCoordsLon(double x, double y, double z) {
		return Math.atan2(y, x);
	}
}
