/* Replacement of the maker's es.galmevik.util library, written for this project from its callers. */
package es.galmevik.util.collection;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Records pairs of peers; safe under concurrent use. */
public class BidiHashMap<A, B> {
	private final Map<A, Set<B>> peers = new ConcurrentHashMap<>();

	public void peer(A a, B b) {
		peers.computeIfAbsent(a, k -> ConcurrentHashMap.newKeySet()).add(b);
	}

	/** Whether the pair (a, b) was recorded, in that order. */
	public boolean contains(A a, B b) {
		Set<B> set = peers.get(a);
		return set != null && set.contains(b);
	}
}
