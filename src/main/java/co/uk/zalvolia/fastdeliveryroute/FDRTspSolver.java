/*
 * Orders destinations into a short visiting sequence, then fetches that sequence's legs from the
 * Google Directions API. solveRoundTrip or solveAtoZ fills an asymmetric distance and duration
 * matrix from cached pairs in mTSPDistDurList, then keeps entry order or runs brute force,
 * Held-Karp or ant colony with 2-opt (plus 3-opt for round trips), chosen by node count.
 * prepareLegs cuts the ordered path into chunks of up to nine legs, each fetched by a background
 * task tracked in static lists shared by every instance. When all chunks succeed, prepareSolution
 * assembles a Directions-style JSON result and calls the listener.
 */
package co.uk.zalvolia.fastdeliveryroute;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import co.uk.zalvolia.fastdeliveryroute.classes.Destination;
import co.uk.zalvolia.fastdeliveryroute.classes.LocationUtils;
import co.uk.zalvolia.fastdeliveryroute.classes.ThreadPoolExecute;
import co.uk.zalvolia.fastdeliveryroute.classes.TravelMode;
import co.uk.zalvolia.fastdeliveryroute.core.Core;
import co.uk.zalvolia.fastdeliveryroute.distdur.DistDurListType;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.splunk.mint.Mint;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/*
* This class is used to find optimised routes given a set of locations.
* A multitude of algorithms are provided in this class with the algo
* to be used chosen based on the number of waypoints to be optimised.
*/

public final class FDRTspSolver {

	/**
	 * When false, readyTsp skips every solver and keeps the destinations in the order they were
	 * added.
	 */
	private boolean mOptimiseRoute = true;
	/**
	 * When true, prepareSolution drops the final entry of waypoint_order.
	 */
	private boolean lastDestNotWaypoint = false;

	private enum SolverMode {
		ROUND_TRIP, A_TO_Z
	}

	/**
	 * Set by solveRoundTrip or solveAtoZ; ROUND_TRIP ends back at node 0, A_TO_Z ends at the last
	 * destination added.
	 */
	private SolverMode mSolveMode;

	private Core mCore = new Core();

	private Activity activity;
	private String mUnits;
	private ObjectMapper mObjectMapper;
	private int travelModePref;
	private int directionLanguagePref;

	/**
	 * Position in this list is the node number used by the matrices and paths; node 0 is the
	 * start.
	 */
	private ArrayList<Destination> destinations = new ArrayList<Destination>();
	/**
	 * Address walk built by getWayArr; each pair of neighbouring entries is one ordered from/to
	 * lookup.
	 */
	private ArrayList<String> wayArr = new ArrayList<String>();
	private int waypointSize;
	/**
	 * One value per neighbouring pair in wayArr, in walk order, until getDistDurTable spreads them
	 * into the matrices.
	 */
	private int[] distanceTmpNew = null;
	private int[] durationTmpNew = null;
	/**
	 * Square matrices indexed [from][to]; durations drive every solver and the diagonal stays 0.
	 */
	private int[][] durationsTableNew = null;
	private int[][] distancesTableNew = null;
	/**
	 * Read cursor into the two flat arrays while getDistDurTable replays the walk.
	 */
	private int distIndex;
	/**
	 * Path position where the last built chunk ends, which is also where the next chunk starts.
	 */
	private int thisEnd;
	private ArrayList<DistDurListType> mTSPDistDurList = new ArrayList<DistDurListType>();
	/**
	 * A request carries at most this many intermediate stops, so one chunk spans up to nine legs;
	 * the same nine is the stride of leg slots in bestPathNodes.
	 */
	private static final byte MAX_WAYPOINTS_ON_GOOGLE = 8;
	private static final byte MAX_TSP_SIZE = 100;
	/**
	 * Marks an unreachable cost; it seeds bestTrip and each Held-Karp minimum and still fits in an
	 * int.
	 */
	private static final int MAX_TRIP_SENTRY = 2_000_000_000;
	/**
	 * Size limits for choosing an algorithm; doTsp raises each by one for A_TO_Z.
	 */
	private static final byte MAX_TSP_BF = 0;
	/**
	 * Held-Karp keeps 2^n table rows, so it is limited to 12 nodes, or 13 for A_TO_Z.
	 */
	private static final byte MAX_TSP_DYNAMIC = 12;

	/**
	 * Sized for the largest allowed problem; doTsp later replaces both path arrays with
	 * numActive+1 slots but keeps visited.
	 */
	private boolean[] visited = new boolean[MAX_TSP_SIZE];
	private int[] currPathNew = new int[MAX_TSP_SIZE];
	private int[] bestPathNew = new int[MAX_TSP_SIZE];
	/**
	 * Node count of the current solve, copied from waypointSize.
	 */
	private int numActive;
	/**
	 * Duration of bestPathNew; every solver compares candidates against it.
	 */
	private double bestTrip;
	/**
	 * Set by updatePerm; tspK3 repeats full passes while a pass changed the path.
	 */
	private boolean improved = false;
	/**
	 * Current combination for nextSetOf, one 0/1 flag per node.
	 */
	private int[] nextSet;
	boolean doNotContinue = false;
	private ArrayList<String> mTspURLs = new ArrayList<String>();
	/**
	 * Index of the next URL to launch; static like the task lists, and reset to 0 by prepareLegs.
	 */
	private static short mTSPTaskURLsStart;
	/**
	 * Task state indexed by task id; static, so shared by all instances, and tspStopTasks clears
	 * all three lists.
	 */
	private static ArrayList<ListenerAwareAsyncTask<String, Integer, Boolean>> _tspTaskList = new ArrayList<ListenerAwareAsyncTask<String, Integer, Boolean>>();
	private static ArrayList<ListenerAwareAsyncTask.OnCompleteListener<Integer, Boolean>> _tspListenerList = new ArrayList<ListenerAwareAsyncTask.OnCompleteListener<Integer, Boolean>>();
	private static ArrayList<Boolean> _tspTaskDone = new ArrayList<Boolean>();
	/**
	 * One leg JSON node per step of bestPathNew, written by background tasks into fixed slots.
	 */
	private ArrayList<JsonNode> bestPathNodes = new ArrayList<JsonNode>();
	private ObjectNode mapJsonResult;

	private FDRTspSolverCompleteListener fdrTspSolverCompleteListener;

