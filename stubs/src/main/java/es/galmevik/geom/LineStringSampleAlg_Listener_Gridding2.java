/* Replacement of the maker's es.galmevik.geom library, written for this project from its callers. */
package es.galmevik.geom;

import org.javatuples.Pair;

import java.util.ArrayList;
import java.util.List;

/** Records the cells that the sampled points pass through, with each cell's entry and exit. */
public class LineStringSampleAlg_Listener_Gridding2 implements SamplerListener {
	private final LineStringSampleAlg_Listener_Gridding gridding;

	public LineStringSampleAlg_Listener_Gridding2(Gridder gridder) {
		this.gridding = new LineStringSampleAlg_Listener_Gridding(gridder);
	}

	@Override
	public void onSample(Coordinate point) {
		gridding.onSample(point);
	}

	public List<Cell> getCells() {
		return gridding.getCells();
	}

	/** Per cell, its entry point and its exit point: the next cell's entry, or the last point. */
	public List<Pair<Coordinate, Coordinate>> getCellEntryTimes() {
		List<Coordinate> times = gridding.getCellEntryTimes();
		List<Pair<Coordinate, Coordinate>> pairs = new ArrayList<>();
		for (int i = 0; i + 1 < times.size(); i++) pairs.add(Pair.with(times.get(i), times.get(i + 1)));
		return pairs;
	}
}
