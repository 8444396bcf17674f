/* Replacement of the maker's es.galmevik.geom library, written for this project from its callers. */
package es.galmevik.geom;

/** Samples a trajectory in m. */
public class LineStringSampleAlg {
	private final World world;
	private final Resolution resolution;
	private final SamplerListener[] listeners;

	public LineStringSampleAlg(World world, Resolution resolution, SamplerListener... listeners) {
		this.world = world;
		this.resolution = resolution;
		this.listeners = listeners;
	}

	/** Hands on the start point, the point at every whole step of m after it, and the end point. */
	public void sample(Trajectory trajectory) {
		emit(trajectory.getStart());
		long step = resolution.getM();
		if (step > 0) {
			for (long m = (long) trajectory.getStart().getM() + step; m < trajectory.getEnd().getM(); m += step)
				emit(trajectory.getCoordAt(m, world));
		}
		emit(trajectory.getEnd());
	}

	private void emit(Coordinate point) {
		for (SamplerListener listener : listeners) listener.onSample(point);
	}
}
