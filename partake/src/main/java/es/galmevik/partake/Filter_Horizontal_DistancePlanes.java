/*
 * Filters pairs of laps by horizontal proximity on a sphere, returning true to dismiss a pair and
 * false to keep it as a possible conflict. test takes the threshold from the override or, failing
 * that, from the larger of the two laps' horizontal separations. It then dispatches on whether
 * each lap is a trajectory or an airblock to one of three distancePlane overloads. Each overload
 * returns true at the first check that finds the shapes too close or crossing, trying vertex
 * distances and crossings before the perpendicular vertex-to-side distances from
 * distanceUsingPlanes. Verdicts for two airblocks are cached per lap pair, and the setters return
 * this for chaining.
 */
package es.galmevik.partake;

import es.galmevik.geom.Airblock;
import es.galmevik.geom.Cell;
import es.galmevik.geom.Coordinate;
import es.galmevik.geom.CoordinateTransform;
import es.galmevik.geom.S2_Polygon_Intersection;
import es.galmevik.geom.S2_Utils_Spherical;
import es.galmevik.geom.S2_Utils_Spherical_Intersection;
import es.galmevik.geom.Trajectory;
import es.galmevik.geom.gov.nasa.worldwind.geom.Vec4;
import es.galmevik.partake.PartakeDetection.Filter;
import es.galmevik.partake.PartakeDetection.Handle;
import es.galmevik.partake.PartakeMission.LapAirblock;
import es.galmevik.partake.PartakeMission.LapTrajectory;
import es.galmevik.util.collection.BidiHashMap;

import java.util.List;
import java.util.Objects;

import org.apache.commons.math4.util.FastMath;

public class Filter_Horizontal_DistancePlanes implements Filter {

	/**
	 * Holds airblock lap pairs found in conflict, each stored under both argument orders. The keys
	 * are the laps only, not the cells, the fast flag or the distance in force.
	 */
	private final BidiHashMap<LapAirblock, LapAirblock> cacheConflicted = new BidiHashMap<>();

	/**
	 * Holds airblock lap pairs found clear, filled the same way; test reads it before
	 * cacheConflicted.
	 */
	private final BidiHashMap<LapAirblock, LapAirblock> cacheNotConflicted = new BidiHashMap<>();

	/**
	 * When set, two laps in the same cell, or an airblock lying wholly inside its cell, are kept
	 * as conflicts without any geometry being computed.
	 */
	private boolean fast = false;

	/**
	 * A non-null value replaces the per-lap minimum separations as the distance threshold.
	 */
	private Float overrideHorizontalDistance;

	public Filter_Horizontal_DistancePlanes setFast(final boolean fast) {
		this.fast = fast;
		return this;
	}

	public Filter_Horizontal_DistancePlanes setOverrideHorizontalDistance(final Float overrideHorizontalDistance) {
		this.overrideHorizontalDistance = overrideHorizontalDistance;
		return this;
	}

