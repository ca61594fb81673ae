// Stand-in for the app's servers, run as its own JVM (a TLS server inside the Robolectric sandbox fails its
// handshake). HTTPS on 127.0.0.1 with the keystore build/gateway/certs.sh makes:
//   port 4982: POST /bridge, the sign-in (JSON db, deviceUuid, email, s3cr3t): 200 with deviceUuid, email and
//              secretKey for an account it was started with, else 401; any other request is the status check: 200.
//   port 4984: the Sync Gateway database, basic auth email / deviceUuid of that account's latest sign-in (else 401
//              Unauthorized): GET /{db}/_changes?since=N[&doc_ids=[..]] and PUT /{db}/{docid}?new_edits=false, the
//              protocol of Couchbase Lite's Replication stand-in (stubs/lib). Documents are revision trees kept in memory.
// A user reads the documents that name them: their own (id = email), those whose owner, sharee, helper, helpee,
// email, helperList or emails name them, and the tag document (id = airpair) of a share document whose sharee they are.
// A sighting (type websearchme) is read by the readers (owner, sharees) of each tag document that holds its partialAirpair
// past the first character, as MapActivity matches it: in the airpair of a Max, in the bda of a Bridge. A sign-in
// writes the user document (id = email) with email, deviceUuid and tags.
// Usage: GatewayServer --keystore FILE --storepass PASSWORD --account EMAIL [--account EMAIL ...]
package com.norrarix.fobobridge.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Handles sign-in and sync on two servers that share one in-memory document store, guarded by this
 * object's lock; unlike Sync Gateway, nothing survives a restart, and read access comes from fixed
 * document fields rather than from a sync function's channels.
 */
public class GatewayServer {

    private static final String[] READER_FIELDS = {"owner", "sharee", "helper", "helpee", "email", "helperList", "emails"};

    /** A document: its revisions (leaves keep their JSON), last change and the users who may read it. */
    static class Doc {
        final Map<String, String> parents = new LinkedHashMap<>();
        final Map<String, JSONObject> bodies = new HashMap<>();
        final Set<String> readers = new HashSet<>();
        long seq;
    }

    private final Set<String> accounts = new HashSet<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Doc> docs = new LinkedHashMap<>();
    private final Map<String, Set<String>> grants = new HashMap<>();
    private long lastSeq;

