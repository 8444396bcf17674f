/*
 * Finds conflicts between laps of different missions by brute force. run places every lap's time
 * span on a TimeLine2D. For each interval shared by two or more laps, it checks every ordered pair
 * from different missions with the detect overload that matches their kinds. Each detected time
 * range goes through makeConflict into one ConflictHandler per mission pair, reachable from both
 * missions. After all intervals, each distinct handler becomes one PartakeConflict. run may be
 * called once, and getGroupedConflicts only after it has finished without error.
 */
package es.galmevik.partake;

import es.galmevik.geom.Airblock;
import es.galmevik.geom.Coordinate;
import es.galmevik.geom.LinearRing;
import es.galmevik.geom.PolygonSampleAlg;
import es.galmevik.geom.Resolution;
import es.galmevik.geom.S2_Polygon_Intersection;
import es.galmevik.geom.S2_Utils_Spherical;
import es.galmevik.geom.World;
import es.galmevik.geom.World_Spherical;
import es.galmevik.util.collection.BidiHashMap;
import es.galmevik.util.collection.C;
import es.galmevik.util.math.TimeLine1D;
import es.galmevik.util.math.TimeLine2D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math4.util.FastMath;

class PartakeDetectionImpl_Dummy implements PartakeDetection {

	private World worldRadians;
	private double radius;
	private final Set<PartakeMission.PartakeMissionDetection> missions;
	private TimeLine2D<PartakeMission.Lap> laps;
	private State state = State.IDLE;
	/**
	 * Maps mission to peer mission to handler. One handler object is stored under both a→b and
	 * b→a, so each mission pair has a single handler.
	 */
	private Map<PartakeMission, HashMap<PartakeMission, ConflictHandler>> conflicts = new HashMap<>();
	private List<PartakeConflict> groupedConflicts = new ArrayList<>();
	/**
	 * Airblock lap pairs already known to conflict, or not, stored in both orders so a lookup
	 * works whichever lap comes first. The footprint result does not depend on time, so later
	 * intervals reuse it.
	 */
	private final BidiHashMap<PartakeMission.LapAirblock, PartakeMission.LapAirblock> cacheConflicted = new BidiHashMap<>();
	private final BidiHashMap<PartakeMission.LapAirblock, PartakeMission.LapAirblock> cacheNotConflicted = new BidiHashMap<>();


	PartakeDetectionImpl_Dummy(World_Spherical worldRadians, Set<PartakeMission.PartakeMissionDetection> missions) {
		this.worldRadians = worldRadians;
		this.radius = worldRadians.getRadius();
		this.missions = missions;
	}


	@Override
	public void run() {
		// An instance runs once; any state other than IDLE, including DONE and ERROR, throws.
		if (state != State.IDLE)
			throw new IllegalStateException();
		state = State.RUNNING;

		try {
			laps = new TimeLine2D<>();
			for (PartakeMission.PartakeMissionDetection mission : missions) {
				for (PartakeMission.Lap lap : mission.getLaps()) {
					laps.addOpen(lap, lap.getBegin(), lap.getEnd());
				}
			}

			// Each interval carries a start, an end and its laps in objects; an interval with a
			// single lap has no pair to check.
			for (TimeLine2D.Interval2D<PartakeMission.Lap> interval : C.iterable(laps.getOpenIntervals())) {
				if (interval.objects.size() > 1) {

					for (PartakeMission.Lap lap1 : interval.objects) {
						for (PartakeMission.Lap lap2 : interval.objects) {
							// Both loops walk the whole list, so each pair from different missions
							// is visited twice, once in each order.
							if (lap1 == lap2 || lap1.getMission() == lap2.getMission()) {
								continue;
							}

							if (lap1 instanceof PartakeMission.LapTrajectory) {
								if (lap2 instanceof PartakeMission.LapTrajectory) {
									detect((PartakeMission.LapTrajectory) lap1, (PartakeMission.LapTrajectory) lap2, interval.start, interval.end);
								} else {
									detect((PartakeMission.LapTrajectory) lap1, (PartakeMission.LapAirblock) lap2, interval.start, interval.end);
								}
							} else {
								if (lap2 instanceof PartakeMission.LapTrajectory) {
									// The mixed overload takes the trajectory first, so an
									// airblock-then-trajectory pair is swapped here.
									detect((PartakeMission.LapTrajectory) lap2, (PartakeMission.LapAirblock) lap1, interval.start, interval.end);
								} else {
									detect((PartakeMission.LapAirblock) lap1, (PartakeMission.LapAirblock) lap2, interval.start, interval.end);
								}
							}
						}
					}
				}
			}

			// GROUPED CONFLICTS
			Set<ConflictHandler> dejavu = new HashSet<>();
			// dejavu keeps each handler once, since every handler is stored under both of its
			// missions.
			for (HashMap<PartakeMission, ConflictHandler> conflictsOfMission : conflicts.values()) {
				for (ConflictHandler conflictHandler : conflictsOfMission.values()) {
					if (dejavu.add(conflictHandler)) {
						// The empty list and 0 are fixed here; only the two missions and the
						// conflict intervals come from the handler.
						groupedConflicts.add(new PartakeConflict(
								conflictHandler.mission1,
								conflictHandler.mission2,
								Collections.emptyList(),
								0,
								C.mapArrayList(conflictHandler.fullConflict, x ->
										new PartakeConflict.Interval(
												x.getStart(),
												x.getEnd()
										)
								)
						));
					}
				}
			}

			state = State.DONE;

		} finally {
			// An exception leaves state at RUNNING, and this block turns that into ERROR before
			// the exception propagates.
			if (state == State.RUNNING) {
				state = State.ERROR;
			}
		}
	}


