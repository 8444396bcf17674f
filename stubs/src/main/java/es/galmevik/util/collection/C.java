/* Replacement of the maker's es.galmevik.util library, written for this project from its callers. */
package es.galmevik.util.collection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.Function;
import java.util.stream.Stream;

public final class C {
	private C() {
	}

	public static <A, B> ArrayList<B> mapArrayList(Iterable<A> source, Function<A, B> mapper) {
		ArrayList<B> result = new ArrayList<>();
		for (A a : source) result.add(mapper.apply(a));
		return result;
	}

	/** A copy, widened to the element type that the caller asks for. */
	public static <A> ArrayList<A> mapArrayList(Iterable<? extends A> source) {
		return mapArrayList(source, a -> a);
	}

	/** Iterable once, like the iterator itself. */
	public static <T> Iterable<T> iterable(Iterator<T> iterator) {
		return () -> iterator;
	}

	public static <T> Iterable<T> iterable(Stream<T> stream) {
		return iterable(stream.iterator());
	}
}
