/* Replacement of the maker's es.galmevik.util library, written for this project from its callers. */
package es.galmevik.util;

/** A mutable pair. */
public class Ptr2<A, B> {
	public A v1;
	public B v2;

	public Ptr2(A v1, B v2) {
		this.v1 = v1;
		this.v2 = v2;
	}
}