	@Override
	public boolean test(final Handle algorithm, final Cell cell1, final Cell cell2, final LapInACell lap1,
			final LapInACell lap2) {

		boolean isSameCell = Objects.equals(cell1, cell2);
		// Returning false keeps the pair, so in fast mode sharing a cell alone is enough to keep
		// it.
		if (fast && isSameCell)
			return false;

		final float minDistance;
		if (overrideHorizontalDistance != null)
			minDistance = overrideHorizontalDistance;
		else {
			final double minDistance1 = lap1.getMinimumHorizontalSeparation();
			final double minDistance2 = lap2.getMinimumHorizontalSeparation();
			// The stricter of the two separations applies: 5 and 8 give 8.
			minDistance = (float) Math.max(minDistance1, minDistance2);
		}

		if (lap1.getLap() instanceof LapTrajectory && lap2.getLap() instanceof LapTrajectory) {
			final boolean conflict = distancePlane(lap1.getSubTrajectory(), lap2.getSubTrajectory(), minDistance,
					algorithm.getWorldRadius());
			return !conflict;
		} else if (lap1.getLap() instanceof LapTrajectory && lap2.getLap() instanceof LapAirblock) {
			// This reads as (fast && inside) || distancePlane, so in fast mode an airblock fully
			// inside its cell skips the geometry.
			final boolean conflict = fast && lap2.isAirblockFullyInside(cell2) || distancePlane(lap1.getSubTrajectory(),
					lap2.getAirblock(), minDistance, algorithm.getWorldRadius());
			return !conflict;
		} else if (lap1.getLap() instanceof LapAirblock && lap2.getLap() instanceof LapTrajectory) {
			// This mirrors the case above with the roles swapped; the trajectory is always passed
			// to distancePlane first.
			final boolean conflict = fast && lap1.isAirblockFullyInside(cell1) || distancePlane(lap2.getSubTrajectory(),
					lap1.getAirblock(), minDistance, algorithm.getWorldRadius());
			return !conflict;
		} else if (lap1.getLap() instanceof LapAirblock && lap2.getLap() instanceof LapAirblock) {

			// A cached verdict applies to this lap pair whatever the cells, so later cell pairs of
			// the same two airblocks skip the geometry.
			if (cacheNotConflicted.contains((LapAirblock) lap1.getLap(), (LapAirblock) lap2.getLap())) {
				return true;
			}
			if (cacheConflicted.contains((LapAirblock) lap1.getLap(), (LapAirblock) lap2.getLap())) {
				return false;
			}

			// In fast mode either airblock being fully inside its cell counts as a conflict, and
			// that shortcut verdict is cached like a computed one.
			final boolean conflict = fast && (lap1.isAirblockFullyInside(cell1) || lap2.isAirblockFullyInside(cell2))
					|| distancePlane(lap1.getAirblock(), lap2.getAirblock(), minDistance,
							algorithm.getWorldRadius());

			if (conflict) {
				// The verdict is stored under both orders so that test finds it when the laps
				// arrive swapped.
				cacheConflicted.peer((LapAirblock) lap1.getLap(), (LapAirblock) lap2.getLap());
				cacheConflicted.peer((LapAirblock) lap2.getLap(), (LapAirblock) lap1.getLap());
			} else {
				cacheNotConflicted.peer((LapAirblock) lap1.getLap(), (LapAirblock) lap2.getLap());
				cacheNotConflicted.peer((LapAirblock) lap2.getLap(), (LapAirblock) lap1.getLap());
			}

			return !conflict;
		} else {
			// Only trajectory and airblock laps are handled; any other combination fails here.
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Brute-force check of every pair of points, n times m geodesic distances, that stops at the
	 * first pair strictly closer than minDist; an empty list gives false.
	 */
	private boolean anyVertexPairCloser(final List<Coordinate> points1, final List<Coordinate> points2, final float minDist,
			final double radius) {
		for (final Coordinate c1 : points1) {
			for (final Coordinate c2 : points2) {
				final double dist = S2_Utils_Spherical.geodesicDistance(c1, c2, radius);
				if (dist < minDist)
					return true;
			}
		}

		return false;
	}

	/**
	 * True when c3r lies within minDist of the great-circle segment c1r-c2r at a foot point inside
	 * the segment. Endpoint distances are left to anyVertexPairCloser.
	 */
	public boolean distanceUsingPlanes(final Coordinate c1r, final Coordinate c2r, final Coordinate c3r,
			final float minDist, final double radius) {

		final double lat1 = c1r.getY();
		final double lon1 = c1r.getX();

		final double lat2 = c2r.getY();
		final double lon2 = c2r.getX();

		final double lat3 = c3r.getY();
		final double lon3 = c3r.getX();

		// Coincident endpoints define no great circle, so a zero-length segment contributes
		// nothing here; its vertex is still covered by anyVertexPairCloser.
		if (S2_Utils_Spherical.checkEquals(lat1, lon1, lat2, lon2))
			return false;

		// This is the normal of the plane holding the segment's great circle.
		Vec4 normalVectorFirstPlane = S2_Utils_Spherical.precisionCrossProduct(lat1, lon1, lat2, lon2);

		Vec4 normalVectorSecondPlane = CoordinateTransform.toCartasianCoordinatesUnitSphere(lat3, lon3).normalize3();
		// (n × p) × n equals p|n|² minus n(n·p), which is the point projected onto the
		// great-circle plane, giving the direction of its nearest point on the full circle.
		normalVectorSecondPlane = normalVectorFirstPlane.cross3(normalVectorSecondPlane);
		normalVectorSecondPlane = normalVectorSecondPlane.cross3(normalVectorFirstPlane);

		final double lati1 = CoordinateTransform.toSphericalCoordsLat(normalVectorSecondPlane.x,
				normalVectorSecondPlane.y, normalVectorSecondPlane.z);
		final double loni1 = CoordinateTransform.toSphericalCoordsLon(normalVectorSecondPlane.x,
				normalVectorSecondPlane.y, normalVectorSecondPlane.z);

		final double geoAngularDist = S2_Utils_Spherical.geodesicAngularDistance(lat1, lon1, lat2, lon2);

		// The foot only counts when it lies between the endpoints, tested against the segment's
		// own angular length.
		if (S2_Utils_Spherical.checkPointInSegmentByDistance(lat1, lon1, lat2, lon2, lati1, loni1, geoAngularDist)) {
			return S2_Utils_Spherical.geodesicDistance(lat3, lon3, lati1, loni1, radius) < minDist;
		}

		// Otherwise the point opposite the foot on the same great circle is tried, with its
		// latitude negated and its longitude shifted by π.
		final double loni2 = FastMath.signum(lati1) < 0.0 ? loni1 + Math.PI : loni1 - Math.PI;
		final double lati2 = -lati1;

		if (S2_Utils_Spherical.checkPointInSegmentByDistance(lat1, lon1, lat2, lon2, lati2, loni2, geoAngularDist)) {
			return S2_Utils_Spherical.geodesicDistance(lat3, lon3, lati2, loni2, radius) < minDist;
		}

		// When neither candidate lies inside the segment, the nearest point is an endpoint, which
		// the vertex check handles.
		return false;
	}

	/**
	 * Trajectory against trajectory: vertex pairs first, then crossing legs, then every vertex
	 * against every leg of the other path.
	 */
	public boolean distancePlane(final Trajectory segment1, final Trajectory segment2, final float minDist,
			final double radius) {

		final List<Coordinate> waypoints1 = segment1.getWaypoints();
		final List<Coordinate> waypoints2 = segment2.getWaypoints();

		// Vertex distances also cover paths with a single waypoint, where the leg loops below run
		// zero times.
		if (anyVertexPairCloser(waypoints1, waypoints2, minDist, radius))
			return true;

		// Intersection between legs
		for (int i = 0; i < waypoints1.size() - 1; i++) {
			for (int j = 0; j < waypoints2.size() - 1; j++) {
				// Crossing legs are a conflict at any threshold, because two legs can cross while
				// every vertex stays far from the other path.
				if (S2_Utils_Spherical_Intersection.intersectionSegments(waypoints1.get(i),
						waypoints1.get(i + 1), waypoints2.get(j), waypoints2.get(j + 1), null))
					return true;
			}
		}

		// Both directions are needed, since the vertex nearest the other path's leg may belong to
		// either path.
		for (final Coordinate coordinate : waypoints1) {
			for (int j = 0; j < waypoints2.size() - 1; j++) {
				if (distanceUsingPlanes(waypoints2.get(j), waypoints2.get(j + 1), coordinate, minDist, radius))
					return true;
			}
		}

		for (final Coordinate coordinate : waypoints2) {
			for (int j = 0; j < waypoints1.size() - 1; j++) {
				if (distanceUsingPlanes(waypoints1.get(j), waypoints1.get(j + 1), coordinate, minDist, radius))
					return true;
			}
		}

		return false;

	}

	/**
	 * Compares a trajectory with an airblock footprint; heights play no part.
	 */
	public boolean distancePlane(final Trajectory segment1, final Airblock airblock, final float minDist,
			final double radius) {

		final List<Coordinate> waypoints1 = segment1.getWaypoints();
		// Sides are formed from consecutive entries of getCoordinates(), while the containment
		// test uses the outer ring.
		final List<Coordinate> airblockPoints = airblock.getCoordinates();

		if (anyVertexPairCloser(waypoints1, airblockPoints, minDist, radius))
			return true;

		for (final Coordinate coordinate : waypoints1) {
			// A trajectory vertex inside the footprint is a conflict even when every side is far
			// from it.
			if (S2_Polygon_Intersection.intersects(airblock.getOuterLinearRing(), coordinate))
				return true;
		}

		// Intersection between sides
		for (int i = 0; i < airblockPoints.size() - 1; i++) {
			for (int j = 0; j < waypoints1.size() - 1; j++) {
				if (S2_Utils_Spherical_Intersection.intersectionSegments(airblockPoints.get(i),
						airblockPoints.get(i + 1), waypoints1.get(j), waypoints1.get(j + 1), null))
					return true;
			}
		}

		// Distance between every trajectory vertex and the airblock sides
		for (final Coordinate coordinate : waypoints1) {
			for (int j = 0; j < airblockPoints.size() - 1; j++) {
				if (distanceUsingPlanes(airblockPoints.get(j), airblockPoints.get(j + 1), coordinate, minDist, radius))
					return true;
			}
		}

		// Distance between every airblock vertex and the trajectory sides
		for (final Coordinate airblockPoint : airblockPoints) {
			for (int j = 0; j < waypoints1.size() - 1; j++) {
				if (distanceUsingPlanes(waypoints1.get(j), waypoints1.get(j + 1), airblockPoint, minDist, radius))
					return true;
			}
		}

		return false;
	}

	/**
	 * Compares two footprints on their outer rings only; heights are not compared here.
	 */
	public boolean distancePlane(final Airblock airblock1, final Airblock airblock2, final float minDist,
			final double radius) {

		final List<Coordinate> airblock1Points = airblock1.getOuterLinearRing().getWaypoints();
		final List<Coordinate> airblock2Points = airblock2.getOuterLinearRing().getWaypoints();

		if (anyVertexPairCloser(airblock1Points, airblock2Points, minDist, radius))
			return true;

		// If an airblock vertex is inside other airblock
		for (final Coordinate airblock1Point : airblock1Points) {
			// Containment in both directions catches one footprint lying wholly inside the other,
			// where no sides cross and every vertex may be far apart.
			if (S2_Polygon_Intersection.intersects(airblock2.getOuterLinearRing(), airblock1Point))
				return true;
		}

		// If an airblock vertex is inside other airblock
		for (final Coordinate airblock2Point : airblock2Points) {
			if (S2_Polygon_Intersection.intersects(airblock1.getOuterLinearRing(), airblock2Point))
				return true;
		}

		// Intersection between sides
		for (int i = 0; i < airblock1Points.size() - 1; i++) {
			for (int j = 0; j < airblock2Points.size() - 1; j++) {
				if (S2_Utils_Spherical_Intersection.intersectionSegments(airblock1Points.get(i),
						airblock1Points.get(i + 1), airblock2Points.get(j), airblock2Points.get(j + 1), null))
					return true;
			}
		}

		// Distance between every airblock1 vertex and the sides from the airblock2
		for (final Coordinate airblock1Point : airblock1Points) {
			for (int j = 0; j < airblock2Points.size() - 1; j++) {
				if (distanceUsingPlanes(airblock2Points.get(j), airblock2Points.get(j + 1), airblock1Point, minDist,
						radius))
					return true;
			}
		}

		// Distance between every airblock2 vertex and the sides from the airblock1
		for (final Coordinate airblock2Point : airblock2Points) {
			for (int j = 0; j < airblock1Points.size() - 1; j++) {
				if (distanceUsingPlanes(airblock1Points.get(j), airblock1Points.get(j + 1), airblock2Point, minDist,
						radius))
					return true;
			}
		}

		return false;
	}
}
