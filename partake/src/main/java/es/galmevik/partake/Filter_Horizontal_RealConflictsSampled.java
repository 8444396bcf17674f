/*
 * Filters pairs of laps by sampling actual positions, returning true to dismiss a pair and false
 * to keep it. test first clips both laps to the time they share in their cells. Trajectory pairs
 * are then compared at each integer time step. A trajectory is checked against an airblock's
 * footprint, boundary and widened height band, and two airblocks by their height gap, vertex
 * containment and boundary proximity. Airblock boundaries are resampled at a quarter of the
 * horizontal separation so that point-to-point distances approximate distances to the sides.
 * Separations are the larger of the two laps' values, and verdicts for airblock pairs are cached
 * in both orders.
 */
package es.galmevik.partake;

import es.galmevik.geom.Airblock;
import es.galmevik.geom.Cell;
import es.galmevik.geom.Coordinate;
import es.galmevik.geom.LinearRing;
import es.galmevik.geom.PolygonSampleAlg;
import es.galmevik.geom.Resolution;
import es.galmevik.geom.S2_Polygon_Intersection;
import es.galmevik.geom.S2_Utils_Spherical;
import es.galmevik.geom.World_Spherical;
import es.galmevik.partake.PartakeDetection.Filter;
import es.galmevik.partake.PartakeDetection.Handle;
import es.galmevik.partake.PartakeMission.LapAirblock;
import es.galmevik.partake.PartakeMission.LapTrajectory;
import es.galmevik.util.collection.BidiHashMap;

import org.apache.commons.math4.util.FastMath;

public class Filter_Horizontal_RealConflictsSampled implements Filter {

	/**
	 * The verdict is reused for every later cell pair of the same two laps.
	 */
	private final BidiHashMap<LapAirblock, LapAirblock> cacheConflicted = new BidiHashMap<>();

	private final BidiHashMap<LapAirblock, LapAirblock> cacheNotConflicted = new BidiHashMap<>();

	@Override
	public boolean test(final Handle algorithm, final Cell cell1, final Cell cell2, final LapInACell lap1,
			final LapInACell lap2) {

		final long begin = Math.max(lap1.getEntryTime(cell1), lap2.getEntryTime(cell2));
		final long end = Math.min(lap1.getExitTime(cell1), lap2.getExitTime(cell2));
		// With no shared time the pair is dismissed: entries 10 and 15 with exits 12 and 20 give
		// begin 15 and end 12.
		if (begin >= end)
			return true;

		if (lap1.getLap() instanceof LapTrajectory && lap2.getLap() instanceof LapTrajectory) {
			final boolean conflict = detectTT(lap1, lap2, begin, end, algorithm.getWorld());
			return !conflict;
		} else if (lap1.getLap() instanceof LapTrajectory && lap2.getLap() instanceof LapAirblock) {
			final boolean conflict = detectTA(lap1, lap2, begin, end, algorithm.getWorld());
			return !conflict;
		} else if (lap1.getLap() instanceof LapAirblock && lap2.getLap() instanceof LapTrajectory) {
			// The arguments are swapped so detectTA always receives the trajectory first.
			final boolean conflict = detectTA(lap2, lap1, begin, end, algorithm.getWorld());
			return !conflict;
		} else if (lap1.getLap() instanceof LapAirblock && lap2.getLap() instanceof LapAirblock) {

			if (cacheNotConflicted.contains((LapAirblock) lap1.getLap(), (LapAirblock) lap2.getLap())) {
				return true;
			}
			if (cacheConflicted.contains((LapAirblock) lap1.getLap(), (LapAirblock) lap2.getLap())) {
				return false;
			}

			final boolean conflict = detectAA(lap1, lap2, begin, end, algorithm.getWorld());
			if (conflict) {
				cacheConflicted.peer((LapAirblock) lap1.getLap(), (LapAirblock) lap2.getLap());
				cacheConflicted.peer((LapAirblock) lap2.getLap(), (LapAirblock) lap1.getLap());
			} else {
				cacheNotConflicted.peer((LapAirblock) lap1.getLap(), (LapAirblock) lap2.getLap());
				cacheNotConflicted.peer((LapAirblock) lap2.getLap(), (LapAirblock) lap1.getLap());
			}
			return !conflict;
		} else
			throw new UnsupportedOperationException();
	}

	private boolean detectTT(final LapInACell lap1, final LapInACell lap2, final long start, final long end,
			final World_Spherical worldRadians) {

		final double minHorizontalDistance = Math.max(lap1.getMinimumHorizontalSeparation(),
				lap2.getMinimumHorizontalSeparation());

		final double minVerticalDistance = Math.max(lap1.getMinimumVerticalSeparation(),
				lap2.getMinimumVerticalSeparation());

		// Takes one sample per time unit and excludes end: begin 100 and end 103 test 100, 101 and
		// 102.
		for (long time = start; time < end; time++) {

			final Coordinate c = lap1.getSubTrajectory().getCoordAt(time, worldRadians);
			final Coordinate c2 = lap2.getSubTrajectory().getCoordAt(time, worldRadians);

			// Both separations must be broken at the same instant, each with a strict comparison.
			final boolean inConflict = S2_Utils_Spherical.geodesicDistance(c, c2,
					worldRadians.getRadius()) < minHorizontalDistance
					&& Math.abs(c.getZ() - c2.getZ()) < minVerticalDistance;
			if (inConflict)
				return true;
		}

		return false;
	}

