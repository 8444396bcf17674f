/* Replacement of the maker's es.galmevik.geom library, written for this project from its callers. */
package es.galmevik.geom;

/** A sampling step, in distance or in m; a step of 0 adds no points. */
public final class Resolution {
	private final double distance;
	private final long m;

	private Resolution(double distance, long m) {
		this.distance = distance;
		this.m = m;
	}

	public static Resolution byDist(double distance) {
		return new Resolution(distance, 0);
	}

	public static Resolution byLongM(long m) {
		return new Resolution(0, m);
	}

	public double getDistance() {
		return distance;
	}

	public long getM() {
		return m;
	}
}
