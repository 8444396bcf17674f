/* Replacement of the maker's es.galmevik.util library, written for this project from its callers. */
package es.galmevik.util;

@FunctionalInterface
public interface Consumer2<A, B> {
	void accept(A a, B b);
}
