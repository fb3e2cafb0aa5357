// Stand-in of the Elasticsearch server, written for this project: a small HTTP server on this machine that keeps
// indexes and documents in memory and answers the REST calls the Elasticsearch 7.17 client makes for the project:
// cluster info, index exists / create, index a document, and search with bool (must, filter, should, must_not), term,
// terms, range and match_all queries, sort, from and size. Several indexes may be searched at once ("a,b", "audit-*").
package kd.bos.es;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ElasticsearchServer {
    private final HttpServer server;
    /** index -> document id -> source */
    private final Map<String, Map<String, JSONObject>> indexes = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    private ElasticsearchServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on the loopback address; port 0 takes a free port. */
    public static ElasticsearchServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ElasticsearchServer es = new ElasticsearchServer(http);
        http.createContext("/", es::handle);
        http.start();
        return es;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static final class EsError extends RuntimeException {
        final int status;
        final String type;

        EsError(int status, String type, String reason) {
            super(reason);
            this.status = status;
            this.type = type;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            String method = ex.getRequestMethod();
            String[] path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            Map<String, String> params = params(ex.getRequestURI().getRawQuery());
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
            synchronized (this) {
                if (path[0].isEmpty()) {
                    body = JSON.parseObject("{\"name\":\"stand-in\",\"cluster_name\":\"stand-in\",\"cluster_uuid\":\"stand-in\","
                            + "\"version\":{\"number\":\"7.17.24\",\"build_flavor\":\"default\",\"build_type\":\"tar\","
                            + "\"build_hash\":\"stand-in\",\"build_date\":\"2024-01-01T00:00:00.000Z\",\"build_snapshot\":false,"
                            + "\"lucene_version\":\"8.11.3\",\"minimum_wire_compatibility_version\":\"6.8.0\","
                            + "\"minimum_index_compatibility_version\":\"6.0.0-beta1\"},\"tagline\":\"You Know, for Search\"}");
                } else if (path.length == 1 && "HEAD".equals(method)) {
                    status = indexes.containsKey(path[0]) ? 200 : 404;
                    body = null;
                } else if (path.length == 1 && "PUT".equals(method)) {
                    if (indexes.containsKey(path[0])) {
                        throw new EsError(400, "resource_already_exists_exception", "index [" + path[0] + "] already exists");
                    }
                    indexes.put(path[0], new LinkedHashMap<>());
                    body = JSON.parseObject("{\"acknowledged\":true,\"shards_acknowledged\":true}").fluentPut("index", path[0]);
                } else if (path.length >= 2 && "_doc".equals(path[1])) {
                    status = 201;
                    body = index(path[0], path.length > 2 ? path[2] : null, request);
                } else if (path.length == 2 && "_search".equals(path[1])) {
                    body = search(path[0], "true".equals(params.get("ignore_unavailable")), request);
                } else {
                    throw new EsError(400, "illegal_argument_exception", method + " " + ex.getRequestURI() + " is not supported");
                }
            }
        } catch (EsError e) {
            status = e.status;
            body = new JSONObject().fluentPut("error", new JSONObject().fluentPut("type", e.type).fluentPut("reason", e.getMessage()))
                    .fluentPut("status", e.status);
        } catch (RuntimeException e) {
            status = 400;
            body = new JSONObject().fluentPut("error", new JSONObject().fluentPut("type", "parsing_exception")
                    .fluentPut("reason", String.valueOf(e.getMessage()))).fluentPut("status", 400);
        }
        byte[] out = body == null ? new byte[0] : JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("X-Elastic-Product", "Elasticsearch");
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, "HEAD".equals(ex.getRequestMethod()) ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String p : query.split("&")) {
                String[] kv = p.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    /** Stores the document, creating the index when it is missing, as Elasticsearch does. */
    private JSONObject index(String index, String id, JSONObject source) {
        String docId = id == null ? "doc" + ids.incrementAndGet() : id;
        boolean created = indexes.computeIfAbsent(index, k -> new LinkedHashMap<>()).put(docId, source) == null;
        // _version is 1 and _seq_no is 0 on every write, even when a document is replaced, whereas
        // Elasticsearch raises both with each write.
        return new JSONObject(true).fluentPut("_index", index).fluentPut("_type", "_doc").fluentPut("_id", docId)
                .fluentPut("_version", 1).fluentPut("result", created ? "created" : "updated")
                .fluentPut("_shards", JSON.parseObject("{\"total\":1,\"successful\":1,\"failed\":0}"))
                .fluentPut("_seq_no", 0).fluentPut("_primary_term", 1);
    }

    private JSONObject search(String target, boolean ignoreUnavailable, JSONObject request) {
        List<String> names = new ArrayList<>();
        for (String name : target.split(",")) {
            if (name.contains("*")) {
                Pattern p = Pattern.compile(Pattern.quote(name).replace("*", "\\E.*\\Q"));
                indexes.keySet().stream().filter(i -> p.matcher(i).matches() && !names.contains(i)).forEach(names::add);
            } else if (indexes.containsKey(name)) {
                names.add(name);
            } else if (!ignoreUnavailable) {
                throw new EsError(404, "index_not_found_exception", "no such index [" + name + "]");
            }
        }
        List<JSONObject> hits = new ArrayList<>();
        for (String name : names) {
            indexes.get(name).forEach((id, source) -> {
                // Hits carry a null _score and max_score is null, whereas Elasticsearch scores
                // hits when no sort is given.
                if (matches(request.getJSONObject("query"), source)) {
                    hits.add(new JSONObject(true).fluentPut("_index", name).fluentPut("_type", "_doc").fluentPut("_id", id)
                            .fluentPut("_score", null).fluentPut("_source", source));
                }
            });
        }
        JSONArray sort = request.getJSONArray("sort");
        if (sort != null) {
            Comparator<JSONObject> order = null;
            for (Object s : sort) {
                String field = s instanceof String ? (String) s : ((JSONObject) s).keySet().iterator().next();
                JSONObject spec = s instanceof String ? null : ((JSONObject) s).getJSONObject(field);
                // A document missing the sort field comes first in ascending order and last in
                // descending order, whereas Elasticsearch puts missing values last in either order
                // by default.
                Comparator<JSONObject> c = (a, b) -> compare(a.getJSONObject("_source").get(field), b.getJSONObject("_source").get(field));
                c = spec != null && "desc".equals(spec.getString("order")) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            hits.sort(order);
        }
        int from = request.getIntValue("from");
        int size = request.containsKey("size") ? request.getIntValue("size") : 10;
        List<JSONObject> page = hits.subList(Math.min(from, hits.size()), Math.min(hits.size(), from + size));
        // The total is always exact with relation "eq", whereas Elasticsearch 7 counts only up to
        // 10,000 hits by default and then reports "gte".
        return new JSONObject(true).fluentPut("took", 0).fluentPut("timed_out", false)
                .fluentPut("_shards", JSON.parseObject("{\"total\":1,\"successful\":1,\"skipped\":0,\"failed\":0}"))
                .fluentPut("hits", new JSONObject(true)
                        .fluentPut("total", new JSONObject(true).fluentPut("value", hits.size()).fluentPut("relation", "eq"))
                        .fluentPut("max_score", null).fluentPut("hits", page));
    }

    private static boolean matches(JSONObject query, JSONObject doc) {
        if (query == null || query.containsKey("match_all")) {
            return true;
        }
        String kind = query.keySet().iterator().next();
        JSONObject q = query.getJSONObject(kind);
        switch (kind) {
            case "bool":
                boolean ok = all(q.get("must"), doc) && all(q.get("filter"), doc);
                for (JSONObject not : list(q.get("must_not"))) {
                    ok &= !matches(not, doc);
                }
                List<JSONObject> should = list(q.get("should"));
                // A non-empty should list must always have one matching clause here, even beside
                // must or filter clauses, whereas Elasticsearch then treats should clauses as
                // optional unless minimum_should_match asks otherwise.
                return ok && (should.isEmpty() || should.stream().anyMatch(s -> matches(s, doc)));
            case "term": {
                String field = field(q);
                Object v = q.get(field) instanceof JSONObject ? q.getJSONObject(field).get("value") : q.get(field);
                // Values are compared whole, with no analysis, whereas Elasticsearch matches a
                // term against the indexed tokens, so results on analyzed text fields can differ.
                return same(doc.get(field), v);
            }
            case "terms": {
                String field = field(q);
                return q.getJSONArray(field).stream().anyMatch(v -> same(doc.get(field), v));
            }
            case "range": {
                String field = field(q);
                JSONObject r = q.getJSONObject(field);
                Object v = doc.get(field);
                if (v == null) {
                    return false;
                }
                Object lower = r.containsKey("gte") ? r.get("gte") : r.containsKey("gt") ? r.get("gt") : r.get("from");
                Object upper = r.containsKey("lte") ? r.get("lte") : r.containsKey("lt") ? r.get("lt") : r.get("to");
                // A missing include_lower or include_upper counts as false, so a bare from or to
                // excludes the bound, whereas Elasticsearch takes both flags as true by default.
                boolean withLower = r.containsKey("gte") || !r.containsKey("gt") && r.getBooleanValue("include_lower");
                boolean withUpper = r.containsKey("lte") || !r.containsKey("lt") && r.getBooleanValue("include_upper");
                return (lower == null || compare(v, lower) > 0 || withLower && compare(v, lower) == 0)
                        && (upper == null || compare(v, upper) < 0 || withUpper && compare(v, upper) == 0);
            }
            default:
                // Query kinds other than bool, term, terms, range and match_all are refused,
                // including match and prefix, which Elasticsearch supports.
                throw new EsError(400, "parsing_exception", "unknown query [" + kind + "]");
        }
    }

    /** The field a leaf query names (its one key other than boost). */
    private static String field(JSONObject q) {
        return q.keySet().stream().filter(k -> !"boost".equals(k)).findFirst().orElseThrow(() -> new EsError(400, "parsing_exception", "no field"));
    }

    private static boolean all(Object clauses, JSONObject doc) {
        return list(clauses).stream().allMatch(c -> matches(c, doc));
    }

    private static List<JSONObject> list(Object clauses) {
        List<JSONObject> list = new ArrayList<>();
        if (clauses instanceof JSONArray) {
            ((JSONArray) clauses).forEach(c -> list.add((JSONObject) c));
        } else if (clauses instanceof JSONObject) {
            list.add((JSONObject) clauses);
        }
        return list;
    }

    private static boolean same(Object docValue, Object value) {
        if (docValue instanceof JSONArray) {
            return ((JSONArray) docValue).stream().anyMatch(v -> same(v, value));
        }
        return docValue != null && value != null && compare(docValue, value) == 0;
    }

    /** Numbers by value, anything else by its text; a missing value sorts first. */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }
}