	/**
	 * String resource id for the caller, set when a solve is refused because doNotContinue is
	 * true.
	 */
	private int errorReturn;

	/**
	 * Set by doInBackground on ZERO_RESULTS and read by the completion listener.
	 */
	private boolean zeroResultsReturned = false;
	private static final int MAX_FAIL_RETRIES = 5;
	private static final long FAIL_RETRY_DELAY_MS = 2000L;
	private int failRetries = 0;

	/**
	 * Keeps the given DistDur list by reference; nextChunk scans it while holding its lock.
	 */
	public FDRTspSolver(Activity activity, String units, ObjectMapper mObjectMapper,
			ArrayList<DistDurListType> mTSPDistDurList, int travelModePref, int directionLanguagePref) {
		this.activity = activity;
		this.mUnits = units;
		this.mObjectMapper = mObjectMapper;
		this.mTSPDistDurList = mTSPDistDurList;
		this.travelModePref = travelModePref;
		this.directionLanguagePref = directionLanguagePref;
	}

	public void setFDRTspSolverCompleteListener(FDRTspSolverCompleteListener fdrTspSolverCompleteListener) {
		this.fdrTspSolverCompleteListener = fdrTspSolverCompleteListener;
	}

	public static ArrayList<Boolean> tspTaskDone() {
		return _tspTaskDone;
	}
	
	public static ArrayList<ListenerAwareAsyncTask<String, Integer, Boolean>> tspTaskList() {
		return _tspTaskList;
	}
	
	public static ArrayList<ListenerAwareAsyncTask.OnCompleteListener<Integer, Boolean>> tspListenerList() {
		return _tspListenerList;
	}	

	/**
	 * Refines a round-trip path by 3-opt: starting from the ant result, it tests seven
	 * reconnections for every cut triple i<j<k, applies each that beats the current cost, and
	 * repeats full passes until one makes no change. Positions 0 and the last never move.
	 */
	private void tspK3() {
		// 3-Opt algorithm
		System.arraycopy(bestPathNew, 0, currPathNew, 0, bestPathNew.length);
		// updateCosts also sets bestTrip to this path's own cost, so only real gains are accepted.
		updateCosts();
		improved = true;
		while (improved) {
			improved = false;
			int currPathSize = currPathNew.length;
			for (int i = 0; i < currPathSize - 3; i++) {
				for (int j = i + 1; j < currPathSize - 2; j++) {
					for (int k = j + 1; k < currPathSize - 1; k++) {
						// break the trajectory in 3 pieces
						// and attempt to reconnect them in a different order
						if (costPerm(i, i + 1, j, k, j + 1, k + 1) < bestTrip) {
							// After a rebuild the later tests of the same triple already see the
							// new path and fresh prefix costs.
							updatePerm(i, i + 1, j, k, j + 1, k + 1);
						}
						if (costPerm(i, j, i + 1, j + 1, k, k + 1) < bestTrip) {
							updatePerm(i, j, i + 1, j + 1, k, k + 1);
						}
						if (costPerm(i, j, i + 1, k, j + 1, k + 1) < bestTrip) {
							updatePerm(i, j, i + 1, k, j + 1, k + 1);
						}
						if (costPerm(i, j + 1, k, i + 1, j, k + 1) < bestTrip) {
							updatePerm(i, j + 1, k, i + 1, j, k + 1);
						}
						if (costPerm(i, j + 1, k, j, i + 1, k + 1) < bestTrip) {
							updatePerm(i, j + 1, k, j, i + 1, k + 1);
						}
						if (costPerm(i, k, j + 1, i + 1, j, k + 1) < bestTrip) {
							updatePerm(i, k, j + 1, i + 1, j, k + 1);
						}
						if (costPerm(i, k, j + 1, j, i + 1, k + 1) < bestTrip) {
							updatePerm(i, k, j + 1, j, i + 1, k + 1);
						}
					}
				}
			}
		}
		System.arraycopy(currPathNew, 0, bestPathNew, 0, currPathNew.length);
	}

