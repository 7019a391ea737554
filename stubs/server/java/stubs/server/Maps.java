// Stand-in for the tracking REST API (api.tracking.example: create_sdk_tracking_session,
// sdk_track_agent, start_sharing, stop_sharing as form posts answered {status, message, data}), for
// Google's Directions API (maps.googleapis.com/maps/api/directions/json) and for the JungleMaps
// directions API (api.junglemaps.example, POST directions). Routes are computed from the coordinates asked for: legs along a
// street-grid path, 1.3 times the straight distance, at 35 km/h, with a real encoded polyline.
package stubs.server;

import static stubs.server.StandInServer.map;
import static stubs.server.StandInServer.num;
import static stubs.server.StandInServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.server.StandInServer.Req;
import stubs.server.StandInServer.Res;

/**
 * Answers tracking, directions and map requests from the shared State and the incoming Req;
 * directions responses join a corner-turning grid path for each leg and encode it into one
 * polyline.
 */
final class Maps {
    private final State s;
    private final Req req;

    Maps(State s, Req req) {
        this.s = s;
        this.req = req;
    }

    // ------------------------------------------------------------------ tracking API

    private static Res answer(int status, String message, Object data) {
        return Res.json(200, map("status", status, "message", message, "data", data));
    }

    Res tracking() {
        if (!req.method.equals("POST")) return null;
        Map<String, String> form = req.form();
        switch (req.path.substring(req.path.lastIndexOf('/') + 1)) {
            case "create_sdk_tracking_session": return taskSession(form);
            case "sdk_track_agent": return agentSession(form);
            case "start_sharing": return startSharing(form);
            case "stop_sharing": return stopSharing(form);
            default: return null;
        }
    }

    /** A task (Job fields) with its agent's details and current position. */
    private JsonObject jobView(JsonObject job) {
        JsonObject view = job.deepCopy();
        JsonObject agent = s.agents.get(str(job, "fleet_id"));
        if (agent != null) {
            for (String k : new String[] {"fleet_name", "fleet_phone", "fleet_thumb_image", "license"}) view.addProperty(k, str(agent, k));
            view.addProperty("fleet_latitude", str(agent, "latitude"));
            view.addProperty("fleet_longitude", str(agent, "longitude"));
        }
        return view;
    }

    private Res taskSession(Map<String, String> form) {
        if (form.getOrDefault("shared_secret", "").isEmpty()) return answer(401, "Invalid shared secret", null);
        JsonObject job = s.jobs.get(form.getOrDefault("job_id", ""));
        if (job == null) return answer(404, "No task found with this id", null);
        String session = s.token();
        s.trackingSessions.put(str(job, "job_id"), session);
        JsonArray jobs = new JsonArray();
        jobs.add(jobView(job));
        Map<String, Object> setup = map("map_overlays", 1, "fugu_chat_in_customer_app", 0, "fugu_chat", 0, "c_masking", 0,
                "disable_rating", 0, "single_tracking", 1, "is_redirect_tracking_link", 0, "status", 1, "is_customer_rated", 0);
        return answer(200, "Tracking session created", map("session_id", session,
                "jobs_data", map("setup", setup, "jobs", jobs, "routedJobs", new JsonArray())));
    }

    private Res agentSession(Map<String, String> form) {
        if (form.getOrDefault("shared_secret", "").isEmpty()) return answer(401, "Invalid shared secret", null);
        JsonObject agent = s.agents.get(form.getOrDefault("fleet_id", ""));
        if (agent == null) return answer(404, "No agent found with this id", null);
        String session = s.token();
        s.trackingSessions.put(str(agent, "fleet_id"), session);
        return answer(200, "Tracking session created", map("session_id", session, "fleet_id", agent.get("fleet_id"),
                "fleet_name", str(agent, "fleet_name"), "fleet_phone", str(agent, "fleet_phone"),
                "fleet_thumb_image", str(agent, "fleet_thumb_image"), "license", str(agent, "license"),
                "latitude", str(agent, "latitude"), "longitude", str(agent, "longitude")));
    }