    public static void main(String[] args) throws Exception {
        GatewayServer server = new GatewayServer();
        String keystore = null;
        String password = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--keystore")) keystore = args[i + 1];
            if (args[i].equals("--storepass")) password = args[i + 1];
            if (args[i].equals("--account")) server.accounts.add(args[i + 1]);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server.listen(tls, 4982, server::bridge);
        server.listen(tls, 4984, server::sync);
        System.out.println("gateway up, accounts " + server.accounts);
    }

    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private void listen(SSLContext tls, int port, Handler handler) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private void bridge(HttpExchange exchange) throws Exception {
        if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals("/bridge")) {
            reply(exchange, 200, new JSONObject().put("status", "up"));
            return;
        }
        JSONObject request = new JSONObject(body(exchange));
        String email = request.getString("email");
        String deviceUuid = request.getString("deviceUuid");
        if (!accounts.contains(email)) {
            reply(exchange, 401, new JSONObject().put("error", "Account not activated"));
            return;
        }
        synchronized (this) {
            passwords.put(email, deviceUuid);
            String key = request.getString("db") + "/" + email;
            Doc doc = docs.get(key);
            JSONObject user = doc == null || winner(doc) == null || bodyOf(doc, winner(doc)).optBoolean("_deleted")
                    ? new JSONObject().put("tags", new JSONArray()) : new JSONObject(bodyOf(doc, winner(doc)).toString());
            user.put("_id", email).put("email", email).put("deviceUuid", deviceUuid).remove("_revisions");
            String parent = doc == null ? null : winner(doc);
            user.put("_rev", (parent == null ? 1 : generation(parent) + 1) + "-" + UUID.randomUUID().toString().replace("-", ""));
            insert(request.getString("db"), user, parent == null ? new String[]{user.getString("_rev")}
                    : new String[]{user.getString("_rev"), parent});
        }
        reply(exchange, 200, new JSONObject().put("deviceUuid", deviceUuid).put("email", email)
                .put("secretKey", UUID.randomUUID().toString()));
    }

    private void sync(HttpExchange exchange) throws Exception {
        String user = authenticate(exchange);
        if (user == null) {
            reply(exchange, 401, new JSONObject().put("error", "Unauthorized").put("reason", "Invalid login"));
            return;
        }
        String[] path = exchange.getRequestURI().getRawPath().split("/");
        if (path.length != 3) {
            reply(exchange, 404, new JSONObject().put("error", "not_found"));
            return;
        }
        String db = URLDecoder.decode(path[1], "UTF-8");
        String docId = URLDecoder.decode(path[2], "UTF-8");
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        if (exchange.getRequestMethod().equals("GET") && docId.equals("_changes")) {
            // Every result carries the winning document with its _revisions and no changes list,
            // and doc_ids filters without any filter parameter; Sync Gateway lists each result's
            // revisions under changes and includes documents only when include_docs=true is asked
            // for.
            reply(exchange, 200, changes(db, user, Long.parseLong(query.getOrDefault("since", "0")),
                    query.containsKey("doc_ids") ? new JSONArray(query.get("doc_ids")) : null));
        } else if (exchange.getRequestMethod().equals("PUT")) {
            JSONObject doc = new JSONObject(body(exchange)).put("_id", docId);
            JSONObject revisions = doc.getJSONObject("_revisions");
            JSONArray ids = revisions.getJSONArray("ids");
            String[] history = new String[ids.length()];
            for (int i = 0; i < history.length; i++) history[i] = (revisions.getInt("start") - i) + "-" + ids.getString(i);
            synchronized (this) {
                insert(db, doc, history);
            }
            reply(exchange, 201, new JSONObject().put("ok", true).put("id", docId).put("rev", doc.getString("_rev")));
        } else {
            reply(exchange, 405, new JSONObject().put("error", "method_not_allowed"));
        }
    }

    /** The changes after since that this user may read, each with its current revision's document. */
    private synchronized JSONObject changes(String db, String user, long since, JSONArray docIds) throws Exception {
        List<Map.Entry<String, Doc>> changed = new ArrayList<>();
        for (Map.Entry<String, Doc> entry : docs.entrySet()) {
            String docId = entry.getKey().substring(entry.getKey().indexOf('/') + 1);
            if (entry.getKey().startsWith(db + "/") && entry.getValue().seq > since
                    && (docIds == null || listed(docIds, docId))
                    && (docId.equals(user) || entry.getValue().readers.contains(user))) changed.add(entry);
        }
        changed.sort((a, b) -> Long.compare(a.getValue().seq, b.getValue().seq));
        JSONArray results = new JSONArray();
        for (Map.Entry<String, Doc> entry : changed) {
            Doc doc = entry.getValue();
            String rev = winner(doc);
            JSONArray ids = new JSONArray();
            for (String item = rev; item != null; item = doc.parents.get(item)) ids.put(item.substring(item.indexOf('-') + 1));
            JSONObject body = new JSONObject(bodyOf(doc, rev).toString())
                    .put("_revisions", new JSONObject().put("start", generation(rev)).put("ids", ids));
            results.put(new JSONObject().put("seq", doc.seq).put("id", body.getString("_id")).put("doc", body));
        }
        return new JSONObject().put("results", results).put("last_seq", lastSeq);
    }

    /** Adds a revision and its history (newest first) to the document's tree, then records who may read it. */
    private void insert(String db, JSONObject body, String[] history) throws Exception {
        String key = db + "/" + body.getString("_id");
        Doc doc = docs.computeIfAbsent(key, k -> new Doc());
        if (doc.parents.containsKey(history[0])) return;
        for (int i = history.length - 1; i >= 0; i--) {
            if (!doc.parents.containsKey(history[i])) doc.parents.put(history[i], i + 1 < history.length ? history[i + 1] : null);
            doc.bodies.remove(doc.parents.get(history[i]));
        }
        doc.bodies.put(history[0], body);
        doc.seq = ++lastSeq;
        JSONObject current = bodyOf(doc, winner(doc));
        if (current.optBoolean("_deleted")) return;
        doc.readers.addAll(grants.getOrDefault(key, new HashSet<>()));
        for (String field : READER_FIELDS) {
            Object value = current.opt(field);
            if (value instanceof String) doc.readers.add((String) value);
            if (value instanceof JSONObject && ((JSONObject) value).has("email")) doc.readers.add(((JSONObject) value).getString("email"));
            for (int i = 0; value instanceof JSONArray && i < ((JSONArray) value).length(); i++) doc.readers.add(((JSONArray) value).optString(i));
        }
        if ("websearchme".equals(current.optString("type"))) {
            for (Map.Entry<String, Doc> entry : docs.entrySet()) {
                JSONObject tag = bodyOf(entry.getValue(), winner(entry.getValue()));
                String id = tag.optString("max".equals(tag.optString("type")) ? "airpair" : "bridge".equals(tag.optString("type")) ? "bda" : "");
                if (entry.getKey().startsWith(db + "/") && id.indexOf(current.optString("partialAirpair")) > 0) doc.readers.addAll(entry.getValue().readers);
            }
        }
        if ("share".equals(current.optString("type")) && current.has("sharee")) {
            String target = db + "/" + current.optString("airpair");
            grants.computeIfAbsent(target, k -> new HashSet<>()).add(current.getString("sharee"));
            Doc tag = docs.get(target);
            if (tag != null && tag.readers.add(current.getString("sharee"))) tag.seq = ++lastSeq;
        }
    }

    /** The winning leaf: not deleted before deleted, then the highest generation, then the highest id. */
    private static String winner(Doc doc) {
        String best = null;
        for (String rev : doc.parents.keySet()) {
            if (doc.parents.containsValue(rev)) continue;
            boolean deleted = bodyOf(doc, rev).optBoolean("_deleted");
            if (best == null || (deleted != bodyOf(doc, best).optBoolean("_deleted") ? !deleted
                    : generation(rev) != generation(best) ? generation(rev) > generation(best) : rev.compareTo(best) > 0)) best = rev;
        }
        return best;
    }

    private static boolean listed(JSONArray docIds, String docId) {
        for (int i = 0; i < docIds.length(); i++) if (docId.equals(docIds.optString(i))) return true;
        return false;
    }

    private static JSONObject bodyOf(Doc doc, String rev) {
        return doc.bodies.getOrDefault(rev, new JSONObject());
    }

    private static int generation(String rev) {
        return Integer.parseInt(rev.substring(0, rev.indexOf('-')));
    }

    private synchronized String authenticate(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) return null;
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 && credentials[1].equals(passwords.get(credentials[0])) ? credentials[0] : null;
    }

    private static String body(HttpExchange exchange) throws Exception {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, JSONObject json) throws java.io.IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
