/* Replacement of the maker's es.galmevik.geom library, written for this project from its callers. */
package es.galmevik.geom;

import java.util.List;

/** A box in longitude (x) and latitude (y). */
public class Envelope {
	private final double minX;
	private final double maxX;
	private final double minY;
	private final double maxY;

	public Envelope(double minX, double maxX, double minY, double maxY) {
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
	}

	public double getMinX() {
		return minX;
	}

	public double getMaxX() {
		return maxX;
	}

	public double getMinY() {
		return minY;
	}

	public double getMaxY() {
		return maxY;
	}

	/** Its four corners as a closed ring. */
	public LinearRing toBareLinearRing() {
		return LinearRing.create(List.of(Coordinate.create2D(minX, minY), Coordinate.create2D(maxX, minY),
				Coordinate.create2D(maxX, maxY), Coordinate.create2D(minX, maxY)));
	}
}
