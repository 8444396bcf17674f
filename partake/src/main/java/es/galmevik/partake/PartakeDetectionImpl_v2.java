/*
 * Finds pairwise conflicts between the laps of several missions. Active laps are grouped into
 * buckets by the horizontal separation they need. For each bucket, from the highest id down, the
 * laps still unprocessed are placed on a grid whose cell side is that bucket's largest separation.
 * Laps in the same cell or in surrounding cells are then passed through a stack of filters. A
 * trajectory lap becomes one entry per cell it visits, with entry and exit times, while an
 * airblock lap becomes inclusive x-runs per grid row. Each pair that passes every filter feeds one
 * ConflictHandler shared by the two missions, and run must be called once, before
 * getGroupedConflicts.
 */
package es.galmevik.partake;

import es.galmevik.geom.Airblock;
import es.galmevik.geom.Coordinate;
import es.galmevik.geom.Envelope;
import es.galmevik.geom.FixedSizeGridder;
import es.galmevik.geom.Gridder;
import es.galmevik.geom.LineStringSampleAlg;
import es.galmevik.geom.LineStringSampleAlg_Listener_Gridding;
import es.galmevik.geom.LineStringSampleAlg_Listener_Gridding2;
import es.galmevik.geom.PolygonSampleAlg;
import es.galmevik.geom.Resolution;
import es.galmevik.geom.S2_Polygon_Intersection;
import es.galmevik.geom.Trajectory;
import es.galmevik.geom.World_Spherical;
import es.galmevik.util.Consumer2;
import es.galmevik.util.O;
import es.galmevik.util.Ptr2;
import es.galmevik.util.collection.C;
import es.galmevik.util.collection.SortedArrayList;
import es.galmevik.util.math.TimeLine1D;
import es.galmevik.util.math.TimeLine2D;
import es.galmevik.util.parallel.Parallel;
import es.galmevik.util.time.Chrono;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.javatuples.Pair;
import org.jetbrains.annotations.NotNull;

/** Grid-based conflict detection between mission laps, processed bucket by bucket of horizontal separation. */
class PartakeDetectionImpl_v2 implements PartakeDetection {

	/**
	 * Used for sampling, distances and sub-trajectories; its radius is cached in radius and
	 * exposed to filters through handle.
	 */
	private final World_Spherical worldRadians;
	private final double radius;

	private final Collection<PartakeMission.PartakeMissionDetection> missions;
	
	/**
	 * Width of a separation bucket: a lap's separation divided by it, truncated and raised to at
	 * least 1, is the bucket id.
	 */
	private final double distanceGrouping;
	/**
	 * When not null, replaces distanceGrouping as the floor applied to a lap's separation before
	 * bucketing.
	 */
	private final Double minimumDistanceGrouping;

	private final PartakeDetection.Filter trajectoryFilter;
	private final PartakeDetection.Filter clearanceFilter;
	private final PartakeDetection.Filter verticalFilter;
	private final PartakeDetection.Filter horizontalFilter;
	
	private final Map<Hint, Object> hints;
	
	/**
	 * Moves IDLE to RUNNING, then to DONE on success or ERROR on any exception.
	 */
	private State state = State.IDLE;
		
	/**
	 * Bucket id mapped to the largest separation seen in the bucket and the active laps in it.
	 */
	private final Map<Integer, Ptr2<Double, List<PartakeMission.Lap>>> classes = new LinkedHashMap<>();
	/**
	 * Every lap of every mission, active or not, still to be gridded; the laps of each bucket are
	 * removed once that bucket's grid is done.
	 */
	private final Set<PartakeMission.Lap> entities = new LinkedHashSet<>();
	/**
	 * Kept in descending order, so the grid with the largest cells is run first.
	 */
	private final SortedArrayList<Integer> sortedBuckets = new SortedArrayList<>(SortedArrayList.getDefaultReversedComparator());
	/**
	 * Each mission pair has one ConflictHandler, stored under both missions so either side finds
	 * it.
	 */
	private final Map<PartakeMission, HashMap<PartakeMission, ConflictHandler>> conflicts = new HashMap<>();
	
	private final List<PartakeConflict> groupedConflicts = new ArrayList<>();
	
	/**
	 * Passed to every filter test so filters can reach the world and its radius.
	 */
	private final Handle handle = new Handle() {
		@Override public World_Spherical getWorld() { return worldRadians; }
		@Override public double getWorldRadius() { return radius; }
	};
	
