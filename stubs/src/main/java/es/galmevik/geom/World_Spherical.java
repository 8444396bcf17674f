/* Replacement of the maker's es.galmevik.geom library, written for this project from its callers. */
package es.galmevik.geom;

import es.galmevik.geom.gov.nasa.worldwind.geom.Vec4;

/** A sphere of the given radius; ways between points follow great circles. */
public class World_Spherical implements World {
	private final double radius;

	public World_Spherical(double radius) {
		this.radius = radius;
	}

	@Override
	public double getRadius() {
		return radius;
	}

	@Override
	public Sampler getSampler(Coordinate a, Coordinate b) {
		final double angle = S2_Utils_Spherical.geodesicAngularDistance(a.getY(), a.getX(), b.getY(), b.getX());
		return new Sampler() {
			@Override
			public double getDistance() {
				return angle * radius;
			}

			@Override
			public Coordinate interpolate(double fraction) {
				double z = a.getZ() + (b.getZ() - a.getZ()) * fraction;
				double m = a.getM() + (b.getM() - a.getM()) * fraction;
				if (angle == 0) return Coordinate.create3DM(a.getX(), a.getY(), z, m);
				Vec4 va = CoordinateTransform.toCartasianCoordinatesUnitSphere(a.getY(), a.getX());
				Vec4 vb = CoordinateTransform.toCartasianCoordinatesUnitSphere(b.getY(), b.getX());
				double wa = Math.sin((1 - fraction) * angle) / Math.sin(angle);
				double wb = Math.sin(fraction * angle) / Math.sin(angle);
				double x = wa * va.x + wb * vb.x;
				double y = wa * va.y + wb * vb.y;
				double h = wa * va.z + wb * vb.z;
				return Coordinate.create3DM(CoordinateTransform.toSphericalCoordsLon(x, y, h),
						CoordinateTransform.toSphericalCoordsLat(x, y, h), z, m);
			}
		};
	}
}