    private Res startSharing(Map<String, String> form) {
        if (form.getOrDefault("api_key", "").isEmpty()) return answer(401, "Invalid api key", null);
        if (form.getOrDefault("unique_user_id", "").isEmpty()) return answer(400, "unique_user_id is required", null);
        String session = s.token();
        JsonObject sharing = new JsonObject();
        sharing.addProperty("unique_user_id", form.get("unique_user_id"));
        sharing.addProperty("lat", form.getOrDefault("lat", ""));
        sharing.addProperty("lng", form.getOrDefault("lng", ""));
        sharing.addProperty("active", true);
        sharing.addProperty("started", Instant.now().toString());
        s.sharing.put(session, sharing);
        return answer(200, "Sharing started", map("session_id", session));
    }

    private Res stopSharing(Map<String, String> form) {
        if (form.getOrDefault("api_key", "").isEmpty()) return answer(401, "Invalid api key", null);
        JsonObject sharing = s.sharing.get(form.getOrDefault("session_id", ""));
        if (sharing == null || !sharing.get("active").getAsBoolean()
                || !str(sharing, "unique_user_id").equals(form.getOrDefault("unique_user_id", "")))
            return answer(400, "No running session with this id", null);
        sharing.addProperty("active", false);
        sharing.addProperty("stopped", Instant.now().toString());
        return answer(200, "Sharing stopped", map("session_id", form.get("session_id")));
    }

    // ------------------------------------------------------------------ routes

    /** A point from "lat,lng"; null if the text is not one. */
    private static double[] point(String text) {
        // Only plain numeric "lat,lng" text is read, so an address, a place ID or a "via:"
        // waypoint makes the request answer NOT_FOUND, whereas Google geocodes such inputs.
        String[] parts = text.trim().split("\\s*,\\s*");
        if (parts.length == 2 && parts[0].matches("-?\\d+(\\.\\d+)?") && parts[1].matches("-?\\d+(\\.\\d+)?"))
            return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        return null;
    }

    static int metres(double[] a, double[] b) {
        return (int) Math.round(State.distanceKm(a[0], a[1], b[0], b[1]) * 1300);
    }

    static int seconds(int metres) {
        return (int) Math.round(metres / (35000.0 / 3600.0));
    }

    /** The path of a leg: north-south first, then east-west, five steps on each stretch. */
    static List<double[]> path(double[] from, double[] to) {
        List<double[]> points = new ArrayList<>();
        double[] corner = {to[0], from[1]};
        for (int i = 0; i < 5; i++) points.add(new double[] {from[0] + (corner[0] - from[0]) * i / 5, from[1]});
        for (int i = 0; i < 5; i++) points.add(new double[] {to[0], corner[1] + (to[1] - corner[1]) * i / 5});
        return points;
    }