	PartakeDetectionImpl_v2(
			World_Spherical worldRadians, 
			Collection<PartakeMission.PartakeMissionDetection> missions,
			Filter trajectoryFilter,
			Filter clearanceFilter,
			Filter verticalFilter,
			Filter horizontalFilter,
			double distanceGrouping,
			Double minimumDistanceGrouping,
			Map<PartakeDetection.Hint, Object> hints) {
		this.worldRadians = worldRadians;			
		this.missions = missions;
		this.distanceGrouping = distanceGrouping;
		this.minimumDistanceGrouping = minimumDistanceGrouping;		

		this.trajectoryFilter = trajectoryFilter;
		this.clearanceFilter = clearanceFilter;
		this.verticalFilter = verticalFilter;
		this.horizontalFilter = horizontalFilter;
		
		this.radius = worldRadians.getRadius();
		this.hints = hints;
	}
	
	
	@Override public void run() {
		// A detection runs only once; a second call, or a call after a failure, throws.
		if (state!=State.IDLE) throw new IllegalStateException();		
		state = State.RUNNING;
		
		try {
			classifyLapsInDistances();
			
			for (int referenceBucketid: sortedBuckets) {
				Ptr2<Double, List<PartakeMission.Lap>> referenceBucket = classes.get(referenceBucketid);
				final double minimumSeparation = referenceBucket.v1;
				// First filter of every stack, configured with the current bucket's laps.
				Filter_Trajectory_Lap trajectoryLapFilter = new Filter_Trajectory_Lap()
						.setDetectCollection(referenceBucket.v2);
						
				// Filters are tried in this order, and the first one that returns true rejects the
				// pair.
				final List<Filter> filterStack = new ArrayList<>();
				filterStack.add(trajectoryLapFilter);
				if (trajectoryFilter != null) filterStack.add(trajectoryFilter);
				if (clearanceFilter != null) filterStack.add(clearanceFilter);
				if (verticalFilter != null) filterStack.add(verticalFilter);
				if (horizontalFilter != null) filterStack.add(horizontalFilter);

				// Cell side equals the bucket's largest separation, so laps needing that
				// separation are compared only with their own and surrounding cells.
				final GridHandler grid = new GridHandler(new FixedSizeGridder(minimumSeparation, Double.MAX_VALUE, radius));
				mapRemainingEntitiesIntoGrid(grid);
				
				executeGrid(grid, filterStack);
				
				// Later buckets use smaller cells and no longer contain these laps. For buckets 3
				// and 1, bucket 3's laps are gridded with every lap; bucket 1's grid holds only
				// what remains.
				referenceBucket.v2.forEach(entities::remove);
			}
			
			// The same ConflictHandler is stored under both missions, so this set makes sure each
			// pair of missions is reported only once. A handler that recorded nothing (refining
			// found no conflicting step) is no conflict.
			Set<ConflictHandler> dejavu = new HashSet<>();
			for (HashMap<PartakeMission, ConflictHandler> conflictsOfMission: conflicts.values()) {
				for (ConflictHandler conflictHandler: conflictsOfMission.values()) {
					if (dejavu.add(conflictHandler) && conflictHandler.worstClearance != null)
						groupedConflicts.add(new PartakeConflict(
							conflictHandler.mission1, 
							conflictHandler.mission2, 
							C.mapArrayList(conflictHandler.forbiddenDomain, i -> new PartakeConflict.Interval(i.getStart(), i.getEnd())),
							conflictHandler.worstClearance,
							C.mapArrayList(conflictHandler.fullConflict, i -> new PartakeConflict.Interval(i.getStart(), i.getEnd()))));
					
				}
			}
			
			state = State.DONE;
		} finally {
			// Only a RUNNING state is turned into ERROR, so a DONE state set just above is kept.
			if (state==State.RUNNING) state = State.ERROR;
		}
	}