	/**
	 * Samples both trajectories at each integer time in [start, end). It reports each maximal run
	 * of steps where the laps are closer than both minima, each minimum taken as the larger of the
	 * two laps' values.
	 */
	private void detect(PartakeMission.LapTrajectory lap1, PartakeMission.LapTrajectory lap2, long start, long end) {

		// Distances
		double minHorizontalDistance = Math.max(lap1.getMinimumHorizontalSeparation(), lap2.getMinimumHorizontalSeparation());
		double minVerticalDistance = Math.max(lap1.getMinimumVerticalSeparation(), lap2.getMinimumVerticalSeparation());

		// Algorithm
		Long beginConflict = null;
		// For example, a run that starts at time 5 and first fails at time 8 gives makeConflict(5,
		// 8); a run still open at the end is closed at end.
		for (long time = start; time < end; ++time) {
			Coordinate c = lap1.getTrajectory().getCoordAt(time, worldRadians);
			Coordinate c2 = lap2.getTrajectory().getCoordAt(time, worldRadians);
			boolean inConflict = S2_Utils_Spherical.geodesicDistance(c, c2, radius) < minHorizontalDistance
					&& Math.abs(c.getZ() - c2.getZ()) < minVerticalDistance;
			if (inConflict && beginConflict == null)
				beginConflict = time;
			else if (!inConflict && beginConflict != null) {
				makeConflict(lap1, lap2, beginConflict, time);
				beginConflict = null;
			}
		}
		if (beginConflict != null) {
			makeConflict(lap1, lap2, beginConflict, end);
		}
	}

	private void detect(PartakeMission.LapTrajectory lap1, PartakeMission.LapAirblock lap2, long start, long end) {

		// Distances
		double minHorizontalDistance = Math.max(lap1.getMinimumHorizontalSeparation(), lap2.getMinimumHorizontalSeparation());
		double minVerticalDistance = Math.max(lap1.getMinimumVerticalSeparation(), lap2.getMinimumVerticalSeparation());

		// Algorithm
		Long beginConflict = null;
		Airblock original = lap2.getAirblock();
		// The airblock ring is resampled once, before the time loop, using Resolution.byDist of a
		// quarter of the horizontal minimum; a minimum of 8 gives 2.
		LinearRing lr = PolygonSampleAlg.execute(original.getOuterLinearRing(), worldRadians, Resolution.byDist(minHorizontalDistance / 4));
		Airblock sampled = Airblock.create(lr, original.getBottomHeight(), original.getTopHeight());
		for (long time = start; time < end; ++time) {
			Coordinate c = lap1.getTrajectory().getCoordAt(time, worldRadians);
			// Inside the footprint and within the vertical band of the airblock
			boolean inConflict = S2_Polygon_Intersection.intersects(original, c) && c.getZ() > original.getBottomHeight() - minVerticalDistance && c.getZ() < original.getTopHeight() + minVerticalDistance;
			if (!inConflict) {
				// Near the sampled border and within the vertical band of the airblock
				for (Coordinate c2 : sampled.getOuterLinearRing()) {
					if (S2_Utils_Spherical.geodesicDistance(c, c2, radius) < minHorizontalDistance && c.getZ() > original.getBottomHeight() - minVerticalDistance && c.getZ() < original.getTopHeight() + minVerticalDistance) {
						inConflict = true;
						break;
					}
				}
			}
			if (inConflict && beginConflict == null)
				beginConflict = time;
			else if (!inConflict && beginConflict != null) {
				makeConflict(lap1, lap2, beginConflict, time);
				beginConflict = null;
			}
		}
		if (beginConflict != null) {
			makeConflict(lap1, lap2, beginConflict, end);
		}
	}

