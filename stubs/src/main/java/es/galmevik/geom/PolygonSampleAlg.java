/* Replacement of the maker's es.galmevik.geom library, written for this project from its callers. */
package es.galmevik.geom;

import java.util.ArrayList;
import java.util.List;

/** Samples a ring's edges in distance. */
public class PolygonSampleAlg {
	private final World world;
	private final Resolution resolution;
	private final SamplerListener[] listeners;

	public PolygonSampleAlg(World world, Resolution resolution, SamplerListener... listeners) {
		this.world = world;
		this.resolution = resolution;
		this.listeners = listeners;
	}

	/** Hands on the ring's points, with points added so that no step is longer than the distance. */
	public void sample(LinearRing ring) {
		List<Coordinate> points = ring.getWaypoints();
		emit(points.get(0));
		for (int i = 1; i < points.size(); i++) {
			World.Sampler sampler = world.getSampler(points.get(i - 1), points.get(i));
			double step = resolution.getDistance();
			int pieces = step > 0 ? (int) Math.ceil(sampler.getDistance() / step) : 1;
			for (int k = 1; k < pieces; k++) emit(sampler.interpolate(k / (double) pieces));
			emit(points.get(i));
		}
	}

	/** The ring with points added so that no two neighbours are further apart than the step. */
	public static LinearRing execute(LinearRing ring, World world, Resolution resolution) {
		List<Coordinate> points = new ArrayList<>();
		new PolygonSampleAlg(world, resolution, points::add).sample(ring);
		return LinearRing.create(points);
	}

	private void emit(Coordinate point) {
		for (SamplerListener listener : listeners) listener.onSample(point);
	}
}