    /** Google's encoded polyline format (precision 1e5). */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encode(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    private static String km(int metres) {
        return metres < 1000 ? metres + " m" : String.format(Locale.ROOT, "%.1f km", metres / 1000.0);
    }

    private static String mins(int seconds) {
        int m = Math.max(1, Math.round(seconds / 60f));
        return m + (m == 1 ? " min" : " mins");
    }

    private static Map<String, Object> latLng(double[] p) {
        return map("lat", p[0], "lng", p[1]);
    }

    // ------------------------------------------------------------------ Google

    Res google() {
        if (!req.method.equals("GET")) return null;
        // Any nonempty key or client is accepted without checking it, unlike Google, which answers
        // REQUEST_DENIED for an invalid key as well as a missing one.
        if (req.query.getOrDefault("key", "").isEmpty() && req.query.getOrDefault("client", "").isEmpty())
            return Res.json(200, map("status", "REQUEST_DENIED", "error_message", "You must use an API key to authenticate each request."));
        switch (req.path) {
            case "/maps/api/directions/json": return directions();
            default: return null;
        }
    }

    private Res directions() {
        double[] origin = point(req.query.getOrDefault("origin", "")), destination = point(req.query.getOrDefault("destination", ""));
        if (origin == null || destination == null)
            return Res.json(200, map("status", "NOT_FOUND", "geocoded_waypoints", List.of(), "routes", List.of()));
        List<double[]> stops = new ArrayList<>();
        boolean optimize = false;
        for (String w : req.query.getOrDefault("waypoints", "").split("\\|")) {
            if (w.isBlank()) continue;
            if (w.equals("optimize:true")) optimize = true;
            else {
                double[] p = point(w);
                if (p == null) return Res.json(200, map("status", "NOT_FOUND", "geocoded_waypoints", List.of(), "routes", List.of()));
                stops.add(p);
            }
        }
        List<Integer> order = new ArrayList<>();
        List<Integer> left = new ArrayList<>();
        for (int i = 0; i < stops.size(); i++) left.add(i);
        double[] at = origin;
        while (!left.isEmpty()) {
            int next = left.get(0);
            // With optimize:true each next stop is simply the one nearest to the current point, a
            // greedy choice rather than Google's optimisation of the whole route; without it
            // waypoint_order keeps the request order.
            if (optimize) for (int i : left) if (metres(at, stops.get(i)) < metres(at, stops.get(next))) next = i;
            order.add(next);
            left.remove(Integer.valueOf(next));
            at = stops.get(next);
        }
        List<double[]> sequence = new ArrayList<>();
        sequence.add(origin);
        for (int i : order) sequence.add(stops.get(i));
        sequence.add(destination);
        List<Map<String, Object>> legs = new ArrayList<>();
        List<double[]> line = new ArrayList<>();
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (int i = 0; i + 1 < sequence.size(); i++) {
            double[] a = sequence.get(i), b = sequence.get(i + 1);
            int m = metres(a, b), sec = seconds(m);
            // Each leg gets empty start and end addresses and an empty steps list, unlike Google,
            // which fills them in; distance is the straight line times 1.3 and duration assumes 35
            // km/h.
            legs.add(map("distance", map("text", km(m), "value", m), "duration", map("text", mins(sec), "value", sec),
                    "start_location", latLng(a), "end_location", latLng(b), "start_address", "", "end_address", "",
                    "steps", List.of(), "via_waypoint", List.of()));
            line.addAll(path(a, b));
        }
        line.add(destination);
        for (double[] p : line) {
            minLat = Math.min(minLat, p[0]);
            maxLat = Math.max(maxLat, p[0]);
            minLng = Math.min(minLng, p[1]);
            maxLng = Math.max(maxLng, p[1]);
        }
        Map<String, Object> route = map("bounds", map("northeast", latLng(new double[] {maxLat, maxLng}),
                "southwest", latLng(new double[] {minLat, minLng})), "copyrights", "Stand-in map data", "legs", legs,
                "overview_polyline", map("points", encode(line)), "summary", "", "warnings", List.of(), "waypoint_order", order);
        List<Map<String, Object>> geocoded = new ArrayList<>();
        for (int i = 0; i < sequence.size(); i++) geocoded.add(map("geocoder_status", "OK", "types", List.of("street_address")));
        return Res.json(200, map("geocoded_waypoints", geocoded, "routes", List.of(route), "status", "OK"));
    }

    // ------------------------------------------------------------------ JungleMaps

    Res jungleMaps() {
        if (!req.method.equals("POST") || !req.path.endsWith("/directions")) return null;
        JsonObject body = req.json();
        if (str(body, "api_key").isEmpty() && str(body, "fm_token").isEmpty()) return answer(401, "A map key is required", null);
        JsonElement raw = body.get("points");
        JsonArray points = raw == null ? new JsonArray()
                : raw.isJsonArray() ? raw.getAsJsonArray() : JsonParser.parseString(raw.getAsString()).getAsJsonArray();
        if (points.size() < 2) return answer(400, "At least two points are required", null);
        List<double[]> line = new ArrayList<>();
        int metres = 0;
        for (int i = 0; i + 1 < points.size(); i++) {
            JsonObject a = points.get(i).getAsJsonObject(), b = points.get(i + 1).getAsJsonObject();
            double[] from = {num(a, "lat"), num(a, "lng")}, to = {num(b, "lat"), num(b, "lng")};
            metres += metres(from, to);
            line.addAll(path(from, to));
        }
        JsonObject last = points.get(points.size() - 1).getAsJsonObject();
        line.add(new double[] {num(last, "lat"), num(last, "lng")});
        int seconds = seconds(metres);
        return answer(200, "Route found", map("paths", List.of(map("points", encode(line), "distance", metres,
                "time", seconds * 1000L, "eta_text", mins(seconds)))));
    }
}
