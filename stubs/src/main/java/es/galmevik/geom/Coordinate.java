/* Replacement of the maker's es.galmevik.geom library, written for this project from its callers. */
package es.galmevik.geom;

/** x = longitude, y = latitude (radians), z = altitude, m = time. */
public final class Coordinate {
	private final double x;
	private final double y;
	private final double z;
	private final double m;

	private Coordinate(double x, double y, double z, double m) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.m = m;
	}

	public static Coordinate create2D(double x, double y) {
		return new Coordinate(x, y, 0, 0);
	}

	public static Coordinate create3DM(double x, double y, double z, double m) {
		return new Coordinate(x, y, z, m);
	}

	/** The coordinate with that m. */
	public static Coordinate create3DM(Coordinate c, double m) {
		return new Coordinate(c.x, c.y, c.z, m);
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public double getM() {
		return m;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ", " + m + ")";
	}
}
