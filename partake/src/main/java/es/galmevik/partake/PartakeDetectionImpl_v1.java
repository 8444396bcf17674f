/*
 * Finds time conflicts between pairs of laps (trajectories and airblocks) that belong to different
 * missions. run() first groups the active laps into buckets by their minimum horizontal
 * separation. For each bucket it puts every lap still pending into a fresh grid, tests pairs that
 * share a cell or sit in surrounding cells against a stack of filters, and records each surviving
 * pair in a ConflictHandler shared by both missions. Once a bucket has been processed its laps
 * leave the pending set, so later buckets do not grid them again. The per-pair handlers become
 * PartakeConflict results only after a successful run, and an instance runs once.
 */
package es.galmevik.partake;

import es.galmevik.geom.Airblock;
import es.galmevik.geom.Cell;
import es.galmevik.geom.Coordinate;
import es.galmevik.geom.Envelope;
import es.galmevik.geom.FixedSizeGridder;
import es.galmevik.geom.Gridder;
import es.galmevik.geom.LineStringSampleAlg;
import es.galmevik.geom.LineStringSampleAlg_Listener_Gridding;
import es.galmevik.geom.PolygonSampleAlg;
import es.galmevik.geom.Resolution;
import es.galmevik.geom.S2_Polygon_Intersection;
import es.galmevik.geom.SamplerListener;
import es.galmevik.geom.Trajectory;
import es.galmevik.geom.World_Spherical;
import es.galmevik.partake.PartakeMission.Lap;
import es.galmevik.partake.PartakeMission.LapAirblock;
import es.galmevik.partake.PartakeMission.LapTrajectory;
import es.galmevik.partake.PartakeMission.PartakeMissionDetection;
import es.galmevik.util.Ptr2;
import es.galmevik.util.collection.C;
import es.galmevik.util.collection.SortedArrayList;
import es.galmevik.util.math.TimeLine1D;
import es.galmevik.util.time.Chrono;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances are single-use: state goes from IDLE to RUNNING and ends in DONE or ERROR, and results
 * can only be read in DONE.
 */
class PartakeDetectionImpl_v1 implements PartakeDetection {

    private final World_Spherical                    worldRadians;
    private final double                             radius;
    private final Collection<PartakeMissionDetection> missions;
    /**
     * Width of the separation bands used to bucket laps, and also the lowest distance any lap is
     * bucketed with.
     */
    private final double                             distanceGrouping;
    /**
     * The four optional filters are skipped when null; when present they run after the lap filter,
     * in field order.
     */
    private final Filter                             trajectoryFilter;
    private final Filter                             clearanceFilter;
    private final Filter                             verticalFilter;
    private final Filter                             horizontalFilter;

    private       State                                    state     = State.IDLE;
    /**
     * Bucket id mapped to the largest separation seen in that bucket and the active laps placed in
     * it.
     */
    private final Map<Integer,Ptr2<Double,List<Lap>>>      classes   = new LinkedHashMap<>();
    /**
     * Every lap of every mission, active or not, that still has to be gridded; a linked set keeps
     * mission order.
     */
    private final Set<Lap>                                 entities  = new LinkedHashSet<>();
    /**
     * Bucket ids ordered by the reversed comparator; run() processes buckets in this order.
     */
    private final SortedArrayList<Integer>                 sortedBuckets = new SortedArrayList<>(SortedArrayList.getDefaultReversedComparator());
    /**
     * Conflicts indexed by mission and then by the other mission; each handler is stored under
     * both directions.
     */
    private final Map<PartakeMission,HashMap<PartakeMission,ConflictHandler>> conflicts = new HashMap<>();
    private final List<PartakeConflict> groupedConflicts = new ArrayList<>();

    PartakeDetectionImpl_v1(final World_Spherical worldRadians, final Collection<PartakeMissionDetection> missions, final Filter trajectoryFilter, final Filter clearanceFilter, final Filter verticalFilter, final Filter horizontalFilter, final double distanceGrouping ) {
        this.worldRadians  = worldRadians;
        this.missions      = missions;
        this.distanceGrouping = distanceGrouping;
        this.trajectoryFilter = trajectoryFilter;
        this.clearanceFilter = clearanceFilter;
        this.verticalFilter = verticalFilter;
        this.horizontalFilter = horizontalFilter;
        this.radius        = worldRadians.getRadius();
    }