	private boolean detectTA(final LapInACell lap1, final LapInACell lap2, final long start, final long end,
			final World_Spherical worldRadians) {

		final double minHorizontalDistance = Math.max(lap1.getMinimumHorizontalSeparation(),
				lap2.getMinimumHorizontalSeparation());
		final double minVerticalDistance = Math.max(lap1.getMinimumVerticalSeparation(),
				lap2.getMinimumVerticalSeparation());

		final Airblock original = lap2.getAirblock();
		// The boundary is resampled at a spacing of a quarter of the horizontal separation, so
		// distances to these points approximate the distance to each side.
		LinearRing lr = PolygonSampleAlg.execute(original.getOuterLinearRing(), worldRadians,
				Resolution.byDist(minHorizontalDistance / 4.0D));

		// The sampled copy keeps the original heights; only its ring is read below, and it is
		// rebuilt on every call.
		final Airblock sampled = Airblock.create(lr, original.getBottomHeight(), original.getTopHeight());

		for (long time = start; time < end; time++) {

			final Coordinate c = lap1.getSubTrajectory().getCoordAt(time, worldRadians);

			// A point inside the footprint conflicts within the height band, widened as below.
			boolean inConflict = S2_Polygon_Intersection.intersects(original, c)
					&& c.getZ() > original.getBottomHeight() - minVerticalDistance
					&& c.getZ() < original.getTopHeight() + minVerticalDistance;
			if (!inConflict) {
				for (final Coordinate c2 : sampled.getOuterLinearRing()) {
					if (S2_Utils_Spherical.geodesicDistance(c, c2,
							worldRadians.getRadius()) < minHorizontalDistance) {

						// The band is widened on both ends: a block from 1000 to 2000 with
						// vertical separation 300 accepts heights strictly between 700 and 2300.
						if (c.getZ() > original.getBottomHeight() - minVerticalDistance
								&& c.getZ() < original.getTopHeight() + minVerticalDistance) {
							inConflict = true;
							break;
						}
					}
				}
			}

			if (inConflict)
				return true;
		}

		return false;
	}

	private boolean detectAA(final LapInACell lap1, final LapInACell lap2, final long start, final long end,
			final World_Spherical worldRadians) {

		final double minHorizontalDistance = Math.max(lap1.getMinimumHorizontalSeparation(),
				lap2.getMinimumHorizontalSeparation());
		final double minVerticalDistance = Math.max(lap1.getMinimumVerticalSeparation(),
				lap2.getMinimumVerticalSeparation());

		final double min1 = lap1.getAirblock().getBottomHeight();
		final double min2 = lap2.getAirblock().getBottomHeight();

		final double max1 = lap1.getAirblock().getTopHeight();
		final double max2 = lap2.getAirblock().getTopHeight();

		// A positive value is the height gap between the blocks. For example, 0..1000 and
		// 1500..2000 give 1500 - 1000 = 500, which clears a separation of 300. Overlapping layers
		// give a negative value and go on to the footprint tests.
		final double verticalSeparation = FastMath.max(min1, min2) - FastMath.min(max1, max2);

		if (verticalSeparation > minVerticalDistance)
			return false;

		final Airblock sampled1;
		final Airblock original1 = lap1.getAirblock();
		LinearRing lr1 = PolygonSampleAlg.execute(original1.getOuterLinearRing(), worldRadians,
				Resolution.byDist(minHorizontalDistance / 4.0D));
		sampled1 = Airblock.create(lr1, original1.getBottomHeight(), original1.getTopHeight());


		final Airblock original2 = lap2.getAirblock();
		LinearRing lr2 = PolygonSampleAlg.execute(original2.getOuterLinearRing(), worldRadians,
				Resolution.byDist(minHorizontalDistance / 4.0D));
		final Airblock sampled2 = Airblock.create(lr2, original2.getBottomHeight(), original2.getTopHeight());

		boolean inConflict = false;
		// Vertex containment in both directions catches nested or overlapping footprints before
		// the sampled-distance test.
		for (final Coordinate c1 : original1.getOuterLinearRing()) {
			inConflict = S2_Polygon_Intersection.intersects(original2, c1);
			if (inConflict)
				break;
		}

		if (!inConflict) {
			for (final Coordinate c2 : original2.getOuterLinearRing()) {
				inConflict = S2_Polygon_Intersection.intersects(original1, c2);
				if (inConflict)
					break;
			}
		}

		if (!inConflict) {
			// Compares every sampled point of one ring with every sampled point of the other. The
			// break leaves only the inner loop, but the flag stays set, so the result is
			// unchanged.
			for (final Coordinate c1 : sampled1.getOuterLinearRing()) {

				for (final Coordinate c2 : sampled2.getOuterLinearRing()) {

					if (S2_Utils_Spherical.geodesicDistance(c1, c2, worldRadians.getRadius()) < minHorizontalDistance) {
						inConflict = true;
						break;
					}
				}
			}
		}

		return inConflict;
	}
}
