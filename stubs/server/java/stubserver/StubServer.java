/*
 * Answers the apps' HTTP calls and WebSocket connections from one NanoWSD server. A request first
 * reaches serve, which refuses socket upgrades on unknown paths. Plain HTTP then goes to
 * serveHttp, which hands it to route and turns thrown exceptions into JSON error replies, while
 * upgrades become Sock objects kept in the shared sockets list. The in-memory maps and lists are
 * filled by route and by the sockets' message handlers, and read back through the public getters,
 * so a test can drive the apps and then check what they sent. Call start before relying on the
 * sockets, since it also starts the parking ping.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

/**
 * Stands in for every server the app talks to, all on one loopback port: the config server
 * (/config/{deviceid}), the core API (the /api/... calls of EQApiMethods), the routing server
 * (/route and /driver/{deviceid}/destination), the schedule database (/sprint15/schedule_lulou),
 * and the telemetry, notification and parking sockets. Its documents are the JSON files in the
 * data directory (stubs/server/data), read on every request; what the apps send (location reports,
 * acknowledgements, read/received times, destinations, friend links, parking capacity) is kept in
 * memory. People push notifications and parking updates with POST /push/notification and
 * POST /push/parking.
 *
 * Routes are not computed on a road network: a route is made of straight legs, first along the
 * meridian of the start to the latitude of the destination, then along that parallel to the
 * destination, each leg cut into a few points; distances are haversine metres and times come from
 * a fixed speed per vehicle. "bestparking" drives to the Parking POI with free spaces nearest to the
 * destination.
 */
public class StubServer extends NanoWSD {

    /**
     * The same constant is both the schedule route and the URL handed out in the config, so
     * changing it moves both together.
     */
    static final String SCHEDULE_PATH = "/sprint15/schedule_lulou";
    /**
     * Mean Earth radius in metres, so haversine returns metres.
     */
    static final double EARTH_RADIUS = 6371008.8;

    private final int port;
    private final File dataDir;
    private final Gson gson = new Gson();
    /**
     * Created only by start; it stays null if the server was never started, which stop checks for.
     */
    private ScheduledExecutorService pinger;
    boolean verbose;

    /**
     * A copy-on-write list, so send can walk it while sockets opening or closing on other threads
     * add and remove themselves.
     */
    private final List<Sock> sockets = new CopyOnWriteArrayList<>();
    /**
     * Every location message per device id, in arrival order; nothing is ever removed.
     */
    private final Map<String, List<JsonObject>> locationReports = new ConcurrentHashMap<>();
    /**
     * Friend links are kept in both directions: registering A with B adds B to A's set and A to
     * B's set.
     */
    private final Map<String, Set<String>> friends = new ConcurrentHashMap<>();
    private final List<JsonObject> acks = new CopyOnWriteArrayList<>();
    private final List<JsonObject> readReceived = new CopyOnWriteArrayList<>();
    private final Map<String, String> destinations = new ConcurrentHashMap<>();
    /**
     * Maps a POI _id to the last pushed free-space count, stored as a string; live lays it over
     * the count in pois.json.
     */
    private final Map<String, String> availableParking = new ConcurrentHashMap<>();
    /**
     * Also the lock that deliver and Sock.onOpen share, so a notification for a device is either
     * sent to its open socket or held for its next one.
     */
    private final Map<String, List<JsonObject>> pendingNotifications = new ConcurrentHashMap<>();

