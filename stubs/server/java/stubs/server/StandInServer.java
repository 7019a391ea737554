// Stand-in server for every HTTP(S) service the app and the tracking library call: the app's backend,
// serverless API and Sanity query API, Algolia search and insights, the tracking REST API, Google
// Directions and the JungleMaps directions API. One JDK HttpsServer routes by Host header and
// path; state lives in memory (State), seeded from stubs/server/seed.json.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the stand-ins in-process. System properties:
 * stand-in.port (default 443), stand-in.keystore (PKCS12/JKS file; without it the port speaks plain
 * HTTP), stand-in.seed (seed file, default stubs/server/seed.json under user.dir).
 */
public final class StandInServer {
    public static final String BACKEND_HOST = "api.dash.example";
    public static final String SERVERLESS_HOST = "serverless.dash.example";
    public static final String SANITY_HOST = "sanity.dash.example";
    public static final String TRACKING_HOST = "api.tracking.example";
    public static final String GOOGLE_HOST = "maps.googleapis.com";
    public static final String JUNGLEMAPS_HOST = "api.junglemaps.example";

    private static final String RUNNING = "stand-in.running";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Object LOCK = new Object();
    private static final List<HttpServer> servers = new ArrayList<>();
    private static State state;

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server listening on port " + Integer.getInteger("stand-in.port", 443));
    }

    /**
     * Starts the servers once; later calls do nothing while they hold the ports. A copy of this class
     * loaded by another class loader (another Robolectric sandbox) that holds the ports is stopped
     * first, so the servers and state always belong to the caller's copy.
     */
    public static synchronized void start() throws Exception {
        Object running = System.getProperties().get(RUNNING);
        if (!servers.isEmpty() && running instanceof HttpServer[] && ((HttpServer[]) running)[0] == servers.get(0)) return;
        if (running instanceof HttpServer[]) for (HttpServer other : (HttpServer[]) running) other.stop(0);
        servers.clear();
        state = new State(loadSeed());
        int port = Integer.getInteger("stand-in.port", 443);
        String keystore = System.getProperty("stand-in.keystore");
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer main;
        if (keystore != null && !keystore.isEmpty()) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
            main = https;
        } else {
            main = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        }
        servers.add(main);
        for (HttpServer server : servers) {
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        System.getProperties().put(RUNNING, servers.toArray(new HttpServer[0]));
    }

    public static synchronized void stop() {
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
        System.getProperties().remove(RUNNING);
    }

    /** Drops all state and loads the seed again. */
    public static void reset() throws IOException {
        JsonObject seed = loadSeed();
        synchronized (LOCK) {
            state = new State(seed);
        }
    }

    private static SSLContext sslContext(String keystore) throws Exception {
        char[] password = "stand-in".toCharArray();
        KeyStore ks = KeyStore.getInstance(new File(keystore), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static JsonObject loadSeed() throws IOException {
        Path path = Paths.get(System.getProperty("stand-in.seed",
                Paths.get(System.getProperty("user.dir"), "stubs", "server", "seed.json").toString()));
        return JsonParser.parseString(new String(Files.readAllBytes(path), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    // ------------------------------------------------------------------ routing

    private static void handle(HttpExchange exchange) throws IOException {
        Res res;
        try {
            Req req = new Req(exchange);
            synchronized (LOCK) {
                res = route(req);
            }
            if (res == null) res = Res.json(404, map("status", "404", "message", "Not found: " + req.path));
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.json(500, map("status", "500", "message", String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", res.contentType);
        exchange.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(res.body);
        }
    }

    private static Res route(Req req) throws Exception {
        if (req.method.equals("GET") && req.path.startsWith("/files/")) return file(req);
        String host = req.host;
        if (host.equals(BACKEND_HOST)) return new Backend(state, req).handle();
        if (host.equals(SERVERLESS_HOST)) return new Serverless(state, req).handle();
        if (host.equals(SANITY_HOST)) return new Serverless(state, req).sanity();
        if (host.endsWith(TRACKING_HOST)) return new Maps(state, req).tracking();
        if (host.equals(GOOGLE_HOST)) return new Maps(state, req).google();
        if (host.equals(JUNGLEMAPS_HOST)) return new Maps(state, req).jungleMaps();
        if (host.startsWith("insights") && host.contains("algolia")) return new Search(state, req).insights();
        if (host.endsWith("algolia.net") || host.endsWith("algolianet.com")) return new Search(state, req).search();
        return null;
    }

    /** Files uploaded through the API (chat files, profile photos) and the tax invoices made, served back by name. */
    private static Res file(Req req) {
        String name = req.path.substring("/files/".length());
        byte[] data = state.files.get(name);
        if (data == null) return null;
        Res res = new Res(200, data);
        res.contentType = state.fileTypes.getOrDefault(name, "application/octet-stream");
        return res;
    }

    // ------------------------------------------------------------------ accessors for tests

    /** The last one-time code stored for an email by resetPassword, or null. */
    public static String lastOtp(String email) {
        synchronized (LOCK) {
            return state.otps.get(email.toLowerCase());
        }
    }

    /** Makes every later call carrying this session answer "session expired". */
    public static void expireSession(String session) {
        synchronized (LOCK) {
            state.sessions.remove(session);
            state.expired.add(session);
        }
    }

    /** The live session of the user with this email, or null. */
    public static String sessionOf(String email) {
        synchronized (LOCK) {
            State.User user = state.userByEmail(email);
            if (user == null) return null;
            for (Map.Entry<String, Integer> e : state.sessions.entrySet())
                if (e.getValue() == user.customerID) return e.getKey();
            return null;
        }
    }

    /** The user's stored record (profile, addresses) as JSON, or null. */
    public static JsonObject user(String email) {
        synchronized (LOCK) {
            State.User user = state.userByEmail(email);
            return user == null ? null : GSON.toJsonTree(user).getAsJsonObject();
        }
    }

    /** The cart of a guest session ("A") or of the user with this email ("U") as the app sees it, plus the store distance, or null. */
    public static JsonObject cart(String sessionOrEmail) {
        synchronized (LOCK) {
            State.User user = state.userByEmail(sessionOrEmail);
            State.Cart cart = user != null ? state.cartOf("U:" + user.customerID, false)
                    : state.cartOf("A:" + sessionOrEmail, false);
            if (cart == null) return null;
            JsonObject json = GSON.toJsonTree(state.cartModel(cart)).getAsJsonObject();
            json.addProperty("distance", cart.distance);
            json.addProperty("duration", cart.duration);
            return json;
        }
    }

    /** The user's orders, newest first, in the form the orders list shows, plus what checkout and rating stored. */
    public static List<JsonObject> orders(String email) {
        synchronized (LOCK) {
            List<JsonObject> list = new ArrayList<>();
            State.User user = state.userByEmail(email);
            if (user == null) return list;
            for (State.Order order : state.ordersOf(user.customerID)) {
                JsonObject o = GSON.toJsonTree(state.orderSummary(order)).getAsJsonObject();
                o.addProperty("paid", order.paid);
                o.addProperty("checkoutID", order.checkoutID);
                o.addProperty("tip", order.tip);
                o.addProperty("couponCode", order.couponCode);
                o.addProperty("deliveryInstruction", order.deliveryInstruction);
                o.addProperty("substituteOption", order.substituteOption);
                o.addProperty("hasChat", order.hasChat);
                o.addProperty("allowExpensiveSubs", order.allowExpensiveSubs);
                o.addProperty("cancelReason", order.cancelReason);
                o.add("rating", GSON.toJsonTree(order.rating));
                list.add(o);
            }
            return list;
        }
    }

    /**
     * Moves an order on as the shop would: shopper statuses assign a shopper, "Driver Started"/"On
     * the way" dispatch a driver (a tracking task), "completed" picks the lines from stock,
     * "cancelled" cancels.
     */
    public static void setOrderStatus(int orderID, String status) {
        synchronized (LOCK) {
            state.advanceOrder(state.orders.get(orderID), status);
        }
    }

    /** The checkout id the pay call made for an order, or null. */
    public static String checkoutOf(int orderID) {
        synchronized (LOCK) {
            State.Order order = state.orders.get(orderID);
            return order == null ? null : order.checkoutID;
        }
    }

    /**
     * Whether a checkout counts as paid when the app notifies (the Peach side of the payment; set
     * together with the checkout stand-in's own paid switch). Unpaid until set.
     */
    public static void setPaymentsPaid(boolean paid) {
        synchronized (LOCK) {
            state.paymentsPaid = paid;
        }
    }

    public static void setStock(int productID, int storeID, int quantity) {
        synchronized (LOCK) {
            state.products.get(productID).stock.put(String.valueOf(storeID), quantity);
        }
    }

    /** Lowest app version that may log in; older ones get the force-update answer "203". */
    public static void setMinAppVersion(String version) {
        synchronized (LOCK) {
            state.minAppVersion = version;
        }
    }

    /** Adds a Sanity document (banner, message, mall), or replaces the one with the same _id. */
    public static void putSanityDocument(JsonObject doc) {
        synchronized (LOCK) {
            removeSanityDocument(str(doc, "_id"));
            state.sanity.add(doc.deepCopy());
        }
    }

    public static void removeSanityDocument(String id) {
        synchronized (LOCK) {
            state.sanity.removeIf(d -> str(d, "_id").equals(id));
        }
    }

    /** Every Algolia Insights event received, oldest first. */
    public static List<JsonObject> insightsEvents() {
        synchronized (LOCK) {
            return new ArrayList<>(state.insightsEvents);
        }
    }

    /** The Algolia search requests received (index name, decoded parameters and the queryID answered, if any), oldest first. */
    public static List<JsonObject> searchRequests() {
        synchronized (LOCK) {
            return new ArrayList<>(state.searchRequests);
        }
    }

    /** The tracking session id opened for a task (job id) or an agent (fleet id), or null. */
    public static String trackingSessionOf(String jobOrFleetId) {
        synchronized (LOCK) {
            return state.trackingSessions.get(jobOrFleetId);
        }
    }

    /** The tracking task (Job fields) with this id, or null. */
    public static JsonObject trackingJob(String jobID) {
        synchronized (LOCK) {
            JsonObject job = state.jobs.get(jobID);
            return job == null ? null : job.deepCopy();
        }
    }

    /** Driver-side sharing sessions made by start_sharing: id to {unique_user_id, lat, lng, active}. */
    public static Map<String, JsonObject> sharingSessions() {
        synchronized (LOCK) {
            Map<String, JsonObject> copy = new LinkedHashMap<>();
            state.sharing.forEach((k, v) -> copy.put(k, v.deepCopy()));
            return copy;
        }
    }

    /** Names of the files uploaded (chat files, profile photos); each is served at /files/name. */
    public static List<String> uploadedFiles() {
        synchronized (LOCK) {
            return new ArrayList<>(state.files.keySet());
        }
    }

    // ------------------------------------------------------------------ helpers

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double num(JsonObject o, String key) {
        String s = str(o, key).trim();
        try {
            return s.isEmpty() ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static int integer(JsonObject o, String key) {
        return (int) num(o, key);
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** One request: method, host (without port), path, query, headers and body. */
    static final class Req {
        final HttpExchange exchange;
        final String method;
        final String host;
        final String path;
        final Map<String, String> query;
        final String body;

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            String h = exchange.getRequestHeaders().getFirst("Host");
            h = h == null ? "" : h.toLowerCase();
            host = h.contains(":") ? h.substring(0, h.indexOf(':')) : h;
            path = exchange.getRequestURI().getPath();
            query = parseQuery(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        String header(String name) {
            String v = exchange.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }

        JsonObject json() {
            if (body.isBlank()) return new JsonObject();
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        Map<String, String> form() {
            return parseQuery(body);
        }
    }

    /** One answer: status code, content type, body. */
    static final class Res {
        final int code;
        final byte[] body;
        String contentType = "application/json; charset=utf-8";

        Res(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }

        static Res json(int code, Object payload) {
            return new Res(code, GSON.toJson(payload).getBytes(StandardCharsets.UTF_8));
        }
    }
}
