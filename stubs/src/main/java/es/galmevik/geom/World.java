/* Replacement of the maker's es.galmevik.geom library, written for this project from its callers. */
package es.galmevik.geom;

public interface World {
	double getRadius();

	/** The way from a to b. */
	Sampler getSampler(Coordinate a, Coordinate b);

	interface Sampler {
		/** The horizontal distance from a to b. */
		double getDistance();

		/** The point at that fraction of the way, its z and m interpolated linearly. */
		Coordinate interpolate(double fraction);
	}
}
