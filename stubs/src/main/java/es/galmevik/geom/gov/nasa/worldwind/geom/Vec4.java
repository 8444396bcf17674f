/* Replacement of the maker's es.galmevik.geom library, written for this project from its callers. */
package es.galmevik.geom.gov.nasa.worldwind.geom;

/** A vector in three dimensions. */
public class Vec4 {
	public final double x;
	public final double y;
	public final double z;

	public Vec4(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** This vector scaled to length one. */
	public Vec4 normalize3() {
		double length = Math.sqrt(dot3(this));
		return new Vec4(x / length, y / length, z / length);
	}

	public Vec4 cross3(Vec4 v) {
		return new Vec4(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}

	public double dot3(Vec4 v) {
		return x * v.x + y * v.y + z * v.z;
	}
}