	/**
	 * Ant colony search: 20 waves of 20 ants each build a path from node 0 by weighted random
	 * choice, shorten it by 2-opt, and replace bestPathNew when cheaper. Each wave's deposits are
	 * blended into the trail only after the wave, so later waves favour edges of good paths.
	 */
	private void tspAntColonyK2() {
		// alfa and beta weigh pheromone against duration in the choice rule; rho is the blend rate
		// per wave; asymptoteFactor sets how sharply deposits favour paths near bestTrip.
		double alfa = 0.1;
		double beta = 2;
		double rho = 0.1;
		double asymptoteFactor = 0.9;
		double pheromone[][] = new double[numActive][numActive];
		double nextPher[][] = new double[numActive][numActive];
		int numAnts = 20;
		int numWaves = 20;
		int startNode = 0;
		int finishNode = 0;
		// Round trip: an ant makes numActive-1 picks from nodes 1..numActive-1 and then returns to
		// 0.
		int finalSum1 = numActive - 1;
		int finalSum2 = numActive;

		double pherIni[] = new double[numActive];
		Arrays.fill(pherIni, 1.0);
		for (int i = 0; i < numActive; i++)
			System.arraycopy(pherIni, 0, pheromone[i], 0, numActive);

		// start ants
		if (mSolveMode == SolverMode.A_TO_Z) {
			// A_TO_Z: the last node is the fixed end, left out of the picks, so one fewer step is
			// taken.
			finishNode = numActive - 1;
			finalSum1 = numActive - 2;
			finalSum2 = numActive - 1;
		}

		double prob[] = new double[finalSum2];

		for (int wave = 0; wave < numWaves; wave++) {

			for (int ant = 0; ant < numAnts; ant++) {
				int i = startNode;
				int currDist = 0;

				// Each ant starts with nothing visited.
				Arrays.fill(visited, false);
				currPathNew[0] = i;
				for (int j = 0; j < finalSum1; j++) {
					double denom = 0;
					double rnd = 0;
					visited[i] = true;
					for (int k = 1; k < finalSum2; k++)
						if (!visited[k]) {
							// Weight is pheromone^0.1 times duration^-2, so with equal pheromone a
							// hop twice as long is four times less likely.
							prob[k] = Math.pow(pheromone[i][k], alfa)
									* Math.pow(durationsTableNew[i][k],
											(0.0 - beta));
							denom += prob[k];
						}
					// Roulette choice: with weights 2, 3 and 5 and rnd 0.45, the scaled value 4.5
					// drops to 2.5 then -0.5, so the second candidate wins.
					rnd = Math.random();
					rnd = rnd * denom;
					// If rounding keeps rnd non-negative to the end, next stays at the last
					// unvisited node seen.
					int next = -1;
					for (int k = 1; k < finalSum2; k++)
						if (!visited[k]) {
							next = k;
							rnd -= prob[k];
							if (rnd < 0) {
								next = k;
								break;
							}
						}

					currDist += durationsTableNew[i][next];
					currPathNew[j + 1] = next;
					i = next;
				}
				// The path is closed at finishNode and its hop is added to the ant's cost.
				currPathNew[finalSum1 + 1] = finishNode;
				currDist += durationsTableNew[i][finishNode];

				// sz is the position of finishNode, which 2-opt keeps fixed along with position 0.
				int sz = (mSolveMode == SolverMode.ROUND_TRIP) ? numActive
						: numActive - 1;

				// apply 2-opt local optimization
				boolean improvement = true;
				int idxImprovement = 0;

				while (improvement) {
					improvement = false;
					// resume from the position of the last improvement
					for (int k = idxImprovement; k < sz - 2 && !improvement; k++) {
						// For the segment k+1..l, dist1 is its forward cost, dist2 its reversed
						// cost (durations differ by direction) and dist3 the hop into it.
						int dist1 = durationsTableNew[currPathNew[k + 1]][currPathNew[k + 2]];
						int dist2 = durationsTableNew[currPathNew[k + 2]][currPathNew[k + 1]];
						int dist3 = durationsTableNew[currPathNew[k]][currPathNew[k + 1]];
						for (int l = k + 2; l < sz && !improvement; l++) {
							// Old route k, segment forward, l+1 against new route k, segment
							// reversed, l+1.
							int distOld = dist1 + dist3
									+ durationsTableNew[currPathNew[l]][currPathNew[l + 1]];
							int distNew = dist2
									+ durationsTableNew[currPathNew[k]][currPathNew[l]]
									+ durationsTableNew[currPathNew[k + 1]][currPathNew[l + 1]];
							if (distOld > distNew) {
								improvement = true;
								currDist += distNew - distOld;
								idxImprovement = k;
								// Reverses positions k+1..l by swapping (l-k)/2 pairs; e.g. k=0,
								// l=3 swaps positions 1 and 3 and leaves 2.
								int len = (l - k) / 2;
								for (int m = 0; m < len; m++) {
									int temp = currPathNew[k + 1 + m];
									currPathNew[k + 1 + m] = currPathNew[l - m];
									currPathNew[l - m] = temp;
								}
								k--;
							}
							dist1 += durationsTableNew[currPathNew[l]][currPathNew[l + 1]];
							dist2 += durationsTableNew[currPathNew[l + 1]][currPathNew[l]];
                        }
                    }
				}

				// update best ant trip
				if (currDist < bestTrip) {
					// The full array is copied, so bestPathNew gets the ant's closing slots too.
					System.arraycopy(currPathNew, 0, bestPathNew, 0,
							currPathNew.length);

					bestTrip = currDist;
				}

				// Deposit on every edge of the ant's path is
				// bestTrip*0.1/(20*(currDist-bestTrip*0.9)); with bestTrip 1000, a 1000 path adds
				// 0.05 per edge and a 1900 path 0.005.
				for (int m = 0; m <= finalSum1; m++)
					nextPher[currPathNew[m]][currPathNew[m + 1]] += (bestTrip - bestTrip
							* asymptoteFactor)
							/ (numAnts
									* (currDist - bestTrip * asymptoteFactor));
			}

			for (int m = 0; m < numActive; m++) {
				for (int n = 0; n < numActive; n++) {
					// E.g. an edge at 1.0 that collected 0.05 becomes 0.9 + 0.005 = 0.905;
					// deposits are then cleared for the next wave.
					pheromone[m][n] = pheromone[m][n] * (1 - rho) + nextPher[m][n]
							* rho;
					nextPher[m][n] = 0;
				}
			}
		}
	}

	/**
	 * Depth-first search over orders of nodes 1..sz-1 from node 0, where i is the current node,
	 * len the duration so far and level the next path position; the path closes at N, node 0 for
	 * round trips or the last node for A_TO_Z.
	 */
	private void tspBruteForce(int i, int len, int level) {
		// Basic brute force algorithm
		int sz = numActive;
		int N = 0;

		if (mSolveMode == SolverMode.A_TO_Z) {
			sz = numActive - 1;
			N = numActive - 1;
		}

		// A branch is cut once the cost so far plus the direct hop to N is not below bestTrip.
		if (durationsTableNew[i][N] + len < bestTrip) {
			if (level == sz) {
				len += durationsTableNew[i][N];
				currPathNew[level] = N;
				// Reaching full depth within the bound means this path is cheaper, so it becomes
				// the best.
				bestTrip = len;
				// bestPathNew = currPathNew
				System.arraycopy(currPathNew, 0, bestPathNew, 0, sz);
			} else
				for (int j = 1; j < sz; j++)
					if (!visited[j]) {
						// visited is set before recursing and cleared after, so sibling branches
						// see the same state.
						visited[j] = true;
						currPathNew[level] = j;
						tspBruteForce(j, len + durationsTableNew[i][j],
								level + 1);
						visited[j] = false;
					}
		}
	}