    @Override
    public void run() {
        // A second call, or a call after a failure, throws instead of rerunning on stale state.
        if ( state != State.IDLE ) {
            throw new IllegalStateException();
        }
        state = State.RUNNING;
        try {
            classifyLapsInDistances();
            for ( int referenceBucketid : sortedBuckets) {
                final Ptr2<Double, List<Lap>> referenceBucket = classes.get(referenceBucketid);
                final double minimumSeparation = referenceBucket.v1;
                // The lap filter comes first and is built from the current bucket's laps only.
                final Filter_Trajectory_Lap trajectoryLapFilter = new Filter_Trajectory_Lap().setDetectCollection(referenceBucket.v2);
                final List<Filter> filterStack = new ArrayList<>();
                filterStack.add(trajectoryLapFilter);
                if ( trajectoryFilter != null ) {
                    filterStack.add(trajectoryFilter);
                }
                if ( clearanceFilter != null ) {
                    filterStack.add(clearanceFilter);
                }
                if ( verticalFilter != null ) {
                    filterStack.add(verticalFilter);
                }
                if ( horizontalFilter != null ) {
                    filterStack.add(horizontalFilter);
                }
                // Each bucket gets its own grid, built from that bucket's largest separation and
                // the world radius.
                GridHandler grid = new GridHandler(new FixedSizeGridder(minimumSeparation, Double.MAX_VALUE, radius));
                mapRemainingEntitiesIntoGrid(grid);
                executeGrid(grid, filterStack);
                // Laps are removed only after the grid has run, so they still take part in their
                // own bucket's tests. Inactive laps are never in a bucket, so they stay pending
                // and are gridded again for every bucket.
                referenceBucket.v2.forEach(entities::remove);
            }
            // Each handler is reachable from both missions' maps, so the set ensures that exactly
            // one PartakeConflict is emitted per mission pair.
            final Set<ConflictHandler> dejavu = new HashSet<>();
            for (HashMap<PartakeMission,ConflictHandler> missionConflicts : conflicts.values()) {
                for (ConflictHandler handler : missionConflicts.values()) {
                    if ( dejavu.add(handler) ) {
                        groupedConflicts.add(
                            new PartakeConflict(
                                handler.mission1,
                                handler.mission2,
                                C.mapArrayList(handler.forbiddenDomain, i -> new PartakeConflict.Interval(i.getStart(), i.getEnd())),
                                handler.worstClearance.intValue(),
                                C.mapArrayList(handler.fullConflict, i -> new PartakeConflict.Interval(i.getStart(), i.getEnd()))));
                    }
                }
            }
            // Reached only if nothing threw; otherwise the finally block turns RUNNING into ERROR
            // while the exception still propagates.
            state = State.DONE;
        } finally {
            if ( state == State.RUNNING ) {
                state = State.ERROR;
            }
        }
    }

