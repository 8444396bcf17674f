/* Replacement of the maker's es.galmevik.util library, written for this project from its callers. */
package es.galmevik.util.parallel;

public final class Parallel {
	private Parallel() {
	}

	/** The number of processors. */
	public static final int iCPU = Runtime.getRuntime().availableProcessors();
}