	/**
	 * Steps through every subset of numActive elements with count members in increasing bitmask
	 * order, returning each as a bitmask or -1 after the last; with numActive 4 and count 2,
	 * successive calls give 3, 5, 6, 9, 10, 12, then -1.
	 */
	private int nextSetOf(int count) {
		// selects the next subset with N number of elments set
		int i, first0to1, firstLeading1, sz, numOnes;
		int isSet;

		numOnes = 0;
		for (i = 0; i < numActive; i++)
			numOnes += nextSet[i];
		// Fewer than count ones means nextSet was just reset, so the first combination is produced
		// below.
		if (numOnes >= count) {
			firstLeading1 = -1;
			for (i = 0; i < numActive; i++) {
				isSet = nextSet[i];
				if (isSet == 1) {
					firstLeading1 = i;
					break;
				}
			}

			first0to1 = -1;
			for (i = firstLeading1 + 1; i < numActive; i++) {
				isSet = nextSet[i];
				if (isSet == 0) {
					first0to1 = i;
					break;
				}
			}

			// No zero above the lowest block of ones means all ones sit at the top, the last
			// combination.
			if (first0to1 < 0) {
				return -1; // indicates no more sets are available
			}

			// The bit above the lowest block turns on and the rest of the block less one drops to
			// the bottom; e.g. bits 1,2 (6) become bits 0,3 (9).
			nextSet[first0to1] = 1;
			sz = first0to1 - firstLeading1 - 1;
			for (i = 0; i < sz; i++)
				nextSet[i] = 1;
			sz = first0to1;
			for (i = first0to1 - firstLeading1 - 1; i < sz; i++)
				nextSet[i] = 0;
		} else {
			// start with lower order N bits set ones
			for (i = 0; i < count; i++)
				nextSet[i] = 1;
			for (i = count; i < numActive; i++)
				nextSet[i] = 0;
		}
		sz = 0;
		for (i = 0; i < numActive; i++) {
			// Element i maps to bit i, so the mask matches the Held-Karp table index.
			sz += nextSet[i] << i; // bits of set 1 ->0
		}
		return (sz);
	}

	/**
	 * Held-Karp over subset bitmasks: C[mask][k] is the cheapest duration from node 0 through
	 * exactly the nodes in mask, ending at k, and parent[mask][k] is the node before k on that
	 * route; the route is then rebuilt into bestPathNew.
	 */
	private void tspDynamic() {
		// Held-Karp Algorithm

		int s, temp, index;
		int[][] parent;
		int SO;
		int k;
		int m, table_size, currNode;
		double C[][];

		// table_size here is number of subsets
		table_size = 1 << numActive;

		// Rows are subsets as bitmasks, columns the end node.
		parent = new int[table_size][numActive];
		C = new double[table_size][numActive];

		// Base case: mask {0,k}, written (1<<k)+1, costs the direct hop 0 to k; e.g. k=2 uses mask
		// 5.
		for (k = 1; k < numActive; k++) {
			index = (1 << k) + 1;
			C[index][k] = durationsTableNew[0][k];
		}

		// Subsets are built in order of size, so a mask with k removed is finished before it is
		// read. nextSetOf also yields masks without node 0; they get values, but masks containing
		// node 0 only read masks that also contain it, since removing k>=1 keeps bit 0.
		for (s = 3; s <= numActive; s++) {
			Log.d("FastDeliveryRoute", "s=" + s);
			for (int i = 0; i < numActive; i++) // reset
				nextSet[i] = 0;
			int end = 0;
			Log.d("FastDeliveryRoute", "nextSetofIn");
			end = nextSetOf(s);
			Log.d("FastDeliveryRoute", "nextSetofOut");
			// gen s sized tuples of remaining elements
			while (end >= 0) {
				for (k = 1; k < numActive; k++) {
					if (convertIntToBoolean(nextSet[k])) {
						// subset with the kth bit set to 0
						index = end - (1 << k);
						// upper limit of distance function
						C[end][k] = MAX_TRIP_SENTRY;
						// keep the cheapest predecessor m of k within the subset
						for (m = 1; m < numActive; m++) {
							if (convertIntToBoolean(nextSet[m]) && m != k) {
								// Keeps the cheapest predecessor m of k inside the subset.
								if ((C[index][m] + durationsTableNew[m][k] < C[end][k])) {
									C[end][k] = C[index][m]
											+ durationsTableNew[m][k];
									parent[end][k] = m;
								}
							}
						}
					}
				}
				end = nextSetOf(s);
			}
		}

		// numActive+1 slots, so a round trip can end back at node 0.
		bestPathNew = new int[numActive + 1];

		// SO is the mask holding every node.
		SO = (1 << numActive) - 1;
		if (mSolveMode == SolverMode.ROUND_TRIP) {
			int end = -1;
			currNode = 0;
			bestPathNew[numActive] = 0;
			// Round trip: the last node before home is the one whose full-set cost plus closing
			// hop to 0 is lowest.
			for (int j = 1; j < numActive; j++) {
				if ((C[SO][j] + durationsTableNew[j][0]) < bestTrip) {
					bestTrip = C[SO][j] + durationsTableNew[j][0];
					end = j;
				}
			}
			currNode = end;
			bestPathNew[numActive - 1] = currNode;
		} else {
			// A_TO_Z: the route must end at the last node, so its full-set cost is the answer.
			currNode = numActive - 1;
			bestPathNew[numActive - 1] = (numActive - 1);
			bestTrip = C[SO][(numActive - 1)];
		}

		// reconstruct the shortest path using the parent array
		temp = SO;
		// Walks parents back from the full set, removing each placed node from the mask; at m=1
		// the mask is {0,x}, whose parent entry was never written and reads 0, so bestPathNew[0]
		// becomes the start node.
		for (m = numActive - 1; m > 0; m--) {
			currNode = parent[temp][currNode];
			temp = temp - (1 << bestPathNew[m]); // set temp excluding the
													// current node (bestPath[x]
													// where x is the most
													// recently
													// found node) from temp.
			bestPathNew[m - 1] = currNode;
		}
	}

	/**
	 * Appends a walk from curr through the higher-numbered destinations and back to curr in which
	 * each ordered pair among them appears once as neighbours; starting from [A0] with three
	 * destinations it yields A0,A2,A0,A1,A2,A1,A0, covering 0-2, 2-0, 0-1, 1-2, 2-1, 1-0.
	 */
	private void getWayArr(int curr) {
		int nextAbove = -1;
		for (int i = curr + 1; i < waypointSize; i++) {
			if (nextAbove == -1) {
				nextAbove = i;
			} else {
				wayArr.add(destinations.get(i).getAddress());
				wayArr.add(destinations.get(curr).getAddress());

			}
		}
		if (nextAbove != -1) {
			wayArr.add(destinations.get(nextAbove).getAddress());
			getWayArr(nextAbove);
			wayArr.add(destinations.get(curr).getAddress());
		}
	}