    public StubServer(int port, File dataDir) {
        super("127.0.0.1", port);
        this.port = port;
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws Exception {
        // The port comes from the first argument, 18080 when none is given; a non-numeric argument
        // makes parseInt throw.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        StubServer server = new StubServer(port, new File(System.getProperty("stubserver.data", "stubs/server/data")));
        server.verbose = true;
        server.start();
        System.out.println("StubServer listening on http://127.0.0.1:" + port + "/ with data from " + server.dataDir.getAbsolutePath());
        // start runs the server threads as daemons, so joining the main thread is what keeps the
        // JVM alive.
        Thread.currentThread().join();
    }

    /**
     * Sockets get no read timeout (NanoHTTPD's default of 5 s would close a quiet socket), and the
     * parking sockets hear "ping" every 5 s.
     */
    @Override
    public void start() throws IOException {
        // A timeout of 0 means no read timeout; true makes the server threads daemons.
        super.start(0, true);
        pinger = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stubserver-ping");
            t.setDaemon(true);
            return t;
        });
        // "ping" goes out as an ordinary text message, not a WebSocket ping frame, first 5 s after
        // start; sockets of other kinds get nothing.
        pinger.scheduleAtFixedRate(() -> send("parking", null, "ping"), 5, 5, TimeUnit.SECONDS);
    }

    @Override
    public void stop() {
        if (pinger != null)
            pinger.shutdownNow();
        super.stop();
    }

    public List<JsonObject> getLocationReports(String deviceId) {
        // Gives the live list, which keeps growing as reports arrive, or an empty immutable list
        // for a device that never reported.
        return locationReports.getOrDefault(deviceId, Collections.emptyList());
    }

    public List<JsonObject> getAcks() {
        return acks;
    }

    /** The bodies of UpdateReadReceivedNotification (receivedTime or readTime). */
    public List<JsonObject> getReadReceived() {
        return readReceived;
    }

    /** The destination geometry JSON a device sent, or null once cleared. */
    public String getDestination(String deviceId) {
        return destinations.get(deviceId);
    }

    public Set<String> getFriends(String deviceId) {
        return friends.getOrDefault(deviceId, Collections.emptySet());
    }

    /** Sends a notification to every notification socket; returns it with the filled fields. */
    public String pushNotification(String json) {
        // Malformed JSON or a body that is not an object makes Gson throw a RuntimeException.
        return deliver(JsonParser.parseString(json).getAsJsonObject(), null).toString();
    }

    /** Sends a notification to one device, kept until it connects; returns it filled. */
    public String pushNotification(String deviceId, String json) {
        return deliver(JsonParser.parseString(json).getAsJsonObject(), deviceId).toString();
    }

    /** Sends a parking update to every parking socket; returns the message sent. */
    public String pushParking(String json) {
        JsonObject m = JsonParser.parseString(json).getAsJsonObject();
        // A message without _id is forwarded unchanged and records no capacity.
        if (m.has("_id")) {
            String id = m.get("_id").getAsString();
            JsonObject poi = findPoi(id);
            // Properties start from the file's copy of the POI, then each key the message sends
            // overrides one, then a top-level availableParking moves into them; so
            // {"_id":"p1","availableParking":3} goes out with p1's geometry, its file properties
            // and availableParking 3.
            JsonObject props = poi != null ? poi.getAsJsonObject("properties").deepCopy() : new JsonObject();
            if (poi != null && !m.has("geometry"))
                m.add("geometry", poi.get("geometry"));
            if (m.has("properties"))
                for (Map.Entry<String, JsonElement> e : m.getAsJsonObject("properties").entrySet())
                    props.add(e.getKey(), e.getValue());
            if (m.has("availableParking"))
                props.add("availableParking", m.remove("availableParking"));
            // Recorded as a string ("3" for 3), so getpoi, search rows, bestparking and newly
            // opened parking sockets show the pushed value; an _id not in pois.json is still
            // recorded.
            if (props.has("availableParking"))
                availableParking.put(id, props.get("availableParking").getAsString());
            m.add("properties", props);
        }
        send("parking", null, m.toString());
        return m.toString();
    }

    private JsonObject deliver(JsonObject n, String deviceId) {
        long now = System.currentTimeMillis() / 1000;
        if (!n.has("messageId"))
            n.addProperty("messageId", UUID.randomUUID().toString());
        if (!n.has("server_ts"))
            n.addProperty("server_ts", now);
        // A notification expires 24 hours after the server stamps it, e.g. server_ts 1000 gives
        // expires 87400; fields the caller already set are kept.
        if (!n.has("expires"))
            n.addProperty("expires", now + 24 * 3600);
        // Held under the lock that a socket opening takes, so it is sent or held, never missed.
        synchronized (pendingNotifications) {
            // A broadcast (deviceId null) that reaches no socket is dropped; only a notification
            // for one device is held.
            if (send("notification", deviceId, n.toString()) == 0 && deviceId != null)
                pendingNotifications.computeIfAbsent(deviceId, k -> new CopyOnWriteArrayList<>()).add(n);
        }
        return n;
    }

    /** Sends text to the open sockets of a kind (and of one device if given); returns how many. */
    private int send(String kind, String deviceId, String text) {
        int sent = 0;
        for (Sock s : sockets) {
            // A null deviceId matches every socket of the kind, while a socket opened without a
            // deviceId is reached only by such broadcasts.
            if (s.kind.equals(kind) && (deviceId == null || deviceId.equals(s.deviceId)) && s.isOpen()) {
                try {
                    s.send(text);
                    sent++;
                } catch (IOException e) {
                    // A socket that fails to take the message is dropped; the copy-on-write list
                    // lets this happen during the loop.
                    sockets.remove(s);
                }
            }
        }
        return sent;
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        Response r;
        try {
            // I/O failures, including an unreadable data file, give 500; any other runtime
            // failure, such as malformed JSON or a bad number, gives 400 with the exception text.
            r = route(session);
        } catch (IOException | UncheckedIOException e) {
            r = json(Response.Status.INTERNAL_ERROR, error(e.toString()));
        } catch (RuntimeException e) {
            r = json(Response.Status.BAD_REQUEST, error(e.toString()));
        }
        if (verbose)
            System.out.println(session.getMethod() + " " + session.getUri() + " -> " + r.getStatus().getRequestStatus());
        return r;
    }

    private Response route(IHTTPSession s) throws IOException {
        String path = s.getUri();
        // Matching uses the lowercased path, while ids are cut from the original path, so their
        // case is kept.
        String p = path.toLowerCase(Locale.ROOT);
        Method m = s.getMethod();
        // Only POST and PUT bodies are read; other methods see an empty body.
        String body = (m == Method.POST || m == Method.PUT) ? readBody(s) : "";
        // The Host header the client used is echoed into the config's URLs, so an app that reaches
        // the server through a forwarded port is given addresses that work for it.
        String host = s.getHeaders().getOrDefault("host", "127.0.0.1:" + port);

        if (m == Method.GET && p.startsWith("/config/"))
            return json(Response.Status.OK, config(path.substring(8), host).toString());
        if (m == Method.GET && p.startsWith("/api/event/eventscreen/"))
            return document("event.json", path.substring(23), param(s, "_rev"));
        if (m == Method.GET && (p.equals("/api/user/geteventscreen") || p.equals("/api/getevents")))
            return document("event.json", null, param(s, "_rev"));
        if (m == Method.GET && p.equals("/api/user/getlayers"))
            return document("layers.json", param(s, "maplayer"), null);
        if (m == Method.GET && p.equals("/api/user/getsearchpoi")) {
            Set<String> categories = new HashSet<>();
            // Categories are comma-separated and trimmed, e.g. "parking, food" gives {parking,
            // food}; a missing parameter becomes the text "null" and matches only a POI whose
            // category is literally that.
            for (String c : String.valueOf(param(s, "searchcategory")).split(","))
                if (!c.trim().isEmpty())
                    categories.add(c.trim());
            return json(Response.Status.OK, poiRows(poi -> categories.contains(prop(poi, "category"))).toString());
        }
        if (m == Method.GET && p.equals("/api/user/poisearch")) {
            String term = String.valueOf(param(s, "search")).trim().toLowerCase(Locale.ROOT);
            // A case-insensitive substring match on name or description; an empty term, or the
            // "null" of a missing parameter, matches nothing.
            return json(Response.Status.OK, poiRows(poi -> !term.isEmpty() && !"null".equals(term)
                    && (prop(poi, "name").toLowerCase(Locale.ROOT).contains(term)
                    || prop(poi, "description").toLowerCase(Locale.ROOT).contains(term))).toString());
        }
        if (m == Method.GET && p.equals("/api/user/getpoi")) {
            JsonObject poi = findPoi(param(s, "id"));
            // An unknown or missing id gives 404 with an empty body.
            return poi == null ? json(Response.Status.NOT_FOUND, "") : json(Response.Status.OK, live(poi).toString());
        }
        if (m == Method.POST && p.equals("/api/communication/updatereadreceivednotification")) {
            JsonObject times = JsonParser.parseString(body).getAsJsonObject();
            // Stamped with the server's time in seconds and kept for getReadReceived; the reply
            // echoes the stored object.
            times.addProperty("server_ts", System.currentTimeMillis() / 1000);
            readReceived.add(times);
            return json(Response.Status.OK, times.toString());
        }
        if (m == Method.GET && p.equals("/api/communication/registerdevices")) {
            String id = param(s, "deviceId");
            if (id == null)
                return json(Response.Status.BAD_REQUEST, error("deviceId missing"));
            return json(Response.Status.OK, "{\"deviceId\":" + gson.toJson(id) + ",\"registered\":true}");
        }
        if (m == Method.GET && p.equals("/route"))
            return route(s.getParameters().get("point"), String.valueOf(param(s, "vehicle")));
        if (m == Method.PUT && p.startsWith("/driver/") && p.endsWith("/destination")) {
            // Cuts "/driver/" (8 characters) and "/destination" (12) from the original path,
            // keeping the device id's case.
            String device = path.substring(8, path.length() - 12);
            // The body may be the geometry itself or the geometry inside a JSON string, which is
            // parsed a second time; an empty or blank body clears the destination.
            JsonElement geometry = body.trim().isEmpty() ? null : JsonParser.parseString(body);
            if (geometry != null && geometry.isJsonPrimitive())
                geometry = geometry.getAsString().trim().isEmpty() ? null : JsonParser.parseString(geometry.getAsString());
            if (geometry == null)
                destinations.remove(device);
            else
                destinations.put(device, geometry.toString());
            return json(Response.Status.OK, "{\"deviceId\":" + gson.toJson(device) + ",\"destination\":" + geometry + "}");
        }
        if (m == Method.GET && p.equals(SCHEDULE_PATH)) {
            JsonObject schedule = load("schedule.json").getAsJsonObject();
            // schedule.json must have _rev; without it this throws and the request gets 400.
            String rev = schedule.get("_rev").getAsString();
            String ifNoneMatch = s.getHeaders().get("if-none-match");
            // The header may list several tags; each loses a weak W/ prefix and its quotes before
            // the comparison, so W/"5" matches a _rev of 5.
            if (ifNoneMatch != null)
                for (String tag : ifNoneMatch.split(","))
                    if (tag.trim().replaceFirst("^W/", "").replace("\"", "").equals(rev))
                        return etag(json(Response.Status.NOT_MODIFIED, ""), rev);
            return etag(json(Response.Status.OK, schedule.toString()), rev);
        }
        if (m == Method.POST && p.equals("/push/notification"))
            return json(Response.Status.OK, deliver(JsonParser.parseString(body).getAsJsonObject(), param(s, "deviceId")).toString());
        if (m == Method.POST && p.equals("/push/parking"))
            return json(Response.Status.OK, pushParking(body));
        return json(Response.Status.NOT_FOUND, error("no such resource: " + m + " " + path));
    }

    /**
     * The config document with the addresses of this server as the request reached it, and the
     * location-activate regions whose startOffset/stopOffset (seconds from now) become start/stop.
     */
    private JsonObject config(String deviceId, String host) {
        // Read afresh on every request, so edits to config.json apply at once; any apiEndpoints in
        // the file are replaced.
        JsonObject config = load("config.json").getAsJsonObject();
        JsonObject endpoints = new JsonObject();
        endpoints.addProperty("core-base", "http://" + host + "/");
        endpoints.addProperty("core", "http://" + host + "/api/");
        endpoints.addProperty("routing", "http://" + host);
        endpoints.addProperty("poiUpdates", "ws://" + host + "/parking/updates");
        endpoints.addProperty("telemetry", "ws://" + host + "/location/websocket");
        endpoints.addProperty("notification", "ws://" + host + "/notification/websocket");
        config.add("apiEndpoints", endpoints);
        // Offsets become absolute Unix seconds written as strings: at now 1000, startOffset -60
        // and stopOffset 3600 give start "940" and stop "4600", and the offset fields are removed.
        long now = System.currentTimeMillis() / 1000;
        JsonObject regions = load("regions.json").getAsJsonObject();
        for (JsonElement f : regions.getAsJsonArray("features")) {
            JsonObject props = f.getAsJsonObject().getAsJsonObject("properties");
            if (props.has("startOffset"))
                props.addProperty("start", String.valueOf(now + props.remove("startOffset").getAsLong()));
            if (props.has("stopOffset"))
                props.addProperty("stop", String.valueOf(now + props.remove("stopOffset").getAsLong()));
        }
        config.add("location-activate", regions);
        config.addProperty("schedule", "http://" + host + SCHEDULE_PATH);
        return config;
    }

    /** A document by its _id (any id when null), 304 when rev equals its _rev. */
    private Response document(String file, String id, String rev) {
        JsonObject doc = load(file).getAsJsonObject();
        if (id != null && !id.equals(doc.get("_id").getAsString()))
            return json(Response.Status.NOT_FOUND, error("no document " + id));
        // A missing rev (null) never matches, so a plain request always gets the full document.
        if (doc.get("_rev").getAsString().equals(rev))
            return json(Response.Status.NOT_MODIFIED, "");
        return json(Response.Status.OK, doc.toString());
    }

    /** The matching POIs as view rows {id, key, value: feature}, the shape the map reads. */
    private JsonArray poiRows(java.util.function.Predicate<JsonObject> filter) {
        JsonArray rows = new JsonArray();
        // pois.json must be a JSON array of features, each with _id and properties; a POI with no
        // category gets the key "".
        for (JsonElement e : load("pois.json").getAsJsonArray()) {
            JsonObject poi = e.getAsJsonObject();
            if (filter.test(poi)) {
                JsonObject row = new JsonObject();
                row.add("id", poi.get("_id"));
                row.addProperty("key", prop(poi, "category"));
                row.add("value", live(poi));
                rows.add(row);
            }
        }
        return rows;
    }

    private JsonObject findPoi(String id) {
        // A linear scan that returns the first match; a null id matches nothing.
        for (JsonElement e : load("pois.json").getAsJsonArray())
            if (e.getAsJsonObject().get("_id").getAsString().equals(id))
                return e.getAsJsonObject();
        return null;
    }

    /** The POI with the parking capacity last pushed for it. */
    private JsonObject live(JsonObject poi) {
        // The change lands on the copy just read from disk, so pois.json itself is never modified.
        String free = availableParking.get(poi.get("_id").getAsString());
        if (free != null)
            poi.getAsJsonObject("properties").addProperty("availableParking", free);
        return poi;
    }

    private static String prop(JsonObject poi, String name) {
        JsonElement v = poi.getAsJsonObject("properties").get(name);
        // A missing property gives "", so callers can compare and lowercase it without null
        // checks; an object or array value throws.
        return v == null ? "" : v.getAsString();
    }

    private Response route(List<String> points, String vehicle) {
        // Only the first and last points are used; any points in between are ignored.
        if (points == null || points.size() < 2)
            return json(Response.Status.BAD_REQUEST, error("two point parameters (lat,lon) needed"));
        double[] from = latLon(points.get(0));
        double[] to = latLon(points.get(points.size() - 1));
        // Speeds are in metres per second: 1.4 for foot and 11.1 for every other vehicle,
        // bestparking included.
        double speed = vehicle.equals("foot") ? 1.4 : 11.1;
        // When no Parking POI has free spaces, the route goes to the requested destination.
        if (vehicle.equals("bestparking") && bestParking(to) != null)
            to = bestParking(to);
        // The corner has the destination's latitude and the start's longitude, so leg 0 runs north
        // or south and leg 1 runs east or west.
        double[][] corners = {from, {to[0], from[1]}, to};
        Path path = new Path();
        List<double[]> coordinates = new ArrayList<>();
        // Coordinates use GeoJSON order [lon, lat]; index 0 is the start, and each leg appends its
        // points after it.
        coordinates.add(new double[]{from[1], from[0]});
        path.points = Map.of("type", "LineString", "coordinates", coordinates);
        double[] lastDirection = null;
        for (int leg = 0; leg < 2; leg++) {
            double[] a = corners[leg], b = corners[leg + 1];
            double length = haversine(a, b);
            // Legs shorter than 1 m are skipped, except that leg 1 is kept when leg 0 was skipped,
            // so even a route to its own start has one zero-length instruction before Finish.
            if (length < 1 && !(leg == 1 && path.instructions.isEmpty()))
                continue;
            // About one point per 50 m, at least 1 and at most 10: 320 m gives round(6.4) = 6, 20
            // m gives 0 and so 1, and 2 km gives 10.
            int steps = (int) Math.max(1, Math.min(10, Math.round(length / 50)));
            // The leg's interval starts at the last point already in the list, so consecutive
            // intervals share an endpoint, e.g. [0,6] then [6,9].
            int first = coordinates.size() - 1;
            for (int k = 1; k <= steps; k++)
                coordinates.add(new double[]{round(a[1] + (b[1] - a[1]) * k / steps), round(a[0] + (b[0] - a[0]) * k / steps)});
            // The vector is (east, north), with the longitude change scaled by the cosine of the
            // latitude so both parts are in comparable units.
            double[] direction = {(b[1] - a[1]) * Math.cos(Math.toRadians(a[0])), b[0] - a[0]};
            // This is the z part of the cross product with the previous leg: north (0,1) followed
            // by east (1,0) gives -1, a clockwise turn, so sign 2 and "Turn right". The first leg
            // always gets 0 and "Continue".
            double cross = lastDirection == null ? 0 : lastDirection[0] * direction[1] - lastDirection[1] * direction[0];
            int sign = cross > 0 ? -2 : cross < 0 ? 2 : 0;
            String text = sign < 0 ? "Turn left" : sign > 0 ? "Turn right" : "Continue";
            lastDirection = direction;
            // Milliseconds: 1110 m at 11.1 m/s gives 100 s, stored as 100000.
            long time = Math.round(length / speed * 1000);
            path.instructions.add(new Instruction(text + " heading " + compass(direction), sign, length, time, first, first + steps));
            path.distance += length;
            path.time += time;
        }
        int last = coordinates.size() - 1;
        // Finish has sign 4 and a zero-length interval on the last point.
        path.instructions.add(new Instruction("Finish!", 4, 0, 0, last, last));
        // Gson writes the field names of Path and Instruction as they stand, so renaming a field
        // changes the JSON the app reads.
        return json(Response.Status.OK, gson.toJson(Collections.singletonMap("paths", Collections.singletonList(path))));
    }

    /** The route answer's paths[0]: points as [lon, lat] and instructions whose intervals chain. */
    static class Path {
        double distance;
        long time;
        boolean points_encoded = false;
        Map<String, Object> points;
        List<Instruction> instructions = new ArrayList<>();
    }

    static class Instruction {
        String text;
        String street_name = "";
        int sign;
        double distance;
        long time;
        /**
         * The indexes of this instruction's first and last point in the path's coordinates.
         */
        int[] interval;

        Instruction(String text, int sign, double distance, long time, int from, int to) {
            this.text = text;
            this.sign = sign;
            this.distance = distance;
            this.time = time;
            this.interval = new int[]{from, to};
        }
    }

    /** The centre of the Parking POI with free spaces nearest to the destination, as {lat, lon}. */
    private double[] bestParking(double[] destination) {
        double[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonElement e : load("pois.json").getAsJsonArray()) {
            JsonObject poi = live(e.getAsJsonObject());
            String free = prop(poi, "availableParking");
            // Skips POIs that are not Parking (compared case-insensitively), those without a
            // capacity, and those with 0 or less; a non-numeric capacity throws, and the route
            // request gets 400.
            if (!prop(poi, "category").equalsIgnoreCase("parking") || free.isEmpty() || Double.parseDouble(free) <= 0)
                continue;
            double[] centre = centre(poi.getAsJsonObject("geometry"));
            double d = haversine(centre, destination);
            // Only a strictly nearer POI replaces the best, so of two at the same distance the
            // first in pois.json is kept.
            if (d < bestDistance) {
                bestDistance = d;
                best = centre;
            }
        }
        return best;
    }

    private static double[] centre(JsonObject geometry) {
        JsonArray c = geometry.getAsJsonArray("coordinates");
        // A Point's [lon, lat] is swapped into {lat, lon}.
        if (geometry.get("type").getAsString().equals("Point"))
            return new double[]{c.get(1).getAsDouble(), c.get(0).getAsDouble()};
        JsonArray ring = c.get(0).getAsJsonArray();
        double lat = 0, lon = 0;
        // Any other geometry is read as a polygon. Only the outer ring counts, and its last vertex
        // is left out because a GeoJSON ring repeats its first one, so a square of 5 positions
        // averages its 4 corners.
        int n = ring.size() - 1;
        for (int i = 0; i < n; i++) {
            lon += ring.get(i).getAsJsonArray().get(0).getAsDouble() / n;
            lat += ring.get(i).getAsJsonArray().get(1).getAsDouble() / n;
        }
        return new double[]{lat, lon};
    }

    private static String compass(double[] direction) {
        String[] names = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
        // atan2 of east over north gives the bearing clockwise from north, e.g. (1,0) gives 90
        // degrees and so east.
        double bearing = Math.toDegrees(Math.atan2(direction[0], direction[1]));
        // Adding 360 and taking the remainder brings the bearing into 0..360. Dividing by 45 and
        // rounding picks the nearest of the eight names, and the final % 8 turns 8 (bearings from
        // 337.5 up) back into north.
        return names[(int) Math.round((bearing + 360) % 360 / 45) % 8];
    }

    static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
    }

    private static double round(double degrees) {
        return Math.round(degrees * 1e6) / 1e6;
    }

    private static double[] latLon(String point) {
        String[] parts = point.split(",");
        // A point without a comma throws ArrayIndexOutOfBoundsException and a non-number throws
        // NumberFormatException; both give 400.
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    private JsonElement load(String name) {
        try {
            // Nothing is cached: each call reads and parses the file again as UTF-8, and a missing
            // or unreadable file becomes an UncheckedIOException, which serveHttp answers with
            // 500.
            return JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String param(IHTTPSession s, String name) {
        List<String> values = s.getParameters().get(name);
        // Only the first value is returned; null when the parameter is absent or has no values.
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static String readBody(IHTTPSession s) throws IOException {
        String length = s.getHeaders().get("content-length");
        // Exactly Content-Length bytes are read; without that header the body is empty.
        int n = length == null ? 0 : Integer.parseInt(length.trim());
        return new String(s.getInputStream().readNBytes(n), StandardCharsets.UTF_8);
    }

    private String error(String message) {
        return "{\"message\":" + gson.toJson(message) + "}";
    }

    private static Response json(Response.Status status, String text) {
        return NanoHTTPD.newFixedLengthResponse(status, "application/json", text);
    }

    private static Response etag(Response r, String rev) {
        r.addHeader("ETag", "\"" + rev + "\"");
        return r;
    }

    @Override
    public Response serve(IHTTPSession session) {
        // A WebSocket upgrade on a path that kind does not know gets 404 instead of a handshake;
        // everything else goes to NanoWSD, which opens the socket or calls serveHttp.
        if (isWebsocketRequested(session) && kind(session.getUri()) == null)
            return json(Response.Status.NOT_FOUND, error("no socket at " + session.getUri()));
        return super.serve(session);
    }

    private static String kind(String path) {
        // These are exact, case-sensitive matches, unlike the HTTP routes, which compare
        // lowercased paths.
        return path.equals("/location/websocket") ? "location" : path.equals("/notification/websocket") ? "notification"
                : path.equals("/parking/updates") ? "parking" : null;
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        // deviceId comes from the handshake query and may be null.
        return new Sock(handshake, kind(handshake.getUri()), param(handshake, "deviceId"));
    }

    /** One app socket: kind is location, notification or parking; deviceId from the query. */
    class Sock extends WebSocket {
        final String kind;
        final String deviceId;

        Sock(IHTTPSession handshake, String kind, String deviceId) {
            super(handshake);
            this.kind = kind;
            this.deviceId = deviceId;
        }

        @Override
        protected void onOpen() {
            if (verbose)
                System.out.println("socket open: " + kind + " " + deviceId);
            try {
                // The socket is added and its pending notifications are flushed under the shared
                // lock. A concurrent deliver therefore sees either no socket and holds its
                // message, or this socket and sends it.
                synchronized (pendingNotifications) {
                    sockets.add(this);
                    if (kind.equals("notification") && deviceId != null)
                        for (JsonObject n : pendingNotifications.getOrDefault(deviceId, Collections.emptyList())) {
                            send(n.toString());
                            // The pending list is copy-on-write, so removing while iterating is
                            // allowed; each notification leaves the list once it is sent.
                            pendingNotifications.get(deviceId).remove(n);
                        }
                }
                // A new parking socket first gets, as full features, every Parking POI that has a
                // capacity, whether from the file or from a push.
                if (kind.equals("parking"))
                    for (JsonElement e : load("pois.json").getAsJsonArray()) {
                        JsonObject poi = live(e.getAsJsonObject());
                        if (prop(poi, "category").equalsIgnoreCase("parking") && poi.getAsJsonObject("properties").has("availableParking"))
                            send(poi.toString());
                    }
            } catch (IOException e) {
                sockets.remove(this);
            }
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            sockets.remove(this);
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            // Binary and other non-text frames are ignored.
            if (frame.getOpCode() != WebSocketFrame.OpCode.Text)
                return;
            try {
                JsonObject m = JsonParser.parseString(frame.getTextPayload()).getAsJsonObject();
                if (kind.equals("location"))
                    onLocationMessage(m);
                else if (kind.equals("notification"))
                    onNotificationMessage(m);
            } catch (RuntimeException e) {
                // Messages on parking sockets are parsed and ignored; a message that is not a JSON
                // object is only printed, and only when verbose.
                if (verbose)
                    System.out.println("unreadable " + kind + " message: " + frame.getTextPayload());
            }
        }

        private void onLocationMessage(JsonObject m) {
            // A DeviceId in the message overrides the socket's device id.
            String me = m.has("DeviceId") ? m.get("DeviceId").getAsString() : deviceId;
            String friend = m.has("FriendId") ? m.get("FriendId").getAsString() : null;
            // Checked in this order: register, then stop, then a position; register and stop both
            // need FriendId.
            if (m.has("register") && friend != null) {
                friends.computeIfAbsent(me, k -> ConcurrentHashMap.newKeySet()).add(friend);
                friends.computeIfAbsent(friend, k -> ConcurrentHashMap.newKeySet()).add(me);
            } else if (m.has("stop") && friend != null) {
                getFriends(me).remove(friend);
                getFriends(friend).remove(me);
            } else if (m.has("lat") && m.has("lon") && me != null) {
                // The full message is kept, but friends' location sockets get only {lat, lon},
                // without the sender's id.
                locationReports.computeIfAbsent(me, k -> new CopyOnWriteArrayList<>()).add(m);
                JsonObject position = new JsonObject();
                position.add("lat", m.get("lat"));
                position.add("lon", m.get("lon"));
                for (String f : getFriends(me))
                    StubServer.this.send("location", f, position.toString());
            }
        }

        private void onNotificationMessage(JsonObject m) {
            String type = m.has("type") ? m.get("type").getAsString() : "";
            if (type.equals("ack")) {
                // An ack without deviceId gets the socket's device id before it is stored.
                if (!m.has("deviceId") && deviceId != null)
                    m.addProperty("deviceId", deviceId);
                acks.add(m);
            } else if (type.equals("fmf") && m.has("to") && m.has("notification")) {
                // An fmf message passes its notification to deliver for the device named in to, so
                // the notification is stamped, and it is held if that device has no open socket.
                deliver(m.getAsJsonObject("notification"), m.get("to").getAsString());
            }
        }

        @Override
        protected void onPong(WebSocketFrame pong) { }

        @Override
        protected void onException(IOException exception) {
            // A socket that raises an I/O error is dropped from the list.
            sockets.remove(this);
        }
    }
}
