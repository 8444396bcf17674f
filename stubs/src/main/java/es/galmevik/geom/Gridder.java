/* Replacement of the maker's es.galmevik.geom library, written for this project from its callers. */
package es.galmevik.geom;

public interface Gridder {
	double getCellSideLength();

	/** The cell that holds the point. */
	Cell getCell(Coordinate point);

	Envelope getCellBounds(Cell cell);

	/**
	 * The cells around the cell, not itself: a point closer than the cell side to a point of the
	 * cell is in the cell or in one of them.
	 */
	Iterable<Cell> getSurroundingDetection(Cell cell);
}