	/**
	 * Replays getWayArr's recursion in the same order, so the distIndex-th value lands in the cell
	 * of the distIndex-th pair; for three nodes values 0..5 fill
	 * [0][2],[2][0],[0][1],[1][2],[2][1],[1][0]. currInd and currInd+1 stand in for curr and
	 * nextAbove, which agree because it starts at (0,0).
	 */
	private void getDistDurTable(int curr, int currInd) {
		int nextAbove = -1;
		int index = currInd;
		for (int i = curr + 1; i < waypointSize; i++) {
			index++;
			if (nextAbove == -1) {
				nextAbove = i;
			} else {
				distancesTableNew[currInd][index] = distanceTmpNew[distIndex];
				durationsTableNew[currInd][index] = durationTmpNew[distIndex++];
				distancesTableNew[index][currInd] = distanceTmpNew[distIndex];
				durationsTableNew[index][currInd] = durationTmpNew[distIndex++];
			}
		}
		if (nextAbove != -1) {
			distancesTableNew[currInd][currInd + 1] = distanceTmpNew[distIndex];
			durationsTableNew[currInd][currInd + 1] = durationTmpNew[distIndex++];
			getDistDurTable(nextAbove, currInd + 1);
			distancesTableNew[currInd + 1][currInd] = distanceTmpNew[distIndex];
			durationsTableNew[currInd + 1][currInd] = durationTmpNew[distIndex++];
		}
	}

	/**
	 * Starts a solve: builds the pair walk and one slot per pair, then fills them. For n
	 * destinations wayArr holds n(n-1)+1 addresses, so 4 destinations give 13 addresses and 12
	 * pairs.
	 */
	private void directions() {
		wayArr.clear();
		numActive = waypointSize;
		wayArr.add(destinations.get(0).getAddress());
		getWayArr(0);

		int wayArrSize = wayArr.size();
		distanceTmpNew = new int[(wayArrSize - 1)];
		durationTmpNew = new int[(wayArrSize - 1)];

		if (numActive > MAX_TSP_SIZE) {
			Log.i("Alert!", "Too many locations! You have " + numActive
					+ ", but max limit is " + MAX_TSP_SIZE);
		} else
			nextChunk();
	}

	/**
	 * Looks each neighbouring wayArr pair up in the cached list by exact from and to address, with
	 * no network use; an unmatched pair is logged and keeps 0 in both arrays.
	 */
	private void nextChunk() {
		// get distances and durations
		int wayArrSize = wayArr.size();
		for (int i = 0; i < wayArrSize - 1; i++) {
			// find stored DistDur values and add to matrix
			boolean found = false;
			// Holds the list's monitor for the scan, which excludes only other code that
			// synchronizes on the same list.
			synchronized (mTSPDistDurList) {
				for (DistDurListType thisDistDur : mTSPDistDurList) {
					if (wayArr.get(i).equals(thisDistDur.getFrom())
							&& (wayArr.get(i + 1).equals(thisDistDur.getTo()))) {
						distanceTmpNew[i] = thisDistDur.getDistance();
						durationTmpNew[i] = thisDistDur.getDuration();
						found = true;
						break;
					}
				}
			}
			if (!found) {
				// Vital piece of data is missing ...
				// this shouldn't happen
				Log.d("FastDeliveryRoute",
						"FATAL again not found this can\'t be right");
			}
		}
		readyTsp();
	}

	/**
	 * Turns the flat pair values into full matrices, then either solves or keeps entry order; both
	 * branches end in prepareLegs.
	 */
	private void readyTsp() {
		// called after all distDur data are all done
		thisEnd = 0;
		// thisEnd is reset because prepareLegs starts its first chunk at thisEnd; distIndex
		// restarts the replay of pair values.
		distIndex = 0;

		durationsTableNew = new int[waypointSize][waypointSize];
		distancesTableNew = new int[waypointSize][waypointSize];
		getDistDurTable(0, 0);

		if (mOptimiseRoute)
			doTsp();
		else {
			setupNonOptimisedPath();
			prepareLegs();
		}
	}

	/**
	 * Resets search state and runs one solver, which leaves ordered node numbers in bestPathNew,
	 * then prepareLegs; all of this runs on the calling thread.
	 */
	private void doTsp() {
		// initialise arrays and variables
		Arrays.fill(visited, false);
		currPathNew = new int[numActive + 1];
		bestPathNew = new int[numActive + 1];
		nextSet = new int[MAX_TSP_SIZE];

		// Any real path beats the sentinel.
		bestTrip = MAX_TRIP_SENTRY;

		// choose algorithim wisely based on number of locations
		visited[0] = true;
		// Adds one to each size limit for A_TO_Z; e.g. 13 nodes use Held-Karp for A_TO_Z but ant
		// colony for a round trip.
		int mode = (mSolveMode == SolverMode.ROUND_TRIP) ? 0 : 1;

		// With MAX_TSP_BF at 0, brute force runs only for a round trip of 0 nodes or A_TO_Z with
		// at most 1.
		if (numActive <= (MAX_TSP_BF + mode)) {
			tspBruteForce(0, 0, 1);
		} else if (numActive <= (MAX_TSP_DYNAMIC + mode)) {

			Log.i("FastDeliveryRoute", "tspDynamic IN");

			tspDynamic();

			Log.i("FastDeliveryRoute", "tspDynamic OUT");

		} else {
			
			Log.i("FastDeliveryRoute", "tspAntColonyK2 IN");
			
			tspAntColonyK2();
			// A_TO_Z keeps the ant result as it is.
			if (mSolveMode == SolverMode.ROUND_TRIP) {
				tspK3();
			}
		}

		prepareLegs();
	}
	
	/**
	 * Entry order 0..n-1; slot n, the end of the last leg, is 0, the start.
	 */
	private void setupNonOptimisedPath() {
		bestPathNew = new int[(waypointSize + 1)];
		
		for (int i = 0; i < waypointSize; i++)
			bestPathNew[i] = i;
		
		// need to cap the end on
		if (mSolveMode == SolverMode.ROUND_TRIP)
			bestPathNew[waypointSize] = 0;
	}
	
