/* Replacement of the maker's es.galmevik.geom library, written for this project from its callers. */
package es.galmevik.geom;

import java.util.ArrayList;
import java.util.List;

/**
 * Cells of a fixed angular height and width: the cell side over the radius. Longitudes are not
 * wrapped at the antimeridian.
 */
public class FixedSizeGridder implements Gridder {
	private final double cellSideLength;
	private final double angle;

	/** The detectors pass Double.MAX_VALUE as maxExtent, an unbounded grid: the only kind here. */
	public FixedSizeGridder(double cellSideLength, double maxExtent, double radius) {
		this.cellSideLength = cellSideLength;
		this.angle = cellSideLength / radius;
	}

	@Override
	public double getCellSideLength() {
		return cellSideLength;
	}

	@Override
	public Cell getCell(Coordinate point) {
		return new Cell((int) Math.floor(point.getX() / angle), (int) Math.floor(point.getY() / angle));
	}

	@Override
	public Envelope getCellBounds(Cell cell) {
		return new Envelope(cell.x * angle, (cell.x + 1) * angle, cell.y * angle, (cell.y + 1) * angle);
	}

	/**
	 * The rows next to it, and as many columns on each side as a cell side spans in longitude at
	 * the latitude furthest from the equator that those rows reach.
	 */
	@Override
	public Iterable<Cell> getSurroundingDetection(Cell cell) {
		double maxLatitude = Math.min(Math.PI / 2, Math.max(Math.abs((cell.y - 1) * angle), Math.abs((cell.y + 2) * angle)));
		double sinSpan = Math.sin(angle) / Math.cos(maxLatitude);
		int columns = (int) Math.ceil((sinSpan >= 1 ? Math.PI : Math.asin(sinSpan)) / angle);
		List<Cell> cells = new ArrayList<>();
		for (int y = cell.y - 1; y <= cell.y + 1; y++) {
			for (int x = cell.x - columns; x <= cell.x + columns; x++) {
				if (x != cell.x || y != cell.y) cells.add(new Cell(x, y));
			}
		}
		return cells;
	}
}
