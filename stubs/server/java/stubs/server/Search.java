// Stand-in for Algolia's search REST API (hosts <appId>-dsn.algolia.net and the like: POST
// /1/indexes/*/queries) over the seeded products ("ww-products" and any other index) and the query
// suggestions built from their names ("products_query_suggestions"), and for Algolia Insights
// (POST /1/events on insights.*algolia*).
package stubs.server;

import static stubs.server.StandInServer.map;
import static stubs.server.StandInServer.parseQuery;
import static stubs.server.StandInServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import stubs.server.StandInServer.Req;
import stubs.server.StandInServer.Res;
import stubs.server.State.Category;
import stubs.server.State.Product;

final class Search {
    private final State s;
    private final Req req;

    Search(State s, Req req) {
        this.s = s;
        this.req = req;
    }

    private boolean authorised() {
        String app = req.header("X-Algolia-Application-Id"), key = req.header("X-Algolia-API-Key");
        if (app.isEmpty()) app = req.query.getOrDefault("x-algolia-application-id", "");
        if (key.isEmpty()) key = req.query.getOrDefault("x-algolia-api-key", "");
        return !app.isEmpty() && !key.isEmpty();
    }

    private static Res error(int code, String message) {
        return Res.json(code, map("message", message, "status", code));
    }

    Res search() {
        if (!req.path.startsWith("/1/indexes/")) return null;
        if (!authorised()) return error(403, "Invalid Application-ID or API key");
        String rest = req.path.substring("/1/indexes/".length());
        if (req.method.equals("POST") && rest.equals("*/queries")) {
            List<Object> results = new ArrayList<>();
            for (JsonElement r : req.json().getAsJsonArray("requests")) {
                JsonObject request = r.getAsJsonObject();
                results.add(query(str(request, "indexName"), params(request)));
            }
            return Res.json(200, map("results", results));
        }
        return null;
    }

    /** The search parameters of one request: its own fields, overlaid by its url-encoded "params". */
    private static JsonObject params(JsonObject request) {
        JsonObject p = new JsonObject();
        request.entrySet().forEach(e -> {
            if (!e.getKey().equals("params") && !e.getKey().equals("indexName")) p.add(e.getKey(), e.getValue());
        });
        parseQuery(str(request, "params")).forEach((k, v) -> p.add(k, value(k, v)));
        return p;
    }

    private static JsonElement value(String key, String raw) {
        String v = raw.trim();
        if (v.startsWith("[") || v.startsWith("{")) return JsonParser.parseString(v);
        if (v.matches("-?\\d+") && !key.equals("query")) return new JsonPrimitive(Long.parseLong(v));
        if (v.equals("true") || v.equals("false")) return new JsonPrimitive(Boolean.parseBoolean(v));
        return new JsonPrimitive(raw);
    }

    // ------------------------------------------------------------------ records

    private JsonObject productRecord(Product p) {
        JsonObject r = new JsonObject();
        r.addProperty("objectID", String.valueOf(p.ID));
        r.addProperty("name", p.name);
        r.addProperty("description", p.description);
        r.addProperty("imageURL", p.imageURL);
        r.addProperty("categoryID", String.valueOf(p.categoryID));
        Category c = s.categories.get(p.categoryID);
        r.addProperty("category", c == null ? "" : c.name);
        JsonObject categories = new JsonObject();
        categories.addProperty("lvl0", c == null ? "" : c.name);
        r.add("categories", categories);
        JsonObject vendor = new JsonObject();
        vendor.addProperty("id", String.valueOf(p.vendorID));
        r.add("vendor", vendor);
        JsonArray pricing = new JsonArray(), stock = new JsonArray();
        for (Map.Entry<String, Double> e : p.price.entrySet()) {
            JsonObject price = new JsonObject();
            price.addProperty("storeId", e.getKey());
            price.addProperty("originalPrice", e.getValue());
            price.addProperty("price", e.getValue());
            pricing.add(price);
            JsonObject level = new JsonObject();
            level.addProperty("storeId", e.getKey());
            level.addProperty("quantity", State.stock(p, Integer.parseInt(e.getKey())));
            stock.add(level);
            vendor.addProperty("name", str(s.stores.get(Integer.parseInt(e.getKey())), "name"));
        }
        r.add("pricing", pricing);
        r.add("stock", stock);
        return r;
    }

    /** Query suggestions: every product name and category name, lower case, most common first. */
    private List<JsonObject> suggestionRecords() {
        Map<String, Integer> popularity = new LinkedHashMap<>();
        for (Product p : s.products.values()) {
            popularity.merge(p.name.toLowerCase(Locale.ROOT), 1, Integer::sum);
            Category c = s.categories.get(p.categoryID);
            if (c != null) popularity.merge(c.name.toLowerCase(Locale.ROOT), 1, Integer::sum);
        }
        List<JsonObject> list = new ArrayList<>();
        popularity.forEach((q, n) -> {
            JsonObject r = new JsonObject();
            r.addProperty("query", q);
            r.addProperty("objectID", q);
            r.addProperty("popularity", n);
            r.addProperty("nb_words", q.split("\\s+").length);
            list.add(r);
        });
        list.sort(Comparator.comparingInt((JsonObject r) -> -r.get("popularity").getAsInt()));
        return list;
    }

    // ------------------------------------------------------------------ querying