	/**
	 * Logs a round trip's total duration, then turns bestPathNew into Directions requests, one per
	 * chunk of up to nine legs, and starts them; chunk t covers path positions 9t to 9t+9, capped
	 * at the last position.
	 */
	private void prepareLegs() {
		if (mSolveMode == SolverMode.ROUND_TRIP) {
			// log the total duration using the durationsTableNew values
			int timeNow = 0;
			
			for(int i=1; i < bestPathNew.length; i++) {
				timeNow += durationsTableNew[bestPathNew[i-1]][bestPathNew[i]];
						
				Log.d("FastDeliveryRoute", "duration x"+ String.valueOf(durationsTableNew[bestPathNew[i-1]][bestPathNew[i]]));
	
			}

			Log.d("FastDeliveryRoute", "Duration calculated = " + String.valueOf(timeNow));
		}
		ArrayList<String> wayArrChunk = new ArrayList<String>();
		bestPathNodes.clear();
		// One empty slot per leg; tasks fill them by position, so leg order does not depend on
		// which request finishes first.
		for (int i = 0; i < bestPathNew.length - 1; i++)
			bestPathNodes.add(null);

		// Cancels tasks of any earlier solve and empties the static lists, so new task ids start
		// at 0 and match URL indexes.
		tspStopTasks();
		mTspURLs.clear();

		// get urls setup
		mTSPTaskURLsStart = 0;

		String destinationAddress;
		String originAddress;

		do {
			wayArrChunk.clear();
			if (legsAllDone())
				break;

			// Each chunk starts where the previous one ended, so neighbouring chunks share a stop;
			// a 21-position path gives chunks 0-9, 9-18 and 18-20, with 9, 9 and 2 legs.
			int thisStart = nextLeg();
			thisEnd = thisStart + MAX_WAYPOINTS_ON_GOOGLE + 1;
			if (thisEnd > bestPathNew.length - 1)
				thisEnd = bestPathNew.length - 1;

			originAddress = destinations.get(bestPathNew[thisStart])
					.getDestinationStringPlace();
			destinationAddress = destinations.get(bestPathNew[thisEnd])
					.getDestinationStringPlace();
			//
			// add the waypoints for the chunk
			for (int i = thisStart + 1; i < thisEnd; i++) {
				wayArrChunk.add(destinations.get(bestPathNew[i])
						.getDestinationStringPlace());
			}

			// After the loop the first URLs are launched through _tspContinueNextURL.
			mTspURLs.add(getFDRTspSolverDirectionURL(originAddress,
					destinationAddress, wayArrChunk, mUnits));

		} while (!legsAllDone());

		// start tsp
		_tspContinueNextURL(); // start next URL into play
	}

	private boolean legsAllDone() {
		return thisEnd == bestPathNew.length - 1;
	}

	private int nextLeg() {
		return thisEnd;
	}

	/**
	 * Runs once every task is done, so each leg slot holds a node. In A_TO_Z the last leg, from
	 * the end destination to slot n of bestPathNew, is dropped.
	 */
	private void prepareSolution() {
		// at this point all JsonNode legs should be in order!

		// make it look like Google format
		// {"routes":
		// [
		//{"legs":PRE-ORDERED JSON Array nodes to be typecast then added to ArrayList,
		// "waypoint_order":
		// [
		// ]}
		// ], "status": "OK"
		// }

		Map<String, Object> rootMap = new HashMap<String, Object>();
		Map<String, Object> routesMap = new HashMap<String, Object>();
		ArrayList<Object> routesList = new ArrayList<Object>();
		ArrayList<ObjectNode> legsList = new ArrayList<ObjectNode>();
		ArrayList<Integer> waypointOrder = new ArrayList<Integer>();

		for (JsonNode node : bestPathNodes) {
			legsList.add((ObjectNode) node);
		}
		if (mSolveMode == SolverMode.A_TO_Z)
			legsList.remove(legsList.size() - 1); // last leg isn't needed

		// waypoint_order gives path positions 1..length-2 as destination number minus 1, since
		// node 0 is the origin; e.g. bestPathNew [0,3,1,2,0] gives [2,0,1].
		for (int i = 2; i < bestPathNew.length; i++) {
			waypointOrder.add(bestPathNew[i - 1] - 1);
		}
		if (lastDestNotWaypoint)
			waypointOrder.remove(waypointOrder.size() -1);

		routesMap.put("copyrights", "Map data 2014 Google");
		routesMap.put("legs", legsList);
		routesMap.put("waypoint_order", waypointOrder);

		routesList.add(routesMap);
		rootMap.put("routes", routesList);
		rootMap.put("status", "OK");

		// The nested maps and leg nodes become the ObjectNode that getGDirections returns.
		mapJsonResult = mObjectMapper.convertValue(rootMap, ObjectNode.class);

		fdrTspSolverCompleteListener.onFDRTspSolverPrepared();
	}

	/**
	 * Additions past MAX_TSP_SIZE are dropped without notice.
	 */
	private void addWaypointInternal(Destination dest) {
		// number of points is limited to MAX_TSP_SIZE
		if (destinations.size() < MAX_TSP_SIZE)
			destinations.add(dest);
	}

	public void addWaypointWithLabel(Destination dest) {
		addWaypointInternal(dest);
	}

	public ObjectNode getGDirections() {
		return mapJsonResult;
	}

	public int ErrorReport() {
		return this.errorReturn;
	}

	/**
	 * Fixes node 0 as start and end, freezes the node count at the current destinations and runs
	 * the whole pipeline; the result arrives later through the listener.
	 */
	public void solveRoundTrip() {
		if (doNotContinue)
			this.errorReturn = R.string.fatal_error_cannot_continue;
		else {
			mSolveMode = SolverMode.ROUND_TRIP;
			waypointSize = destinations.size();
			directions();

		}
	}

	/**
	 * Like solveRoundTrip, but the last destination added is the fixed end.
	 */
	public void solveAtoZ() {
		if (doNotContinue)
			this.errorReturn = R.string.fatal_error_cannot_continue; // ERROR
		else {
			mSolveMode = SolverMode.A_TO_Z;
			waypointSize = destinations.size();
			directions();

		}
	}

	private boolean convertIntToBoolean(int intValue) {
		if (intValue == 0)
			return false;
		else
			return true;
	}

	/**
	 * Builds one chunk's request; every address and separator is URL-encoded, and on
	 * UnsupportedEncodingException the text built so far is returned.
	 */
	private String getFDRTspSolverDirectionURL(String originAddress, String destinationAddress, ArrayList<String> waypointChunk, String units) {
		StringBuilder urlString = new StringBuilder();
		try {
			urlString
					.append("http://maps.googleapis.com/maps/api/directions/json"); // OUTPUT_FORMAT = json
			urlString.append("?origin=");// from

			urlString.append(LocationUtils.URLEncode(originAddress));

			urlString.append("&destination=");
			urlString.append(LocationUtils.URLEncode(destinationAddress)); // to

			// waypoints are visited in the given order
			urlString.append("&waypoints=").append(LocationUtils.URLEncode("optimize:false"));
			// optimize:false keeps the service from reordering the stops the solver already
			// ordered.
			for (String j : waypointChunk) {
				urlString.append(LocationUtils.URLEncode("|"))
						.append(LocationUtils.URLEncode(j));
			}
			urlString.append("&units="); // can be metric or imperial
					urlString.append(LocationUtils.URLEncode(units));

			// Appends what TravelMode.travelModeValue returns for the travel mode and language
			// preferences.
			urlString.append(TravelMode.travelModeValue(
					TravelMode.TravelModeType.GOOGLE_DIRECTION, travelModePref, directionLanguagePref));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Mint.logException(e);
		}
		
		return urlString.toString();
	}