	/**
	 * Runs executeGrid_cell for every occupied cell, either serially with one shared recycle list
	 * or on a fixed thread pool.
	 */
	private void executeGrid(GridHandler grid, List<PartakeDetection.Filter> filterStack) {
		ArrayList<LapInACell> recycleList = new ArrayList<>();
		
		if (O.toBoolean(hints.getOrDefault(PartakeDetection.Hint.PARALLELIZE, false))) {
			// At most 2*iCPU tasks are outstanding because of the semaphore, so this queue of the
			// same capacity never rejects a submission.
			final ThreadPoolExecutor executor = new ThreadPoolExecutor(Parallel.iCPU, Parallel.iCPU, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(Parallel.iCPU * 2));
			try {
				final Semaphore lock = new Semaphore(Parallel.iCPU * 2);
				final List<Future<?>> tasks = new ArrayList<>();
				grid.iterateCells((mainCell, cellLaps) -> {
							// Bound the number of pending tasks
							try {
								lock.acquire();
							} catch (InterruptedException e) {
								throw new RuntimeException(e);
							}
							// The iterator reuses its list, so each task works on its own copy
							final List<LapInACell> cellLapsCopy = new ArrayList<>(cellLaps);
							tasks.add(executor.submit(() -> {
								try {
									// Each task gets its own recycle list, because getCell clears
									// and refills the list it is handed.
									executeGrid_cell(grid, filterStack, new ArrayList<>(), mainCell, cellLapsCopy);
								} finally {
									lock.release();
								}
							}));
						}
					);
				
				// Wait until every submitted task has released its permit
				for (int i=0; i<Parallel.iCPU * 2; i++) {
					try { 
						lock.acquire();
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
				// A failed task fails the run
				for (Future<?> task: tasks) {
					try {
						task.get();
					} catch (InterruptedException | ExecutionException e) {
						throw new RuntimeException(e);
					}
				}
			} finally {
				executor.shutdown();
			}
		} else {
			// The serial path reuses one recycle list across all cells, as only one getCell result
			// is in use at a time.
			grid.iterateCells((mainCell, cellLaps) -> executeGrid_cell(grid, filterStack, recycleList, mainCell, cellLaps));
		}
	}

	/**
	 * Compares each pair inside the main cell once (j > i), and each lap of the main cell with
	 * every lap of its surrounding cells. Pairs where both laps are inactive are skipped before
	 * the filters run.
	 */
	private void executeGrid_cell(GridHandler grid, List<PartakeDetection.Filter> filterStack, ArrayList<LapInACell> recycleList, es.galmevik.geom.Cell mainCell, List<LapInACell> cellLaps) {
		for (int i=0; i<cellLaps.size(); i++) {
			LapInACell lapInACell1 = cellLaps.get(i);
			
			for (int j=i+1; j<cellLaps.size(); j++) {
				LapInACell lapInACell2 = cellLaps.get(j);
				if (lapInACell1.isActive() || lapInACell2.isActive()) 
					if (areTheyInConflict(mainCell, mainCell, lapInACell1, lapInACell2, filterStack))
						makeConflict(mainCell, mainCell, lapInACell1, lapInACell2);
			}
				
			Iterable<es.galmevik.geom.Cell> neighbourCells = grid.gridder.getSurroundingDetection(mainCell);
			for (es.galmevik.geom.Cell neighbour: neighbourCells) {
				// The result may be the recycle list itself, refilled on the next call, so it is
				// consumed before the next neighbour is fetched.
				List<? extends LapInACell> neighbourCellLaps = grid.getCell(neighbour.x, neighbour.y, recycleList);
				if (neighbourCellLaps != null) {
					for (LapInACell lapInACell2: neighbourCellLaps) {
						if ((lapInACell1.isActive() || lapInACell2.isActive()) && 
								areTheyInConflict(mainCell, neighbour, lapInACell1, lapInACell2, filterStack))
							makeConflict(mainCell, neighbour, lapInACell1, lapInACell2);
					}
				}
			}
		}
	}

	/**
	 * Synchronized because parallel cell tasks record conflicts concurrently. The two lookups must
	 * be both null, giving a new shared handler, or both present.
	 */
	private synchronized void makeConflict(es.galmevik.geom.Cell cell1, es.galmevik.geom.Cell cell2, LapInACell lap1, LapInACell lap2) {
		HashMap<PartakeMission, ConflictHandler> conflicts1 = conflicts.computeIfAbsent(lap1.getMission(), k -> new HashMap<>());
		HashMap<PartakeMission, ConflictHandler> conflicts2 = conflicts.computeIfAbsent(lap2.getMission(), k -> new HashMap<>());

		final ConflictHandler ch1 = conflicts1.get(lap2.getMission());
		final ConflictHandler ch2 = conflicts2.get(lap1.getMission());
		
		final ConflictHandler ch;
		if (ch1==null && ch2 == null) {
			ch = new ConflictHandler(lap1.getMission(), lap2.getMission());
			conflicts1.put(lap2.getMission(), ch);
			conflicts2.put(lap1.getMission(), ch);
		} else
			if (ch1==null || ch2==null) throw new RuntimeException();
			else ch = ch1;
		
		ch.addConflict(cell1, cell2, lap1, lap2);
	}

	/**
	 * A pair is a conflict only when no filter in the stack rejects it.
	 */
	private boolean areTheyInConflict(es.galmevik.geom.Cell cell1, es.galmevik.geom.Cell cell2, LapInACell lapInACell1, LapInACell lapInACell2, List<PartakeDetection.Filter> filterStack) {
		for (Filter filter: filterStack) {
			if (filter.test(handle, cell1, cell2, lapInACell1, lapInACell2)) return false;
		}
		return true;
	}


	/**
	 * Keeps grid rows keyed by y. Each row holds trajectory cells sorted by x and airblock runs on
	 * a TimeLine2D.
	 */
	private class GridHandler {
		/** There is a class to store all intervals in each row, as an optimization to retrieve them efficiently. */ 
		private final Map<Integer, Row> grid = new HashMap<>();
		
		private final Gridder gridder;
		public GridHandler(Gridder gridder) {
			this.gridder = gridder;
		}
		
		void add(Trajectory_LapInACell_Impl lap) {
			Row row = grid.computeIfAbsent(lap.cell.y, (rowIndex)->new Row(rowIndex));
			row.add(lap);
		}		
		
		void add(int cellY, Airblock_LapInARow_Impl lap) {
			Row row = grid.computeIfAbsent(cellY, (rowIndex)->new Row(rowIndex));
			row.add(lap);
		}
		
		List<? extends LapInACell> getCell(int x, int y) {
			return getCell(x, y, null);
		}
		/**
		 * Returns the trajectory laps of cell (x, y) plus the airblock runs covering x. When the
		 * row has no airblocks, the row's own list (or null) is returned directly. Otherwise the
		 * result is built in instanceToRecycle. Elapsed times are added to counters on
		 * PartakeDetectionBuilder.
		 */
		List<? extends LapInACell> getCell(final int x, final int y, List<LapInACell> instanceToRecycle) {
			Chrono chrono = new Chrono();
			Row row = grid.get(y);
			// A row with no laps at all has no entry, so null means an empty cell.
			if (row == null) return null;

			Row.Cell cell = row.findCell(x);
			PartakeDetectionBuilder.getCellFindChrono += chrono.secs();
					
			final List<Trajectory_LapInACell_Impl> cellLaps = cell!=null? cell.laps: null;
			
			if (row.airblockOccupancyXes == null) {
				PartakeDetectionBuilder.getCellAddCellsChrono += chrono.secs();
				PartakeDetectionBuilder.getCellChrono += chrono.secs();
				return cellLaps;
			} else {
				if (instanceToRecycle == null)  
					instanceToRecycle = new ArrayList<>();
				else 
					instanceToRecycle.clear();
			
				if (cellLaps!=null)
					instanceToRecycle.addAll(cellLaps);
				
				PartakeDetectionBuilder.getCellAddCellsChrono += chrono.secs();
				Chrono chrono2 = new Chrono();
				
				// Runs are inclusive on both ends: a run over columns 3..5 is returned for x = 5
				// but not for x = 6.
				for (Airblock_LapInARow_Impl obj: row.airblockOccupancyXes.getOpenObjectsArrayUnsafe(new Airblock_LapInARow_Impl[0])) {
					if (x>=obj.minX && x<=obj.maxX) {
						instanceToRecycle.add(obj);
					}
				}
				
				PartakeDetectionBuilder.getCellTimelineChrono += chrono2.secs();
				PartakeDetectionBuilder.getCellChrono += chrono.secs();
				return instanceToRecycle;
			}
		}
		
		/**
		 * Calls the consumer once per occupied cell of each row. The list it passes is reused
		 * after the consumer returns, which is why executeGrid copies it before handing it to a
		 * task.
		 */
		void iterateCells(Consumer2<es.galmevik.geom.Cell, List<LapInACell>> consumer) {
			ArrayList<LapInACell> tempList = new ArrayList<>();
			for (Row currentRow: grid.values()) {
				int currentY = currentRow.row;
				TimeLine2D<Airblock_LapInARow_Impl> currentTimeLine = currentRow.airblockOccupancyXes;
				SortedArrayList<Row.Cell> currentCols = currentRow.cells;
				
				// A row with only airblocks sends the same object list to every column x in
				// [start, end) of each interval.
				if (currentTimeLine != null && currentCols == null) {
					Iterator<TimeLine2D.Interval2D<Airblock_LapInARow_Impl>> it = currentTimeLine.getOpenIntervals(true);
					while (it.hasNext()) {
						TimeLine2D.Interval2D<Airblock_LapInARow_Impl> interval = it.next();
						List<LapInACell> objs = C.mapArrayList(interval.getObjects());
						for (long currentX = interval.getStart(); currentX<interval.getEnd(); currentX++) {
							es.galmevik.geom.Cell cell = new es.galmevik.geom.Cell((int)currentX, currentY);
							consumer.accept(cell, objs);
						}
					}
				} else if (currentTimeLine == null && currentCols != null) {
					// A row with only trajectories sends each stored cell with a copy of its laps.
					currentCols.forEach(rowCell -> {
						consumer.accept(rowCell.laps.get(0).cell, new ArrayList<>(rowCell.laps));
					});
				} else {
					assert currentTimeLine != null;
					
					// Merge the airblock intervals and the trajectory cells of the row in ascending x order
					Iterator<TimeLine2D.Interval2D<Airblock_LapInARow_Impl>> iteratorIntervals = currentTimeLine.getOpenIntervals(true);
					@NotNull Iterator<Row.Cell> iteratorEntries = currentCols.iterator();
					assert iteratorIntervals.hasNext();
					assert iteratorEntries.hasNext();
					
					TimeLine2D.Interval2D<Airblock_LapInARow_Impl> interval = iteratorIntervals.next();
					Row.Cell entry = iteratorEntries.next();
					// Merges both sources in ascending x. For an interval [2,4) and trajectory
					// cells at 3 and 7, this gives x = 2 with airblocks, x = 3 with both, and x =
					// 7 with trajectories, then stops when both next values are null.
					Integer nextIntervalX = (int)interval.start, nextEntryX = entry.col;
					Integer currentX = Math.min(nextIntervalX, nextEntryX);

					while (currentX != null) {
						if (nextIntervalX != null && nextIntervalX.equals(currentX)) {
							tempList.addAll(interval.getObjects());
							// The interval end is exclusive, so end-1 is its last column, after
							// which the next interval is taken.
							if (currentX == interval.getEnd()-1) {
								interval = iteratorIntervals.hasNext()? iteratorIntervals.next(): null;
								if (interval != null)
									nextIntervalX = (int)interval.getStart();
								else nextIntervalX = null;
							} else nextIntervalX = currentX+1;
						}
						if (nextEntryX != null && nextEntryX.equals(currentX)) {
							tempList.addAll(entry.laps);
							entry = iteratorEntries.hasNext()? iteratorEntries.next(): null;
							if (entry != null)
								nextEntryX = entry.col;
							else nextEntryX = null;
						}
						
						consumer.accept(new es.galmevik.geom.Cell(currentX, currentY), tempList);
						tempList.clear();
						
						if (nextIntervalX==null || nextEntryX==null)
							currentX = nextIntervalX!=null? nextIntervalX: nextEntryX;
						else 
							currentX = Math.min(nextIntervalX, nextEntryX);
					}
				}
			}
		}
		
		private class Row {
			private final int row;
			private Map<PartakeMission.Lap,Airblock_LapInARow_Impl> singleAirblockLapInARow;
			private TimeLine2D<Airblock_LapInARow_Impl> airblockOccupancyXes;
			private SortedArrayList<Cell> cells;
			
			public Row(int row) {
				this.row = row;
			}
			
			public void add(Trajectory_LapInACell_Impl lap) {
				if (cells == null) {
					cells = new SortedArrayList<>(false);
				}
				
				Cell cell;
				// A non-negative index means a cell for this column already exists and is reused.
				// Otherwise the new cell was inserted and needs its list.
				int idx = cells.addIfAbsent(cell = new Cell(lap.cell.x));
				if (idx >= 0) {
					cell = cells.get(idx);
				} else {
					cell.laps = new ArrayList<>();
				}
				cell.laps.add(lap);
			}

			public void add(Airblock_LapInARow_Impl lap) {
				if (airblockOccupancyXes == null) { 
					airblockOccupancyXes = new TimeLine2D<>();
				}
				// Stored half-open as [minX, maxX+1) so the inclusive maxX column is covered.
				airblockOccupancyXes.addOpen(lap, lap.minX, lap.maxX + 1);
			}

			public Cell findCell(int x) {
				return cells != null? cells.find(new Cell(x)): null;
			}

			private class Cell implements Comparable<Cell> {
				private int col;
				private List<Trajectory_LapInACell_Impl> laps;
				
				public Cell(int col) { this.col = col; }
				
				/**
				 * Cells are ordered and matched by column only, which lets findCell search with a
				 * bare Cell(x).
				 */
				@Override public int compareTo(@NotNull Cell cell) { return col - cell.col; }
			}
		}
	}

	/**
	 * Converts every remaining lap into grid entries. A trajectory gets one entry per visited
	 * cell, and an airblock gets one run per covered x-range in each row. Any other lap type
	 * throws.
	 */
	private void mapRemainingEntitiesIntoGrid(GridHandler grid) {
		for (PartakeMission.Lap lap: entities) {			
			if (lap instanceof PartakeMission.LapTrajectory) {			
				LineStringSampleAlg_Listener_Gridding2 gridding = new LineStringSampleAlg_Listener_Gridding2(grid.gridder);
				// The listener collects the visited cells in order, together with the coordinates
				// where each cell was entered and left.
				LineStringSampleAlg sample = new LineStringSampleAlg(worldRadians, Resolution.byLongM(1L), gridding);
				sample.sample(((PartakeMission.LapTrajectory)lap).getTrajectory());
						
				List<es.galmevik.geom.Cell> cells = gridding.getCells();
				List<Pair<Coordinate, Coordinate>> cellChangeTimes = gridding.getCellEntryTimes();
				for (int i=0; i<cells.size(); i++) {
					es.galmevik.geom.Cell cell = cells.get(i);
					Pair<Coordinate, Coordinate> times = cellChangeTimes.get(i);
					
					long entry, exit;
					// The first cell starts at the trajectory's start M, the last cell ends at its
					// end M, and the cells between use their crossing coordinates; all values are
					// truncated to long.
					if (i==0) {
						entry = (long)((PartakeMission.LapTrajectory)lap).getTrajectory().getStart().getM();
						exit = (long)times.getValue1().getM();
					} else if (i==cells.size()-1) {
						entry = (long)times.getValue0().getM();
						exit = (long)((PartakeMission.LapTrajectory)lap).getTrajectory().getEnd().getM();
					} else {
						entry = (long)times.getValue0().getM();
						exit = (long)times.getValue1().getM();							
					}
					Trajectory_LapInACell_Impl lapInACell = new Trajectory_LapInACell_Impl(cells.get(i), (PartakeMission.LapTrajectory)lap, entry, exit);						
					grid.add(lapInACell);
				}
				
			} else if (lap instanceof PartakeMission.LapAirblock){
				PartakeMission.LapAirblock lapAirblock = (PartakeMission.LapAirblock) lap;
				LineStringSampleAlg_Listener_Gridding gridding = new LineStringSampleAlg_Listener_Gridding(grid.gridder);
				// The outline is sampled at half a cell side, and the listener records the cells
				// the boundary passes through.
				PolygonSampleAlg sample = new PolygonSampleAlg(worldRadians, Resolution.byDist(grid.gridder.getCellSideLength()/2.0), gridding);
				sample.sample(lapAirblock.getAirblock().getOuterLinearRing());
				
				// For each row, the sorted x columns the airblock boundary touches.
				Map<Integer, SortedArrayList<Integer>> crossingsForEachY = new HashMap<>();
				List<es.galmevik.geom.Cell> cells = gridding.getCells();
				for (es.galmevik.geom.Cell cell: cells) {
					SortedArrayList<Integer> crossings = crossingsForEachY.computeIfAbsent(cell.y, k -> new SortedArrayList<>());
					crossings.add(cell.x);
				}

				// Join the boundary crossings of each row into runs of cells covered by the airblock
				for (Map.Entry<Integer, SortedArrayList<Integer>> entry: crossingsForEachY.entrySet()) {
					SortedArrayList<Integer> xCrossings = entry.getValue();
					int y = entry.getKey();
					
					// Adjacent crossings extend the run. Across a gap, the cell just after the run
					// is tested against the polygon: if it intersects, the gap is interior and the
					// run continues. Otherwise the run is closed and a new one starts. Crossings
					// 2, 3, 8 give 2..8 or two runs, 2..3 and 8..8.
					int currentIntervalMinX = xCrossings.get(0);
					int currentIntervalMaxX = xCrossings.get(0);
					
					for (int xCrossing: xCrossings) {
						if (currentIntervalMaxX != xCrossing) {
							if (xCrossing > currentIntervalMaxX + 1) {
								es.galmevik.geom.Cell cell = new es.galmevik.geom.Cell(currentIntervalMaxX+1, y);
								Envelope e = grid.gridder.getCellBounds(cell);
								boolean intersection = S2_Polygon_Intersection.intersects(lapAirblock.getAirblock().getOuterLinearRing(), e.toBareLinearRing());
								if (!intersection) {
									Airblock_LapInARow_Impl lapInACell = new Airblock_LapInARow_Impl(
										currentIntervalMinX, currentIntervalMaxX, lap, 
										lapAirblock.getBegin(), lapAirblock.getEnd()
									);
									grid.add(y, lapInACell);
									currentIntervalMinX = xCrossing;
								}
							}
							currentIntervalMaxX = xCrossing;
						}
					}
					// Closes the last run of the row. Every run carries the airblock's begin and
					// end as its entry and exit times.
					Airblock_LapInARow_Impl lapInACell = new Airblock_LapInARow_Impl(
						currentIntervalMinX, currentIntervalMaxX, lap, 
						lapAirblock.getBegin(), lapAirblock.getEnd()
					);
					grid.add(y, lapInACell);
				}
			} else 
				throw new UnsupportedOperationException("Lap type not supported.");
				
		}
	}

	/**
	 * Fills classes, entities and sortedBuckets. With distanceGrouping 100 and no minimum, a lap
	 * needing 250 goes to bucket 2 and one needing 50 is raised to 100 and goes to bucket 1.
	 * Inactive laps get no bucket but still enter entities, so they are gridded and compared
	 * against active laps.
	 */
	private void classifyLapsInDistances() {
		for (PartakeMission.PartakeMissionDetection mission: missions) {
			for (PartakeMission.Lap lap: mission.getLaps()) {
				if (lap.isActive()) {
					final double distance = Math.max(lap.getMinimumHorizontalSeparation(), minimumDistanceGrouping!=null? minimumDistanceGrouping: distanceGrouping);
					
					// Truncation can give 0 when minimumDistanceGrouping is below distanceGrouping
					// (40/100), so ids are raised to 1.
					final int bucketid = Math.max((int)(distance / distanceGrouping), 1);
					Ptr2<Double, List<PartakeMission.Lap>> bucket = classes.get(bucketid);
					if (bucket==null) {
						bucket = new Ptr2<>(distance, new ArrayList<PartakeMission.Lap>());
						classes.put(bucketid, bucket);
					}
					// The bucket keeps its largest distance, which becomes its cell side.
					if (distance > bucket.v1) bucket.v1 = distance;
					
					bucket.v2.add(lap);
				}				
			}
			entities.addAll(mission.getLaps());
		}
		sortedBuckets.addAll(classes.keySet());
	}

	@Override public State getState() { return state; }
	@Override public List<PartakeConflict> getGroupedConflicts() {
		// Results exist only after a successful run.
		if (state != State.DONE) throw new IllegalStateException();
		return groupedConflicts;
	}
	/**
	 * Collects every conflicting cell pair of one mission pair. mission1 is the first lap's
	 * mission when the handler is created.
	 */
	public class ConflictHandler {
		PartakeMission mission1, mission2;
		/**
		 * Holds the integer offsets d with in2-out1 < d < out2-in1: these are the shifts of
		 * mission1's padded window that would overlap mission2's.
		 */
		TimeLine1D forbiddenDomain = TimeLine1D.create();
		/**
		 * Largest H recorded: a positive value is an overlap length and a negative one is a gap.
		 * It stays null if nothing was recorded, and run then reports no conflict.
		 */
		Integer worstClearance;
		TimeLine1D fullConflict = TimeLine1D.create();

		int objectiveMinClearance;
		
		public ConflictHandler(PartakeMission mission1, PartakeMission mission2) {
			this.mission1 = mission1;
			this.mission2 = mission2;
			final int minTolerance1 = mission1.getToleranceLowerBound();
			final int maxTolerance1 = mission1.getToleranceUpperBound();
			final int minTolerance2 = mission2.getToleranceLowerBound();
			final int maxTolerance2 = mission2.getToleranceUpperBound();
			// Computed from the tolerances: lower 5 and upper 10 for mission1, lower 3 and upper 7
			// for mission2, give -max(10+3, 5+7) = -13.
			objectiveMinClearance = -Math.max(maxTolerance1 + minTolerance2, minTolerance1 + maxTolerance2);
		}
		
		public void addConflict(es.galmevik.geom.Cell cell1, es.galmevik.geom.Cell cell2, LapInACell lapInACell1, LapInACell lapInACell2) {
			// Puts mission1's lap first, so the tolerances in update are applied to the matching
			// windows.
			if (lapInACell1.getMission() == mission1) update(cell1, cell2, lapInACell1, lapInACell2);
			else update(cell1, cell2, lapInACell2, lapInACell1);
		}
		
		/**
		 * Uses the cell entry and exit times. With the refining hint and two trajectories, every
		 * pair of integer times is checked against both separations, and each close pair is
		 * recorded as a one-unit window. Otherwise the whole cell windows are recorded.
		 */
		private void update(es.galmevik.geom.Cell cell1, es.galmevik.geom.Cell cell2, LapInACell lapInACell1, LapInACell lapInACell2) {
			long in1 = lapInACell1.getEntryTime(cell1);
			long out1 = lapInACell1.getExitTime(cell1);
			
			long in2 = lapInACell2.getEntryTime(cell2);
			long out2 = lapInACell2.getExitTime(cell2);
			
			System.out.println(O.format("{} {} {} {}", 
					in1, out1, in2, out2
				));
			
			if (O.toBoolean(PartakeDetectionImpl_v2.this.hints.getOrDefault(Hint.TRAJECTORY_CONFLICT_REFINING, false))
					&& lapInACell1.isTrajectory() && lapInACell2.isTrajectory()) {
				final PartakeMission.LapTrajectory lap1 = (PartakeMission.LapTrajectory) lapInACell1.getLap();
				final PartakeMission.LapTrajectory lap2 = (PartakeMission.LapTrajectory) lapInACell2.getLap();
				
				// The stricter of the two laps' separations applies.
				final double minHorizontalDistance = Math.max(lap1.getMinimumHorizontalSeparation(), lap2.getMinimumHorizontalSeparation());
				final double minVerticalDistance = Math.max(lap1.getMinimumVerticalSeparation(), lap2.getMinimumVerticalSeparation());
				
				for (long time1=in1; time1<out1; time1++)
					for (long time2=in2; time2<out2; time2++) {
						final Coordinate c = lapInACell1.getSubTrajectory().getCoordAt(time1, worldRadians);
						final Coordinate c2 = lapInACell2.getSubTrajectory().getCoordAt(time2, worldRadians);
						
						boolean inConflict = (
							worldRadians.getSampler(c, c2).getDistance() < minHorizontalDistance
							&&
							Math.abs(c.getZ() - c2.getZ()) < minVerticalDistance
						);
							
						if (inConflict)
							update(
								cell1, cell2, 
								lapInACell1, lapInACell2, 
								time1, time1 + 1, 
								time2, time2 + 1
							);
					}
			} else update(
				cell1, cell2, 
				lapInACell1, lapInACell2, 
				in1, out1, 
				in2, out2
			);
			
		}

		/**
		 * Widens each window by its mission's tolerances. With [100,120] and tolerances 5 and 10
		 * this becomes [95,130]; against [125,140] with none, H = 130-125 = 5, and fullConflict
		 * gains [125,130). The offsets give -5 and 45, so forbiddenDomain gains (-4,45).
		 */
		private void update(es.galmevik.geom.Cell cell1, es.galmevik.geom.Cell cell2, LapInACell lapInACell1, LapInACell lapInACell2, long in1, long out1, long in2, long out2) {
			in1 += -mission1.getToleranceLowerBound();
			out1 += mission1.getToleranceUpperBound();
			
			in2 += -mission2.getToleranceLowerBound();
			out2 += mission2.getToleranceUpperBound();
			
			long conflictStart = Math.max(in1, in2);
			long conflictEnd = Math.min(out1, out2);
			
			// End minus start of the overlap, negative when the padded windows are apart.
			final int H = (int)(conflictEnd - conflictStart);
			
			if (worstClearance==null || H > worstClearance) worstClearance = H;
			
			if (H > 0) fullConflict.addOpen(conflictStart, conflictEnd);
			
			int const1 = (int)(in2-out1);
			int const2 = (int)(out2-in1);
			int start, end;
			// Ordered so the smaller constant is the start of the forbidden range.
			if (const1 < const2) { start=const1; end=const2; } 
			else { start=const2; end=const1; }

			forbiddenDomain.addOpen(start + 1, end);
		}
	}

	/**
	 * One inclusive column run of a grid row covered by an airblock lap. Its entry and exit times
	 * are the airblock's begin and end for every cell, and its altitudes are read from the
	 * airblock on first use and cached.
	 */
	private static class Airblock_LapInARow_Impl implements LapInACell {
		PartakeMission.Lap lap;
		long entry, exit;
		private Airblock airblockRad;
		private int minX, maxX;
		private Double maxAlt, minAlt;

		public Airblock_LapInARow_Impl(int minX, int maxX, PartakeMission.Lap lap, long entry, long exit) {
			this.minX = minX;
			this.maxX = maxX;
			this.lap = lap;
			this.entry = entry;
			this.exit = exit;
		}
		
		@Override public boolean isTrajectory() { return false; }
		@Override public boolean isAirblock() { return true; }

		@Override public Airblock getAirblock() {
			if (airblockRad == null) {
				airblockRad = ((PartakeMission.LapAirblock)lap).getAirblock();
			}
			return airblockRad;
		}

		@Override public Trajectory getSubTrajectory() { return null; }

		@Override public double getMinimumHorizontalSeparation() { return lap.getMinimumHorizontalSeparation(); }
		@Override public double getMinimumVerticalSeparation() { return lap.getMinimumVerticalSeparation(); }

		@Override public double getMaxAlt() {
			if (maxAlt == null) {
				maxAlt = getAirblock().getTopHeight();
			}
			return maxAlt;
		}
		@Override public double getMinAlt() {
			if (minAlt == null) {
				minAlt = getAirblock().getBottomHeight();
			}
			return minAlt;
		}

		@Override public PartakeMission.PartakeMissionDetection getMission() { return lap.getMission(); }
		@Override public PartakeMission.Lap getLap() { return lap; }
		@Override public long getEntryTime(es.galmevik.geom.Cell cell) { return entry; }
		@Override public long getExitTime(es.galmevik.geom.Cell cell) { return exit; }
		@Override public boolean isAirblockFullyInside(es.galmevik.geom.Cell cell) { return false; }
		@Override public boolean isActive() { return lap.isActive(); }

		/**
		 * Widens this run's columns and altitude bounds to include another run of the same time
		 * window.
		 */
		public void updateCols(Airblock_LapInARow_Impl lap) {
			assert this.entry == lap.entry;
			assert this.exit == lap.exit;
			minX = Math.min(minX, lap.minX);
			maxX = Math.max(maxX, lap.maxX);
			if (minAlt == null || lap.minAlt!=null && lap.minAlt < minAlt) {
				this.minAlt = lap.minAlt;
			}
			if (maxAlt == null || lap.maxAlt!=null && lap.maxAlt > maxAlt) {
				this.maxAlt = lap.maxAlt;
			}
		}
		
	}

	/**
	 * One visit of a trajectory lap to one cell, with the entry and exit M values of that visit.
	 */
	class Trajectory_LapInACell_Impl implements LapInACell { 
		es.galmevik.geom.Cell cell;
		PartakeMission.LapTrajectory lap;
		long entry, exit;
		private Trajectory subTrajectoryRad;
		private Double maxAlt, minAlt;

		public Trajectory_LapInACell_Impl(es.galmevik.geom.Cell cell, PartakeMission.LapTrajectory lap, long entry, long exit) {
			this.cell = cell;
			this.lap = lap;
			this.entry = entry;
			this.exit = exit;
		}
		@Override public boolean isTrajectory() { return true; }
		@Override public boolean isAirblock() { return false; }
		@Override public Airblock getAirblock() { return null; }

		/**
		 * The sub-trajectory for [entry, exit] is cut on first use and cached for the altitude and
		 * refining code.
		 */
		@Override public Trajectory getSubTrajectory() {
			if (subTrajectoryRad == null) {
				subTrajectoryRad = lap.getTrajectory().getSubtrajectory(entry, exit, worldRadians);
			}
			return subTrajectoryRad;
		}
		
		@Override public double getMinimumHorizontalSeparation() { return lap.getMinimumHorizontalSeparation(); }
		@Override public double getMinimumVerticalSeparation() { return lap.getMinimumVerticalSeparation(); }

		@Override public double getMaxAlt() {
			if (maxAlt == null) {
				Trajectory subTraj = getSubTrajectory();
				if (subTraj==null) throw new RuntimeException();
				// Starting from the lowest double means any waypoint altitude replaces it.
				double max = -Double.MAX_VALUE;
				for (int i=0; i<subTraj.getNumberOfCoordinates(); i++) {
					double alt = subTraj.getWaypoints().get(i).getZ();
					if (alt > max) max = alt;
				}
				maxAlt = max;
			}
			return maxAlt;
		}
		
		@Override public double getMinAlt() {
			if (minAlt == null) {
				Trajectory subTraj = getSubTrajectory();
				if (subTraj==null) throw new RuntimeException();
				double min = Double.MAX_VALUE;
				for (int i=0; i<subTraj.getNumberOfCoordinates(); i++) {
					double alt = subTraj.getWaypoints().get(i).getZ();
					if (alt < min) min = alt;
				}
				minAlt = min;
			}
			return minAlt;
		}
		
		@Override public PartakeMission.PartakeMissionDetection getMission() { return lap.getMission(); }
		@Override public PartakeMission.Lap getLap() { return lap; }
		@Override public long getEntryTime(es.galmevik.geom.Cell cell) {
			return entry;
		}
		@Override public long getExitTime(es.galmevik.geom.Cell cell) {
			return exit;
		}

		@Override public boolean isAirblockFullyInside(es.galmevik.geom.Cell cell) {
			return false;
		}
		@Override public boolean isActive() { return lap.isActive(); }
	}
}
