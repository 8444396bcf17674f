/* Replacement of the maker's es.galmevik.util library, written for this project from its callers. */
package es.galmevik.util.time;

/** Starts when created. */
public class Chrono {
	private final long start = System.nanoTime();

	/** Seconds since creation. */
	public double secs() {
		return (System.nanoTime() - start) / 1e9;
	}
}