    /**
     * Within a cell, pairs are visited with j greater than i, so each unordered pair in that cell
     * is tested once. Pairs across cells are tested from lap1's side against every lap in each
     * surrounding cell.
     */
    private void executeGrid(GridHandler grid, final List<Filter> filterStack) {
        for ( List<LapInACell_Impl> cellLaps : grid.iterateCells()) {
            for (int i=0;i<cellLaps.size();i++) {
                final LapInACell_Impl lapInACell1 = cellLaps.get(i);
                for ( int j=i+1;j<cellLaps.size();j++) {
                    final LapInACell_Impl lapInACell2 = cellLaps.get(j);
                    // A pair is tested only if at least one lap is active, so two inactive laps
                    // never conflict.
                    if ( lapInACell1.lap.isActive() || lapInACell2.lap.isActive() ) {
                        if ( areTheyInConflict(lapInACell1,lapInACell2,filterStack) ) {
                            makeConflict(lapInACell1,lapInACell2);
                        }
                    }
                }
                //
                //  Neighbour cells
                //
                Iterable<Cell> neighbourCells = grid.gridder.getSurroundingDetection(lapInACell1.cell);
                for ( Cell neighbour : neighbourCells ) {
                    final List<LapInACell_Impl> neighbourCellLaps = grid.getCell(neighbour.x, neighbour.y);
                    // getCell returns null for cells where no lap was placed.
                    if (neighbourCellLaps != null ) {
                        for (LapInACell_Impl lapInACell2 : neighbourCellLaps ) {
                            if ( lapInACell1.lap.isActive() || lapInACell2.lap.isActive() ) {
                                if (areTheyInConflict(lapInACell1, lapInACell2, filterStack)) {
                                    makeConflict(lapInACell1, lapInACell2);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds or creates the single handler for this mission pair and registers it in both
     * directions. For example, a first conflict between missions A and B stores one handler under
     * A→B and B→A, and later A/B or B/A pairs reuse it.
     */
    private void makeConflict(final LapInACell_Impl lap1, final LapInACell_Impl lap2) {
        final HashMap<PartakeMission, ConflictHandler> conflicts1 = this.conflicts.computeIfAbsent(lap1.getMission(),  k->new HashMap<>());
        final HashMap<PartakeMission, ConflictHandler> conflicts2 = this.conflicts.computeIfAbsent(lap2.getMission(),  k->new HashMap<>());
        final ConflictHandler ch1 = conflicts1.get(lap2.getMission());
        final ConflictHandler ch2 = conflicts2.get(lap1.getMission());
        final ConflictHandler ch;
        if ( ch1 == null && ch2 == null ) {
            ch = new ConflictHandler(lap1.getMission(), lap2.getMission());
            conflicts1.put(lap2.getMission(), ch);
            conflicts2.put(lap1.getMission(), ch);
        } else {
            if ( ch1 != null && ch2 != null ) {
                ch = ch1;
            } else {
                // Exactly one direction being present means the two maps disagree, which the code
                // treats as a broken invariant.
                throw new RuntimeException();
            }
        }
        ch.addConflict(lap1, lap2);
    }

    /**
     * Any filter returning true vetoes the pair. A pair is a conflict only when every filter in
     * the stack returns false.
     */
    private boolean areTheyInConflict(final LapInACell_Impl lapInACell1, final LapInACell_Impl lapInACell2, final List<Filter> filterStack) {
        for ( Filter filter : filterStack ) {
            if ( filter.test( handle, lapInACell1.cell, lapInACell2.cell, lapInACell1, lapInACell2) ) {
                return false;
            }
        }
        return true;
    }

    private void mapRemainingEntitiesIntoGrid(GridHandler grid) {
        // Places each pending lap into every cell it touches, with the time window it spends
        // there.
        for( Lap lap : entities ) {
            if ( lap instanceof LapTrajectory ) {
                final LineStringSampleAlg_Listener_Gridding gridding = new LineStringSampleAlg_Listener_Gridding(grid.gridder);
                // The trajectory is sampled and the gridding listener collects the crossed cells
                // and their entry times.
                final LineStringSampleAlg sample = new LineStringSampleAlg(worldRadians, Resolution.byLongM(1L), new SamplerListener[]{gridding});
                sample.sample(((LapTrajectory)lap).getTrajectory());
                List<Cell> cells = gridding.getCells();
                List<Coordinate> times = C.mapArrayList(gridding.getCellEntryTimes(), c -> Coordinate.create3DM(c,(long)c.getM()));
                for ( int i=0;i<cells.size();i++ ) {
                    // Cell i spans from entry time i to entry time i+1, so the time list must hold
                    // one more element than the cell list. For example, cells A and B with times
                    // 0, 40 and 90 give A [0,40] and B [40,90].
                    LapInACell_Impl lapInACell = new LapInACell_Impl(cells.get(i),lap,(long)times.get(i).getM(),(long)times.get(i+1).getM(), false);
                    grid.add(lapInACell);
                }
            } else if ( lap instanceof LapAirblock) {
                final LineStringSampleAlg_Listener_Gridding gridding = new LineStringSampleAlg_Listener_Gridding(grid.gridder);
                // The outer ring is sampled at half a cell side, so the boundary cells it passes
                // through are collected.
                final PolygonSampleAlg sample = new PolygonSampleAlg(worldRadians, Resolution.byDist(grid.gridder.getCellSideLength()/2.), new SamplerListener[]{gridding});
                final LapAirblock lapAirblock = (LapAirblock)lap;
                sample.sample(lapAirblock.getAirblock().getOuterLinearRing());

                // Boundary cells are grouped by row, giving each row's sorted x positions, to
                // scan-fill the interior.
                Map<Integer,SortedArrayList<Integer>> crossingsForEachY = new HashMap<>();
                List<Cell> cells = gridding.getCells();
                for ( Cell cell : cells ) {
                    SortedArrayList<Integer> xs = crossingsForEachY.computeIfAbsent(cell.y, k -> new SortedArrayList<>());
                    xs.add(cell.x);
                }

                for( Map.Entry<Integer,SortedArrayList<Integer>> entry : crossingsForEachY.entrySet() ) {
                    SortedArrayList<Integer> crossings = entry.getValue();
                    // Because the list is sorted, the first and last entries are the row's extreme
                    // boundary cells.
                    int min = crossings.get(0);
                    int max = crossings.get(crossings.size()-1);

                    boolean decisionCalculated = false;
                    boolean inside = false;
                    int y = entry.getKey();
                    for ( int x=min; x <=max; x++ ) {
                        Cell cell = new Cell(x,y);
                        if ( crossings.contains(x) ) {
                            // Boundary cells use the whole airblock time span and are flagged as
                            // not fully inside.
                            LapInACell_Impl lapInACell = new LapInACell_Impl(cell, lap, lapAirblock.getBegin(), lapAirblock.getEnd(), false);
                            grid.add(lapInACell);
                            // Resetting forces a fresh inside test for the next run of
                            // non-boundary cells.
                            decisionCalculated = false;
                        } else {
                            // One centre-point test decides a whole run of cells between two
                            // boundary cells. For example, with crossings {2,3,7} the centre of
                            // cell 4 is tested once, and that answer covers 4, 5 and 6.
                            if ( decisionCalculated == false ) {
                                Envelope e = grid.gridder.getCellBounds(cell);
                                Coordinate c = Coordinate.create2D(e.getMinX() + (e.getMaxX()-e.getMinX())/2., e.getMinY() + (e.getMaxY()-e.getMinY())/2.);
                                inside = S2_Polygon_Intersection.intersects(lapAirblock.getAirblock().getOuterLinearRing(), c);
                                decisionCalculated = true;
                            }
                            if ( inside ) {
                                // Interior cells are flagged as fully inside the airblock.
                                LapInACell_Impl lapInACell = new LapInACell_Impl(cell, lap, lapAirblock.getBegin(), lapAirblock.getEnd(), true);
                                grid.add(lapInACell);
                            }
                        }
                    }

                }


            } else {
                // Only trajectory and airblock laps can be gridded.
                throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * Buckets active laps by distance = max(separation, grouping) and id =
     * max(floor(distance/grouping), 1). With grouping 5, separations 3, 12 and 14 give distances
     * 5, 12 and 14 and ids 1, 2 and 2. Bucket 2 ends with distance 14.
     */
    private void classifyLapsInDistances() {
        for ( PartakeMissionDetection mission : this.missions ) {
            for( Lap lap : mission.getLaps()) {
                if ( lap.isActive() ) {
                    double distance = Math.max(lap.getMinimumHorizontalSeparation(), this.distanceGrouping);
                    int bucketid = Math.max((int) (distance / this.distanceGrouping), 1);
                    Ptr2<Double, List<Lap>> bucket = this.classes.get(bucketid);
                    if (bucket == null) {
                        bucket = new Ptr2<Double, List<Lap>>(distance, new ArrayList<Lap>());
                        this.classes.put(bucketid, bucket);
                    }
                    // A bucket keeps the largest separation of its laps, so its grid cells fit its
                    // most demanding lap.
                    if (distance > bucket.v1) {
                        bucket.v1 = distance;
                    }
                    bucket.v2.add(lap);
                }
            }
            // All laps are added, inactive ones included, so they can still be paired with active
            // laps.
            this.entities.addAll(mission.getLaps());
        }
        sortedBuckets.addAll(classes.keySet());
    }

    /**
     * One lap's presence in one grid cell, with the entry and exit times of that cell. The
     * airblock, sub-trajectory and altitudes are computed lazily and cached.
     */
    class LapInACell_Impl implements LapInACell {

        Cell cell;
        Lap lap;
        long entry;
        long exit;

        private Trajectory subTrajectoryRad;
        private Double maxAlt;
        private Double minAlt;
        private Airblock airblockRad;
        /**
         * True only for interior airblock cells found by the centre test; boundary and trajectory
         * cells pass false.
         */
        private final boolean isAirblockFullyInside;

        public LapInACell_Impl(Cell cell, Lap lap, long entry, long exit, boolean isAirblockFullyInside) {
            this.cell = cell;
            this.lap  = lap;
            this.entry = entry;
            this.exit  = exit;
            this.isAirblockFullyInside = isAirblockFullyInside;
        }

        @Override
        public boolean isTrajectory() {
            return lap instanceof LapTrajectory;
        }

        @Override
        public boolean isAirblock() {
            return lap instanceof LapAirblock;
        }

        @Override
        public Airblock getAirblock() {
            if ( airblockRad == null ) {
                airblockRad = ((LapAirblock)lap).getAirblock();
            }
            return airblockRad;
        }

        @Override
        public Trajectory getSubTrajectory() {
            if ( this.subTrajectoryRad == null ) {
                // Cuts the lap's trajectory to this cell's window [entry, exit], once per
                // instance.
                this.subTrajectoryRad = ((LapTrajectory)this.lap).getTrajectory().getSubtrajectory(this.entry, this.exit, PartakeDetectionImpl_v1.this.worldRadians);
            }
            return this.subTrajectoryRad;
        }

        @Override
        public double getMinimumHorizontalSeparation() {
            return lap.getMinimumHorizontalSeparation();
        }

        @Override
        public double getMinimumVerticalSeparation() {
            return lap.getMinimumVerticalSeparation();
        }

        @Override
        public double getMaxAlt() {
            if ( maxAlt == null ) {
                if ( isAirblock() ) {
                    maxAlt = getAirblock().getTopHeight();
                } else if ( lap instanceof LapTrajectory ) {
                    Trajectory subTraj = getSubTrajectory();
                    if ( subTraj == null ) {
                        throw new RuntimeException();
                    } else {
                        // Scans every waypoint's Z value; with no coordinates the result stays at
                        // -Double.MAX_VALUE.
                        double max = -Double.MAX_VALUE;
                        for ( int i = 0; i < subTraj.getNumberOfCoordinates(); i++ ) {
                            double alt = subTraj.getWaypoints().get(i).getZ();
                            if (alt > max) {
                                max = alt;
                            }
                        }
                        maxAlt = max;
                    }
                } else {
                    throw new UnsupportedOperationException();
                }
            }
            return maxAlt;
        }

        @Override
        public double getMinAlt() {
            if ( minAlt == null ) {
                if ( isAirblock() ) {
                    minAlt = getAirblock().getBottomHeight();
                } else if ( lap instanceof LapTrajectory ) {
                    Trajectory subTraj = getSubTrajectory();
                    if ( subTraj == null ) {
                        throw new RuntimeException();
                    } else {
                        // With no coordinates the result stays at Double.MAX_VALUE.
                        double min = Double.MAX_VALUE;
                        for ( int i=0;i<subTraj.getNumberOfCoordinates();i++ ) {
                            double alt = subTraj.getWaypoints().get(i).getZ();
                            if ( alt<min ) {
                                min=alt;
                            }
                        }
                        minAlt = min;
                    }
                } else {
                    throw new UnsupportedOperationException();
                }
            }
            return minAlt;
        }

        @Override
        public PartakeMissionDetection getMission() {
            return lap.getMission();
        }

        @Override
        public Lap getLap() {
            return this.lap;
        }

        @Override
        public long getEntryTime(Cell cell) {
            // The cell argument is not used because each instance already belongs to a single
            // cell.
            return this.entry;
        }

        @Override
        public long getExitTime(Cell cell) {
            return this.exit;
        }

        @Override
        public boolean isAirblockFullyInside(Cell cell) {
            return this.isAirblockFullyInside;
        }

        @Override
        public boolean isActive() {
            return lap.isActive();
        }
    }

    /**
     * A sparse grid keyed by row y and then by column x; only cells that received a lap exist.
     */
    private class GridHandler {
        private final Map<Integer,Map<Integer,List<LapInACell_Impl>>> grid=new HashMap<>();
        private final Gridder gridder;

        public GridHandler( Gridder gridder ) {
            this.gridder = gridder;
        }

        void add(LapInACell_Impl laps) {
            Map<Integer,List<LapInACell_Impl>> row = grid.computeIfAbsent(laps.cell.y, k->new HashMap<>());
            List<LapInACell_Impl> cellLaps = row.computeIfAbsent(laps.cell.x, k->new ArrayList<>());
            cellLaps.add(laps);
        }

        /**
         * Returns null when the row or the column is absent. Time is added to the shared chrono
         * only when the row exists.
         */
        List<LapInACell_Impl> getCell(int x,int y) {
            final Chrono chrono = new Chrono();
            Map<Integer,List<LapInACell_Impl>> row = grid.get(y);
            if ( row == null ) {
                return null;
            } else {
                List<LapInACell_Impl> cellLaps = row.get(x);
                PartakeDetectionBuilder.getCellChrono += chrono.secs();
                return cellLaps;
            }

        }

        Iterable<List<LapInACell_Impl>> iterateCells() {
            // Visits every non-empty cell list across all rows, in hash-map order.
            return C.iterable(grid.values().stream().flatMap( m->m.values().stream() ));
        }

    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public List<PartakeConflict> getGroupedConflicts() {
        // Results are only meaningful after a successful run.
        if ( state != State.DONE ) {
            throw new IllegalStateException();
        }
        return groupedConflicts;
    }

    /**
     * Gives the filters access to the world and its radius without exposing this class.
     */
    private final Handle handle = new Handle() {
        @Override
        public double getWorldRadius() {
            return radius;
        }

        @Override
        public World_Spherical getWorld() {
            return worldRadians;
        }
    };
    /**
     * Accumulates every conflicting cell pair between two missions: the overlap timeline, the
     * largest overlap, and the forbidden relative shifts.
     */
    public class ConflictHandler {
        PartakeMission mission1;
        PartakeMission mission2;
        TimeLine1D forbiddenDomain = TimeLine1D.create();
        Integer worstClearance;
        TimeLine1D fullConflict = TimeLine1D.create();
        int objectiveMinClearance;

        public ConflictHandler(PartakeMission mission1, PartakeMission mission2 ) {
            this.mission1 = mission1;
            this.mission2 = mission2;

            final int minTolerance1 = mission1.getToleranceLowerBound();
            final int maxTolerance1 = mission1.getToleranceUpperBound();
            final int minTolerance2 = mission2.getToleranceLowerBound();
            final int maxTolerance2 = mission2.getToleranceUpperBound();
            // For example, with tolerances (lower 10, upper 20) for mission 1 and (5, 30) for
            // mission 2, this gives -max(20+5, 10+30) = -40.
            this.objectiveMinClearance = - Math.max( maxTolerance1 + minTolerance2, minTolerance1 + maxTolerance2 );
        }

        public void addConflict(LapInACell_Impl lapInACell1, LapInACell_Impl lapInACell2) {
            // Orients the pair so that the first argument always belongs to mission1, whatever
            // order makeConflict passed.
            if ( lapInACell1.getMission()==mission1 ) {
                update(lapInACell1, lapInACell2);
            } else {
                update(lapInACell2, lapInACell1);
            }
        }

        private void update( LapInACell_Impl lapInACell1, LapInACell_Impl lapInACell2) {
            long te1 = lapInACell1.entry;
            long to1 = lapInACell1.exit;
            long te2 = lapInACell2.entry;
            long to2 = lapInACell2.exit;

            // Each window is widened by its mission's tolerances: the start moves earlier by the
            // lower bound and the end later by the upper bound.
            te1 -= mission1.getToleranceLowerBound();
            to1 += mission1.getToleranceUpperBound();
            te2 -= mission2.getToleranceLowerBound();
            to2 += mission2.getToleranceUpperBound();

            long conflictStart = Math.max(te1,te2);
            long conflictEnd   = Math.min(to1,to2);
            // H is the length of the overlap, and it is negative when the windows are apart. For
            // example, [100,200] and [150,300] give H = 200 - 150 = 50.
            int H = (int)(conflictEnd - conflictStart);
            // Keeps the largest H seen across all cell pairs of the two missions.
            if ( worstClearance == null || H > worstClearance ) {
                worstClearance = H;
            }
            if ( H > 0 ) {
                fullConflict.addOpen(conflictStart,conflictEnd);
            }

            // Shifting mission 1 by d makes the widened windows overlap exactly when te2-to1 < d <
            // to2-te1. With [100,200] and [150,300] that range is -50 < d < 200.
            final int const1 = (int)(te2-to1); // extremo mas bajo conflicto
            final int const2 = (int)(to2-te1); // extremo mas alto conflicto
            final int start;
            final int end;
            // Orders the two bounds so that start is not above end.
            if ( const1 < const2 ) {
                start=const1;
                end=const2;
            } else {
                start=const2;
                end=const1;
            }

            // The lower bound is raised by one before it is added, so the example above adds (-49,
            // 200).
            forbiddenDomain.addOpen(start+1, end);
        }

    }
    
}