	/**
	 * Decides once per airblock pair whether the two conflict, independent of time, and records
	 * the whole interval [start, end) when they do.
	 */
	private void detect(PartakeMission.LapAirblock lap1, PartakeMission.LapAirblock lap2, long start, long end) {
		if (cacheNotConflicted.contains(lap1, lap2))
			return;
		if (cacheConflicted.contains(lap1, lap2)) {
			makeConflict(lap1, lap2, start, end);
			return;
		}

		// DISTANCES
		double minHorizontalDistance = Math.max(lap1.getMinimumHorizontalSeparation(), lap2.getMinimumHorizontalSeparation());
		double minVerticalDistance = Math.max(lap1.getMinimumVerticalSeparation(), lap2.getMinimumVerticalSeparation());

		// Vertical
		double min1 = lap1.getAirblock().getBottomHeight();
		double min2 = lap2.getAirblock().getBottomHeight();
		double max1 = lap1.getAirblock().getTopHeight();
		double max2 = lap2.getAirblock().getTopHeight();
		// Gap between the altitude ranges, negative when they overlap. A pair separated by more
		// than the minimum returns before either cache is written.
		double verticalSeparation = FastMath.max(min1, min2) - FastMath.min(max1, max2);
		if (verticalSeparation > minVerticalDistance) {
			return;
		}


		// Algorithm
		Airblock original1 = lap1.getAirblock();
		LinearRing lr1 = PolygonSampleAlg.execute(original1.getOuterLinearRing(), worldRadians, Resolution.byDist(minHorizontalDistance / 4));
		Airblock sampled1 = Airblock.create(lr1, original1.getBottomHeight(), original1.getTopHeight());

		Airblock original2 = lap2.getAirblock();
		LinearRing lr2 = PolygonSampleAlg.execute(original2.getOuterLinearRing(), worldRadians, Resolution.byDist(minHorizontalDistance / 4));
		Airblock sampled2 = Airblock.create(lr2, original2.getBottomHeight(), original2.getTopHeight());

		boolean inConflict = false;

		// Containment
		for (Coordinate c1 : original1.getOuterLinearRing()) {
			inConflict = S2_Polygon_Intersection.intersects(original2, c1);
			if (inConflict)
				break;
		}
		if (!inConflict)
			for (Coordinate c2 : original2.getOuterLinearRing()) {
				inConflict = S2_Polygon_Intersection.intersects(original1, c2);
				if (inConflict)
					break;
			}

		// If containment fails, any pair of sampled vertices closer than the horizontal minimum
		// counts. break leaves only the inner loop, but inConflict is not reset afterwards.
		if (!inConflict)
			for (Coordinate c1 : sampled1.getOuterLinearRing()) {
				for (Coordinate c2 : sampled2.getOuterLinearRing()) {
					if (S2_Utils_Spherical.geodesicDistance(c1, c2, radius) < minHorizontalDistance) {
						inConflict = true;
						break;
					}
				}
			}

		if (inConflict) {
			// Both orders are peered so that contains finds the pair either way round.
			cacheConflicted.peer(lap1, lap2);
			cacheConflicted.peer(lap2, lap1);
			makeConflict(lap1, lap2, start, end);
		} else {
			cacheNotConflicted.peer(lap1, lap2);
			cacheNotConflicted.peer(lap2, lap1);
		}
	}

	/**
	 * Finds or creates the single handler shared by both missions and adds [start, end) to it. A
	 * handler present in only one direction breaks the invariant and throws RuntimeException.
	 */
	private void makeConflict(PartakeMission.Lap lap1, PartakeMission.Lap lap2, long start, long end) {
		HashMap<PartakeMission, ConflictHandler> conflicts1 = conflicts.computeIfAbsent(lap1.getMission(), k -> new HashMap<>());
		HashMap<PartakeMission, ConflictHandler> conflicts2 = conflicts.computeIfAbsent(lap2.getMission(), k -> new HashMap<>());

		ConflictHandler ch;
		ConflictHandler ch1 = conflicts1.get(lap2.getMission());
		ConflictHandler ch2 = conflicts2.get(lap1.getMission());

		if (ch1 == null && ch2 == null) {
			ch = new ConflictHandler(lap1.getMission(), lap2.getMission());
			conflicts1.put(lap2.getMission(), ch);
			conflicts2.put(lap1.getMission(), ch);
		} else if (ch1 == null || ch2 == null) {
			throw new RuntimeException();
		} else {
			ch = ch1;
		}

		ch.addConflict(start, end);
	}



	@Override
	public State getState() {
		return state;
	}

	@Override
	public List<PartakeConflict> getGroupedConflicts() {
		if (state != State.DONE)
			throw new IllegalStateException();
		return groupedConflicts;
	}

	/**
	 * Holds the two missions, in the order of their first conflict, and a TimeLine1D of all their
	 * conflict ranges. How overlapping ranges combine is left to TimeLine1D.addOpen.
	 */
	public class ConflictHandler {
		PartakeMission mission1;
		PartakeMission mission2;
		TimeLine1D fullConflict = TimeLine1D.create();

		public ConflictHandler(PartakeMission mission1, PartakeMission mission2) {
			this.mission1 = mission1;
			this.mission2 = mission2;
		}

		public void addConflict(long start, long end) {
			fullConflict.addOpen(start, end);
		}
	}
}
