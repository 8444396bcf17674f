/* Replacement of the maker's es.galmevik.util library, written for this project from its callers. */
package es.galmevik.util.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/** A list kept sorted on every insertion; equal elements are found with the comparator. */
public class SortedArrayList<T> extends ArrayList<T> {
	private final Comparator<? super T> comparator;
	private final boolean allowDuplicates;

	/** Natural order; the elements must be Comparable. */
	@SuppressWarnings("unchecked")
	public SortedArrayList() {
		this((Comparator<? super T>) Comparator.naturalOrder(), true);
	}

	public SortedArrayList(Comparator<? super T> comparator) {
		this(comparator, true);
	}

	/** Natural order; with false an element equal to one already there is not added again. */
	@SuppressWarnings("unchecked")
	public SortedArrayList(boolean allowDuplicates) {
		this((Comparator<? super T>) Comparator.naturalOrder(), allowDuplicates);
	}

	private SortedArrayList(Comparator<? super T> comparator, boolean allowDuplicates) {
		this.comparator = comparator;
		this.allowDuplicates = allowDuplicates;
	}

	/** Descending natural order. */
	public static <T extends Comparable<? super T>> Comparator<T> getDefaultReversedComparator() {
		return Comparator.reverseOrder();
	}

	@Override
	public boolean add(T element) {
		int index = Collections.binarySearch(this, element, comparator);
		if (index >= 0 && !allowDuplicates) return false;
		super.add(index >= 0 ? index : -index - 1, element);
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends T> elements) {
		boolean changed = false;
		for (T element : elements) changed |= add(element);
		return changed;
	}

	/**
	 * Index (0 or more) of an element equal to the given one, which is then not added; otherwise
	 * the element is inserted and a negative number is returned.
	 */
	public int addIfAbsent(T element) {
		int index = Collections.binarySearch(this, element, comparator);
		if (index < 0) super.add(-index - 1, element);
		return index;
	}

	/** The element equal to the given one, or null. */
	public T find(T element) {
		int index = Collections.binarySearch(this, element, comparator);
		return index >= 0 ? get(index) : null;
	}
}
