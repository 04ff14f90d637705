/*
 * Drives FDRTspSolver end to end against the MapsStandIn server that is started before each test.
 * distDur builds the full pairwise distance and duration list from one Distance Matrix request.
 * solve gives that list and the stops to a solver, starts a round trip or A to Z solve, and blocks
 * until the completion listener fires. endAddresses then reads the visiting order off the first
 * directions route. The between helper sets Core.MAPS_HOST_PROPERTY to a local proxy, so chosen
 * directions requests can be failed or delayed.
 */
package co.uk.zalvolia.fastdeliveryroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import co.uk.zalvolia.fastdeliveryroute.classes.Destination;
import co.uk.zalvolia.fastdeliveryroute.classes.LocationUtils;
import co.uk.zalvolia.fastdeliveryroute.core.Core;
import co.uk.zalvolia.fastdeliveryroute.distdur.DistDurListType;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import mapsstandin.MapsStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class FDRTspSolverTest {
    // Along Oxford Street, west to east: an A to Z route from one end takes them in this order
    static final String MARBLE_ARCH = "Marble Arch, Marble Arch, London W1H 7EJ, UK";
    static final String SELFRIDGES = "Selfridges, 400 Oxford St, London W1A 1AB, UK";
    static final String BOND_STREET = "Bond Street Station, Oxford St, London W1C 2HU, UK";
    static final String OXFORD_CIRCUS = "Oxford Circus Station, Oxford St, London W1B 3AG, UK";
    static final String TOTTENHAM_CT_RD = "Tottenham Court Road Station, Oxford St, London W1D 1AN, UK";

    /**
     * Started afresh in setUp and stopped in tearDown, so each test gets its own server.
     */
    private MapsStandInServer server;
    /**
     * Passed to every solver as its host activity.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // LocationUtils is initialised with the Robolectric application before distDur builds any
        // URL through it.
        LocationUtils.init(RuntimeEnvironment.getApplication());
        server = MapsStandIn.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        MapsStandIn.stop(server);
    }

    /** Distances and durations between every ordered pair, from the Distance Matrix service. */
    private static ArrayList<DistDurListType> distDur(List<String> addresses) throws Exception {
        // Every address serves as both an origin and a destination, joined with '|', so one
        // request returns an n by n matrix; for 5 stops that is 25 elements.
        String all = String.join("|", addresses);
        JsonNode rows = new Core().getJsonNodeFromURL(LocationUtils.getURLDistanceMatrix(all, all, "&mode=driving")).path("rows");
        ArrayList<DistDurListType> list = new ArrayList<>();
        // Row i, element j is the trip from stop i to stop j, added in row-major order, so list
        // entry i*n+j holds that pair, the diagonal included. A field missing from the reply reads
        // through path as a missing node, so asInt gives 0 rather than throwing.
        for (int i = 0; i < addresses.size(); i++) {
            for (int j = 0; j < addresses.size(); j++) {
                JsonNode e = rows.path(i).path("elements").path(j);
                list.add(new DistDurListType(addresses.get(i), addresses.get(j),
                        e.path("distance").path("value").asInt(), e.path("duration").path("value").asInt()));
            }
        }
        return list;
    }

    /** Solves over the stops (first is the start; for A to Z the last is the finish); null on no route. */
    private JsonNode solve(List<String> addresses, boolean roundTrip) throws Exception {
        // The matrix is fetched before the solver is built, so every solve makes the Distance
        // Matrix request first and only then its directions requests.
        FDRTspSolver solver = new FDRTspSolver(activity, "metric", new ObjectMapper(), distDur(addresses), 0, 1);
        // Waypoints are added in list order, so list position decides which stop is the start and,
        // for A to Z, the finish.
        for (String a : addresses) solver.addWaypointWithLabel(new Destination(a, (String) null, false));
        AtomicBoolean done = new AtomicBoolean();
        // The listener only raises a flag, and await polls it, so the test thread waits whether
        // the solve found a route or not.
        solver.setFDRTspSolverCompleteListener(() -> done.set(true));
        if (roundTrip) {
            solver.solveRoundTrip();
        } else {
            // Marking the last destination as not a waypoint fixes the final address as the finish
            // instead of leaving it as one more stop to reorder.
            solver.setLastDestNotWaypoint(true);
            solver.solveAtoZ();
        }
        MapsStandIn.await(done::get);
        // A null getGDirections becomes a null result; otherwise only the first route is
        // inspected.
        return solver.getGDirections() == null ? null : solver.getGDirections().path("routes").path(0);
    }

    /**
     * Leg order is the visiting order, so the list of end addresses is the route; the start
     * address of leg 0 is not in it.
     */
    private static List<String> endAddresses(JsonNode route) {
        List<String> ends = new ArrayList<>();
        for (JsonNode leg : route.path("legs")) ends.add(leg.path("end_address").asText());
        return ends;
    }

    @Test
    public void roundTripAroundCentralLondonFollowsTheRing() throws Exception {
        String kingsCross = "King's Cross Station, Euston Rd, London N1 9AL, UK";
        String tower = "Tower of London, London EC3N 4AB, UK";
        String victoria = "Victoria Station, Victoria St, London SW1E 5ND, UK";
        String museum = "Natural History Museum, Cromwell Rd, London SW7 5BD, UK";
        String paddington = "Paddington Station, Praed St, London W2 1HQ, UK";
        // The stops are passed out of ring order, so the solver has to reorder them.
        JsonNode route = solve(List.of(kingsCross, victoria, paddington, tower, museum), true);
        List<String> ends = endAddresses(route);
        List<String> clockwise = List.of(tower, victoria, museum, paddington, kingsCross);
        List<String> anticlockwise = List.of(paddington, museum, victoria, tower, kingsCross);
        // Either direction around the ring is equally short, so both are accepted, and the message
        // shows the actual order if neither matches. In both, the last end address is the start,
        // because the trip returns there.
        assertTrue(ends.toString(), ends.equals(clockwise) || ends.equals(anticlockwise));
        assertEquals(kingsCross, route.path("legs").path(0).path("start_address").asText());
    }

    @Test
    public void aToZRouteEndsAtTheFinish() throws Exception {
        JsonNode route = solve(List.of(MARBLE_ARCH, TOTTENHAM_CT_RD, SELFRIDGES, OXFORD_CIRCUS, BOND_STREET), false);
        // BOND_STREET, the finish, lies between SELFRIDGES and OXFORD_CIRCUS along the street, yet
        // it must come last: the route runs to the far east end and then back.
        assertEquals(List.of(SELFRIDGES, OXFORD_CIRCUS, TOTTENHAM_CT_RD, BOND_STREET), endAddresses(route));
        // the waypoint order leaves out the finish
        assertEquals(3, route.path("waypoint_order").size());
    }

    @Test
    public void largeRoundTripIsFetchedInChunksAndVisitsEveryStopOnce() throws Exception {
        String[] names = {"British Museum, Great Russell St, London WC1B 3DG, UK", "Tate Modern, Bankside, London SE1 9TG, UK",
                "Natural History Museum, Cromwell Rd, London SW7 5BD, UK", "Buckingham Palace, London SW1A 1AA, UK",
                "Tower of London, London EC3N 4AB, UK", "King's Cross Station, Euston Rd, London N1 9AL, UK",
                "St Paul's Cathedral, St Paul's Churchyard, London EC4M 8AD, UK", "Westminster Abbey, 20 Deans Yd, London SW1P 3PA, UK",
                "Covent Garden Market, Covent Garden, London WC2E 8RF, UK", "Paddington Station, Praed St, London W2 1HQ, UK",
                "Waterloo Station, Waterloo Rd, London SE1 8SW, UK", "Victoria Station, Victoria St, London SW1E 5ND, UK",
                "ZSL London Zoo, Outer Circle, Regent's Park, London NW1 4RY, UK", "Borough Market, 8 Southwark St, London SE1 1TL, UK",
                MARBLE_ARCH, "10 Downing St, London SW1A 2AA, UK"};
        JsonNode route = solve(List.of(names), true);
        JsonNode legs = route.path("legs");
        // A round trip has one leg per stop: 16 stops give 16 legs, and the last one returns to
        // names[0].
        assertEquals(names.length, legs.size());
        // With 16 legs, a set of end addresses equal to the 16 names means each stop is reached
        // exactly once, none repeated or dropped.
        Set<String> visited = new HashSet<>(endAddresses(route));
        assertEquals(new HashSet<>(List.of(names)), visited);
        // Each leg must start where the previous one ended, so the legs form one continuous path.
        for (int i = 1; i < legs.size(); i++) {
            assertEquals(legs.path(i - 1).path("end_address").asText(), legs.path(i).path("start_address").asText());
        }
        assertEquals(names[0], legs.path(legs.size() - 1).path("end_address").asText());
    }

    /**
     * Puts a server between the app and the stand-in. For a directions request, answer gets the
     * query and gives a status to fail with, or null to pass the request on.
     */
    private HttpServer between(Function<String, String> answer) throws IOException {
        // Port 0 lets the OS pick a free port, which getAddress reads back below.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the handler serve requests in parallel; on the default dispatcher
        // thread the sleeping retry in the chunk test would hold up every other request.
        proxy.setExecutor(Executors.newCachedThreadPool());
        proxy.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            // Only paths containing /directions/ are offered to answer; Distance Matrix and other
            // requests always pass straight through.
            String status = uri.getPath().contains("/directions/") ? answer.apply(uri.getQuery()) : null;
            byte[] body;
            if (status != null) {
                // A failure is sent as a JSON body holding only a status field, still with HTTP
                // 200, so the app sees a Maps error status rather than a transport error.
                body = ("{\"status\":\"" + status + "\"}").getBytes(StandardCharsets.UTF_8);
            } else {
                // The URL is rebuilt from the raw path and raw query, so encoded characters such
                // as the '|' separators reach the MapsStandIn server unchanged.
                try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + uri.getRawPath() + "?" + uri.getRawQuery()).openStream()) {
                    body = in.readAllBytes();
                }
            }
            // The whole body is buffered, so its exact length can be sent up front.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        proxy.start();
        // Each later call to between overwrites this property with the new proxy's port.
        System.setProperty(Core.MAPS_HOST_PROPERTY, "http://127.0.0.1:" + proxy.getAddress().getPort());
        return proxy;
    }

    @Test
    public void aFailedChunkIsRetriedWhileOthersRunAndAServiceThatKeepsFailingEndsTheSolve() throws Exception {
        // 46 stops on a grid round London: six chunks, more than run at once
        List<String> grid = new ArrayList<>();
        // Stop i sits at row i/7 and column i%7 of a 7-wide grid, 0.02 degrees of latitude and
        // 0.04 of longitude apart; i = 8 gives "51.46,-0.20". Locale.ROOT keeps the decimal point
        // a dot in any locale.
        for (int i = 0; i < 46; i++) grid.add(String.format(Locale.ROOT, "%.2f,%.2f", 51.44 + (i / 7) * 0.02, -0.24 + (i % 7) * 0.04));
        // A directions query for the first chunk begins with the first grid point as its origin;
        // the trailing '&' ends the match at the end of that value.
        String firstChunk = "origin=" + grid.get(0) + "&";
        AtomicInteger tries = new AtomicInteger();
        HttpServer proxy = between(query -> {
            if (!query.startsWith(firstChunk)) return null;
            // Only the first request for that chunk fails; every later one is delayed and then
            // passed on.
            if (tries.incrementAndGet() == 1) return "UNKNOWN_ERROR";
            // the retry answers after the chunks started later have finished
            try { Thread.sleep(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            return null;
        });
        try {
            // All 46 legs mean the retried chunk's directions were used, even though they arrived
            // last.
            assertEquals(46, solve(grid, true).path("legs").size());
        } finally {
            // Stopping the proxy in finally frees its port even when the assertion fails.
            proxy.stop(0);
        }

        // Every directions request now fails, so the solve has to give up and still reach the
        // listener with no route.
        proxy = between(query -> "OVER_QUERY_LIMIT");
        try {
            assertNull(solve(List.of(MARBLE_ARCH, SELFRIDGES, BOND_STREET), true));
        } finally {
            proxy.stop(0);
        }
    }

    @Test
    public void zeroResultsReachesTheListener() throws Exception {
        // The two stops are on different continents, so no driving route exists; a null result
        // shows the listener still fired.
        assertNull(solve(List.of(MARBLE_ARCH, "Empire State Building, 20 W 34th St, New York, NY 10001, USA"), true));
    }
}