	public void setOptimiseRoute(boolean mOptimiseRoute) {
		this.mOptimiseRoute = mOptimiseRoute;
	}

	public void setLastDestNotWaypoint(boolean lastDestNotWaypoint) {
		this.lastDestNotWaypoint = lastDestNotWaypoint;
	}

	/**
	 * Duration of walking currPathNew between positions a and b, forward prefix sums when a<=b and
	 * reverse sums when a>b, which matters because durations differ by direction.
	 */
	private double cost(int a, int b) {
		if (a <= b)
			return costForward[b] - costForward[a];
		else
			// a > b
			return costBackward[b] - costBackward[a];
	}

	/**
	 * Cost of the whole path kept as 0..a, then a hop to position b, the run b..c (reversed when
	 * c<b), a hop to d, the run d..e, a hop to f and the rest to the end.
	 */
	private double costPerm(int a, int b, int c, int d, int e, int f) {
		// cost of the path reconnected as A-B..C-D..E-F
		int A, B, C, D, E, F, g;
		double ret;
		A = currPathNew[a];
		B = currPathNew[b];
		C = currPathNew[c];
		D = currPathNew[d];
		E = currPathNew[e];
		F = currPathNew[f];
		g = currPathNew.length - 1;
		ret = cost(0, a) + durationsTableNew[A][B] + cost(b, c)
				+ durationsTableNew[C][D] + cost(d, e) + durationsTableNew[E][F]
				+ cost(f, g);

		return ret;
	}

	private double costForward[];
	private double costBackward[];

	/**
	 * costForward[i] is the duration from position 0 to i; costBackward[i] is the duration of
	 * walking from the last position back down to i, so any slice costs one subtraction.
	 */
	private void updateCosts() {
		// calculate the costForward for increasing and decreasing permutations
		int i;
		costForward = new double[currPathNew.length];
		costBackward = new double[currPathNew.length];

		costForward[0] = 0;
		for (i = 1; i < currPathNew.length; i++)
			costForward[i] = costForward[i - 1]
					+ durationsTableNew[currPathNew[i - 1]][currPathNew[i]];
		// bestTrip now equals the current path's cost, the value the 3-opt tests compare against.
		bestTrip = costForward[currPathNew.length - 1];

		costBackward[currPathNew.length - 1] = 0;
		for (i = currPathNew.length - 2; i >= 0; i--)
			costBackward[i] = costBackward[i + 1]
					+ durationsTableNew[currPathNew[i + 1]][currPathNew[i]];

	}

	/**
	 * Rebuilds currPathNew with positions a+1..f-1 replaced by the runs b..c and d..e in the given
	 * directions; up to a and from f on nothing moves, since the two runs fill exactly those
	 * slots.
	 */
	private void updatePerm(int a, int b, int c, int d, int e, int f) {

		improved = true;
        int[] nextPath = new int[currPathNew.length];
        System.arraycopy(currPathNew, 0, nextPath, 0, currPathNew.length);
		int index = a + 1;
        nextPath[index++] = currPathNew[b];
        if (b < c) {
            for (int i = b + 1; i <= c; i++) nextPath[index++] = currPathNew[i];
        } else {
            for (int i = b - 1; i >= c; i--) nextPath[index++] = currPathNew[i];
        }
        nextPath[index++] = currPathNew[d];
        if (d < e) {
            for (int i = d + 1; i <= e; i++) nextPath[index++] = currPathNew[i];
        } else {
            for (int i = d - 1; i >= e; i--) nextPath[index++] = currPathNew[i];
        }
        nextPath[index++] = currPathNew[f];

        currPathNew = new int[nextPath.length];
		System.arraycopy(nextPath, 0, currPathNew, 0, nextPath.length);
		updateCosts();
	}
	
	/**
	 * Unregisters and cancels every tracked task of any instance, then empties all three static
	 * lists.
	 */
	public static void tspStopTasks() {
		for ( ListenerAwareAsyncTask<String, Integer, Boolean> task : _tspTaskList) {
		    task.unregister();
			task.cancel(true);
		}
		
	    _tspListenerList.clear();
		_tspTaskList.clear();
		_tspTaskDone.clear();
	}
	
	private void _tspContinueAfterFail(int thisURL) {
		// retry the same URL
		tspContinueAsyncTask(thisURL, true);
	}
	
	/**
	 * Launches URLs in index order while fewer than five launched tasks are unfinished, recounting
	 * after each launch; with 12 URLs and none running, URLs 0-4 start here and each successful
	 * completion starts the next.
	 */
	protected void _tspContinueNextURL() {
		// at most 5 tasks run at the same time
		int running = 0;
		for ( boolean thisDone : _tspTaskDone ) {
			if (!thisDone) running++;
			if (running >= 5) {
				Log.d("FastDeliveryRoute", "TSP running at limit");
				return;
			}
		}
		// mTSPTaskURLsStart is incremented after use, so it names the next URL not yet launched.
		tspContinueAsyncTask(mTSPTaskURLsStart++, false);
		if (running < 5 && (mTSPTaskURLsStart < mTspURLs.size())) _tspContinueNextURL(); // recursive call to move to next URL
	}
	
	/**
	 * Each completion after the last launch lands here; only the one that finds every flag true
	 * builds the solution.
	 */
	private void tspCompleteAsyncTask() {
		// check all _tspTaskDone are true, if so, complete, else return
		for ( boolean thisDone : _tspTaskDone ) {
			if (!thisDone) {
				return;
			}
		}

		Log.d("FastDeliveryRoute", "TSP Done ALL");

		//finally completed
		prepareSolution();
	}
	
