/* Replacement of the maker's es.galmevik.geom library, written for this project from its callers. */
package es.galmevik.geom;

import java.util.List;

/** An area held between a bottom and a top height. */
public class Airblock {
	private final LinearRing outerLinearRing;
	private final double bottomHeight;
	private final double topHeight;

	private Airblock(LinearRing outerLinearRing, double bottomHeight, double topHeight) {
		this.outerLinearRing = outerLinearRing;
		this.bottomHeight = bottomHeight;
		this.topHeight = topHeight;
	}

	public static Airblock create(LinearRing outerLinearRing, double bottomHeight, double topHeight) {
		return new Airblock(outerLinearRing, bottomHeight, topHeight);
	}

	public LinearRing getOuterLinearRing() {
		return outerLinearRing;
	}

	/** The outer ring's points. */
	public List<Coordinate> getCoordinates() {
		return outerLinearRing.getWaypoints();
	}

	public double getBottomHeight() {
		return bottomHeight;
	}

	public double getTopHeight() {
		return topHeight;
	}
}
