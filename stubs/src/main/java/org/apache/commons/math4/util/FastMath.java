/* Replacement of org.apache.commons.math4.util.FastMath, served by no registry, written for this
 * project: the members that partake calls, handed on to commons-math3's FastMath. */
package org.apache.commons.math4.util;

public final class FastMath {
	private FastMath() {
	}

	public static long min(long a, long b) {
		return org.apache.commons.math3.util.FastMath.min(a, b);
	}

	public static long max(long a, long b) {
		return org.apache.commons.math3.util.FastMath.max(a, b);
	}

	public static double min(double a, double b) {
		return org.apache.commons.math3.util.FastMath.min(a, b);
	}

	public static double max(double a, double b) {
		return org.apache.commons.math3.util.FastMath.max(a, b);
	}

	public static double signum(double a) {
		return org.apache.commons.math3.util.FastMath.signum(a);
	}
}