	/**
	 * Starts a background request for URL thisURL. A first attempt takes the next task id, which
	 * equals thisURL because both are handed out from 0 in order; a retry reuses the failed id, so
	 * its flag, task, listener and leg slots stay in place.
	 */
	private void tspContinueAsyncTask(final int thisURL, boolean isAFailRetry) {
		Log.d("FastDeliveryRoute", "Started a TSP task");		
		//set the myTask  id from the size of tspTaskDone before adding to it (because index runs from 0)
		int tempTask;
		if (isAFailRetry) {
			tempTask = thisURL;
			_tspTaskDone.set(tempTask, false);
		} else {
			tempTask = _tspTaskDone.size();
			_tspTaskDone.add(false);
		
			if (tempTask != _tspTaskDone.size()-1 ) Log.d("FastDeliveryRoute", "Failed to add a proper reference to TSP task");
		}
		
		final int myTask = tempTask;
	
		ListenerAwareAsyncTask.OnCompleteListener<Integer, Boolean> _thisTspListener = new ListenerAwareAsyncTask.OnCompleteListener<Integer, Boolean>() {

            @Override
			public String toString() {
				return "TSP task=" + myTask;
			}

			@Override
			public void onComplete(Boolean result) {
				Log.d("FastDeliveryRoute", "TSP Completed " + toString());
				
				//kill that dead thread immediately
				if (_tspTaskList.get(myTask) != null) {
					// Each task is cancelled and unregistered after it reports, whatever the
					// result.
					_tspTaskList.get(myTask).cancel(true);
					_tspTaskList.get(myTask).unregister();
				}
								
				// OVER_QUERY_LIMIT and other failures retry the same chunk after a pause under the
				// same id, at most MAX_FAIL_RETRIES times in a solve. After ZERO_RESULTS, or when
				// the retries run out, the listener is told without prepareSolution running, so
				// mapJsonResult is not rebuilt.
				if (!result) {
					// stop on zero results or too many failures, otherwise try again
					if (zeroResultsReturned || ++failRetries > MAX_FAIL_RETRIES)
						fdrTspSolverCompleteListener.onFDRTspSolverPrepared();
					else
						_tspContinueAfterFail(myTask);
				} else {
					// Only this id is marked done; its legs were already stored by doInBackground.
					_tspTaskDone.set(myTask, true);
					
					// Once every URL has been launched, completion is checked instead of launching
					// more.
					if (mTSPTaskURLsStart == mTspURLs.size()) { // this is the last one
						Log.d("FastDeliveryRoute", "TSP Done task");
						tspCompleteAsyncTask();
					} else {
						// move to next one
						 _tspContinueNextURL();
					}
				 }
				
			}
			
			@Override
			public void onProgress(Integer... progress) {
			}
		};
		
		ListenerAwareAsyncTask<String, Integer, Boolean> _thisTspTask =	new ListenerAwareAsyncTask<String, Integer, Boolean>(activity, _thisTspListener){
			@Override
			public String toString() {
				return "TSP task=" + myTask;
			}


			@Override
			protected Boolean doInBackground(String... params) {
				String url = params[0];
				// A retry waits FAIL_RETRY_DELAY_MS on the worker thread before fetching.
				if (isAFailRetry) SystemClock.sleep(FAIL_RETRY_DELAY_MS);
				
				JsonNode rootNode = null;
				try {
					rootNode = mCore.getJsonNodeFromURL(url);
					
				} catch (ClientProtocolException e) {
					Log.d("FastDeliveryRoute", "tspContinueAsyncTask ClientProtocolException - Unable to retrieve web page. URL may be invalid.");
				} catch (IOException e) {
					Log.d("FastDeliveryRoute", "tspContinueAsyncTask - Handling IOException: Unable to retrieve web page. URL may be invalid. url = " + url);

					return false;
				}
				
				// Also covers ClientProtocolException, which is caught above without returning, so
				// rootNode stays null.
				if (rootNode==null) {
					Log.d("FastDeliveryRoute", "Rootnode came back null, url = " + url);
					return false;
				}
				
				// check status 
				String status = "";

				try {
					// Jackson's path() returns a missing node rather than null, so an absent
					// status reads as an empty string.
					status = rootNode
							.path("status")
							.asText();
				} catch (NullPointerException e1) {
					Log.d("FastDeliveryRoute", "continueTSPAsyncTask -Unable to retrieve status from root node. Status=" + status + ", url = " + url);
					e1.printStackTrace();
					Mint.logExceptionMessage("FastDeliveryRoute", "Unable to retrieve status from root node. Status=" + status + ", url = " + url, e1);
					return false;
				}
				
				if (status.equals("OVER_QUERY_LIMIT")) {
					Log.d("FastDeliveryRoute", "continueTSPAsyncTask - Over limit Deal with it");
					Mint.logEvent("continueTSPAsyncTask - Over limit Deal with it");
					return false; // this will restart same chunk again
				} else if (status.equals("ZERO_RESULTS")) {
					//STOP TRIES!
					zeroResultsReturned = true;
					return false;
				} else if (!mCore.mapJSONCheckStatus(status)) {
					Log.d("FastDeliveryRoute", "continueTSPAsyncTask - Status returned = " + status);
					Mint.logEvent("continueTSPAsyncTask - Status returned = " + status);
					return false;
				}
					
					/* LOOP THROUGH MAIN LEG ARRAY */
					int bestPathNodesCount = 0;
					for (JsonNode thisLeg : rootNode.path("routes").path(0)
							.path("legs")) {
						
						// Chunk myTask begins at path position 9*myTask, so its n-th leg goes to
						// that slot plus n; e.g. task 2's third leg goes to 2*9+2 = 20.
						bestPathNodes.set(myTask*(MAX_WAYPOINTS_ON_GOOGLE+1)+bestPathNodesCount, thisLeg);
						bestPathNodesCount++;
					}
			
				return true;
				
			}
			
		};
		
		if (mTspURLs.size() <= thisURL) Log.d("FastDeliveryRoute", "Index out of bounds");
		ThreadPoolExecute.executeTask(_thisTspTask, new String[]{mTspURLs.get(thisURL)});
		
		// A retry takes its failed task's place, so the lists stay indexed by task id.
		if (isAFailRetry) {
			_tspTaskList.set(myTask, _thisTspTask);
			_tspListenerList.set(myTask, _thisTspListener);
		} else {
			_tspTaskList.add(_thisTspTask);
			_tspListenerList.add(_thisTspListener);
		}
	}
}
