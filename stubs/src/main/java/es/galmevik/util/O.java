/* Replacement of the maker's es.galmevik.util library, written for this project from its callers. */
package es.galmevik.util;

public final class O {
	private O() {
	}

	/** A Boolean's value; false for null or any other object. */
	public static boolean toBoolean(Object o) {
		return o instanceof Boolean && (Boolean) o;
	}

	/** Replaces each {} in turn with the next argument; a {} with no argument left stays. */
	public static String format(String pattern, Object... args) {
		StringBuilder sb = new StringBuilder();
		int from = 0;
		for (Object arg : args) {
			int at = pattern.indexOf("{}", from);
			if (at < 0) break;
			sb.append(pattern, from, at).append(arg);
			from = at + 2;
		}
		return sb.append(pattern.substring(from)).toString();
	}
}