    private Map<String, Object> query(String index, JsonObject params) {
        JsonObject logged = new JsonObject();
        logged.addProperty("indexName", index);
        logged.add("params", params);
        s.searchRequests.add(logged);
        boolean suggestions = index.contains("suggestion");
        String text = str(params, "query").trim().toLowerCase(Locale.ROOT);
        String[] words = text.isEmpty() ? new String[0] : text.split("\\s+");
        List<JsonObject> records = new ArrayList<>();
        if (suggestions) records.addAll(suggestionRecords());
        else for (Product p : s.products.values()) records.add(productRecord(p));
        String attribute = suggestions ? "query" : "name";
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject r : records) {
            String searchable = suggestions ? str(r, "query") : str(r, "name") + " " + str(r, "category");
            if (!matchesAll(searchable, words) || !passes(r, params.get("facetFilters"))) continue;
            JsonObject hit = r.deepCopy();
            hit.add("_highlightResult", highlight(attribute, str(r, attribute), words));
            hits.add(hit);
        }
        hits.sort(Comparator.comparingInt((JsonObject h) -> -matchedWords(str(h, attribute), words)));
        int perPage = params.has("hitsPerPage") ? params.get("hitsPerPage").getAsInt() : 20;
        int page = params.has("page") ? params.get("page").getAsInt() : 0;
        List<JsonObject> pageHits = hits.subList(Math.min(hits.size(), page * perPage), Math.min(hits.size(), (page + 1) * perPage));
        Map<String, Object> result = map("hits", pageHits, "nbHits", hits.size(), "page", page,
                "nbPages", perPage == 0 ? 0 : (hits.size() + perPage - 1) / perPage, "hitsPerPage", perPage,
                "exhaustiveNbHits", true, "query", str(params, "query"), "params", str(params, "query").isEmpty() ? "" : "query=" + str(params, "query"),
                "index", index, "processingTimeMS", 1);
        if (params.has("clickAnalytics") && params.get("clickAnalytics").getAsBoolean()) {
            result.put("queryID", UUID.randomUUID().toString().replace("-", ""));
            logged.addProperty("queryID", (String) result.get("queryID"));
        }
        return result;
    }

    private static boolean startsAWord(String text, String word) {
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (w.startsWith(word)) return true;
        return false;
    }

    private static boolean matchesAll(String text, String[] words) {
        for (String w : words) if (!startsAWord(text, w)) return false;
        return true;
    }

    private static int matchedWords(String text, String[] words) {
        int n = 0;
        for (String w : words) if (startsAWord(text, w)) n++;
        return n;
    }

    private static JsonObject highlight(String attribute, String value, String[] words) {
        StringBuilder out = new StringBuilder();
        JsonArray matched = new JsonArray();
        for (String token : value.split("(?<=[^\\p{L}\\p{N}])|(?=[^\\p{L}\\p{N}])")) {
            String hit = null;
            for (String w : words) if (!w.isEmpty() && token.toLowerCase(Locale.ROOT).startsWith(w)) hit = w;
            if (hit == null) out.append(token);
            else {
                out.append("<em>").append(token, 0, hit.length()).append("</em>").append(token.substring(hit.length()));
                if (!matched.contains(new JsonPrimitive(hit))) matched.add(hit);
            }
        }
        JsonObject h = new JsonObject();
        h.addProperty("value", out.toString());
        h.addProperty("matchLevel", matched.size() == 0 ? "none" : matched.size() == words.length ? "full" : "partial");
        h.add("matchedWords", matched);
        JsonObject wrapper = new JsonObject();
        wrapper.add(attribute, h);
        return wrapper;
    }

    /** facetFilters: every top-level entry must hold; an entry that is a list holds if any of it does. */
    private static boolean passes(JsonObject record, JsonElement filters) {
        if (filters == null || filters.isJsonNull()) return true;
        if (filters.isJsonPrimitive()) return facet(record, filters.getAsString());
        for (JsonElement group : filters.getAsJsonArray()) {
            boolean any = false;
            if (group.isJsonArray()) {
                for (JsonElement f : group.getAsJsonArray()) any |= facet(record, f.getAsString());
                if (group.getAsJsonArray().size() == 0) any = true;
            } else any = facet(record, group.getAsString());
            if (!any) return false;
        }
        return true;
    }

    private static boolean facet(JsonObject record, String filter) {
        int colon = filter.indexOf(':');
        String attribute = filter.substring(0, colon).trim(), value = filter.substring(colon + 1).trim();
        boolean negate = value.startsWith("-");
        if (negate) value = value.substring(1);
        List<String> values = new ArrayList<>();
        collect(record, attribute.split("\\."), 0, values);
        return values.contains(value.replaceAll("^\"|\"$", "")) != negate;
    }

    private static void collect(JsonElement e, String[] path, int i, List<String> out) {
        if (e == null || e.isJsonNull()) return;
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) collect(x, path, i, out);
        } else if (i == path.length) {
            if (e.isJsonPrimitive()) out.add(e.getAsString());
        } else if (e.isJsonObject()) collect(e.getAsJsonObject().get(path[i]), path, i + 1, out);
    }

    // ------------------------------------------------------------------ insights

    Res insights() {
        if (!req.method.equals("POST") || !req.path.equals("/1/events")) return null;
        if (!authorised()) return error(403, "Invalid Application-ID or API key");
        JsonArray events = req.json().getAsJsonArray("events");
        if (events == null) return error(422, "events is required");
        for (JsonElement e : events) {
            JsonObject event = e.getAsJsonObject();
            for (String k : new String[] {"eventType", "eventName", "index", "userToken"})
                if (str(event, k).isEmpty()) return error(422, k + " is required");
            if (!List.of("click", "conversion", "view").contains(str(event, "eventType"))) return error(422, "invalid eventType");
        }
        for (JsonElement e : events) s.insightsEvents.add(e.getAsJsonObject());
        return Res.json(200, map("status", 200, "message", "OK"));
    }
}
