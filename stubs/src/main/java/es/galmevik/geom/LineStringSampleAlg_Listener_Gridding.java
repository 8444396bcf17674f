/* Replacement of the maker's es.galmevik.geom library, written for this project from its callers. */
package es.galmevik.geom;

import java.util.ArrayList;
import java.util.List;

/** Records the cells that the sampled points pass through. */
public class LineStringSampleAlg_Listener_Gridding implements SamplerListener {
	private final Gridder gridder;
	private final List<Cell> cells = new ArrayList<>();
	private final List<Coordinate> entries = new ArrayList<>();
	private Coordinate last;

	public LineStringSampleAlg_Listener_Gridding(Gridder gridder) {
		this.gridder = gridder;
	}

	@Override
	public void onSample(Coordinate point) {
		Cell cell = gridder.getCell(point);
		if (cells.isEmpty() || !cells.get(cells.size() - 1).equals(cell)) {
			cells.add(cell);
			entries.add(point);
		}
		last = point;
	}

	/** The cells in the order they are passed through. */
	public List<Cell> getCells() {
		return cells;
	}

	/**
	 * The point where each cell is entered, then the last point: cell i lasts from element i to
	 * element i + 1.
	 */
	public List<Coordinate> getCellEntryTimes() {
		List<Coordinate> times = new ArrayList<>(entries);
		if (last != null) times.add(last);
		return times;
	}
}
