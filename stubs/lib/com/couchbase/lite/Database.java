// Stand-in for Couchbase Lite 1.x: Database. Each document is a revision tree held in memory and written as one
// JSON file under <files dir>/couchbase/<name>/docs/; attachments are files named by their SHA-1 digest. Change
// listeners are told on the main thread (at once when the change is made there).
package com.couchbase.lite;

import android.os.Handler;
import android.os.Looper;

import com.couchbase.lite.replicator.Replication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps each document's revision tree in memory and in one JSON file per document, and each
 * attachment as a file named by its SHA-1 digest, where Couchbase Lite 1.x keeps them in an SQLite
 * or ForestDB store. Saves and pulled revisions both pass through add and store, which give the
 * revision the next sequence number and rewrite the document's file. Change listeners are called
 * on the main looper, and only while the database is open.
 */
public class Database {

    public interface ChangeListener {
        void changed(ChangeEvent event);
    }

    /**
     * Carries only the list of changes; Couchbase Lite's event also tells its source database and
     * whether the change came from a replication.
     */
    public static class ChangeEvent {
        private final List<DocumentChange> changes;

        ChangeEvent(List<DocumentChange> changes) {
            this.changes = changes;
        }

        public List<DocumentChange> getChanges() {
            return changes;
        }
    }

    /** One revision. Only leaves keep their properties and attachments (name -> content_type, digest, length). */
    static class Rev {
        String id;
        String parent;
        boolean deleted;
        boolean pulled;
        long seq;
        Map<String, Object> props;
        Map<String, Object> attachments;
    }

    private static final Map<String, Database> OPEN = new HashMap<>();
    private static final int MAX_DEPTH = 50;

    private final File dir;
    private final TreeMap<String, Map<String, Rev>> docs = new TreeMap<>();
    private final Map<String, Document> documents = new HashMap<>();
    private final Map<String, View> views = new HashMap<>();
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Replication> replications = new CopyOnWriteArrayList<>();
    private JSONObject checkpoints = new JSONObject();
    private long lastSeq;
    private boolean open = true;

    /** One Database per directory, shared by every Manager that opens it, as the files are. */
    static Database open(File dir) throws CouchbaseLiteException {
        synchronized (OPEN) {
            Database db = OPEN.get(dir.getPath());
            if (db == null) {
                db = new Database(dir);
                OPEN.put(dir.getPath(), db);
            }
            return db;
        }
    }

    private Database(File dir) throws CouchbaseLiteException {
        this.dir = dir;
        new File(dir, "docs").mkdirs();
        new File(dir, "attachments").mkdirs();
        try {
            for (File file : new File(dir, "docs").listFiles()) {
                if (!file.getName().endsWith(".json")) continue;
                JSONArray array = new JSONArray(read(file));
                Map<String, Rev> tree = new LinkedHashMap<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    Rev rev = new Rev();
                    rev.id = o.getString("id");
                    rev.parent = o.optString("parent", null);
                    rev.deleted = o.optBoolean("deleted");
                    rev.pulled = o.optBoolean("pulled");
                    rev.seq = o.getLong("seq");
                    rev.props = o.has("props") ? (Map<String, Object>) fromJson(o.get("props")) : null;
                    rev.attachments = o.has("attachments") ? (Map<String, Object>) fromJson(o.get("attachments")) : null;
                    lastSeq = Math.max(lastSeq, rev.seq);
                    tree.put(rev.id, rev);
                }
                String name = file.getName();
                docs.put(URLDecoder.decode(name.substring(0, name.length() - 5), "UTF-8"), tree);
            }
            File local = new File(dir, "checkpoints.json");
            if (local.exists()) checkpoints = new JSONObject(read(local));
        } catch (IOException | JSONException e) {
            throw new CouchbaseLiteException("Cannot open " + dir + ": " + e);
        }
    }

    public Document getDocument(String docId) {
        synchronized (this) {
            Document document = documents.get(docId);
            if (document == null) {
                document = new Document(this, docId);
                documents.put(docId, document);
            }
            return document;
        }
    }

    /** Null when the document has no revision or its current one is a deletion. */
    public Document getExistingDocument(String docId) {
        return current(docId) == null ? null : getDocument(docId);
    }

    public synchronized View getView(String name) {
        View view = views.get(name);
        if (view == null) {
            view = new View(this);
            views.put(name, view);
        }
        return view;
    }

    public Query createAllDocumentsQuery() {
        return new Query(this, null);
    }

    /**
     * Ignores the filter and its name, unlike Couchbase Lite, which registers it under that name
     * so replications can refer to it; a filtered replication here therefore has nothing
     * registered to look up.
     */
    public void setFilter(String name, ReplicationFilter filter) {
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    public Replication createPullReplication(URL remote) {
        Replication replication = new Replication(this, remote, true);
        replications.add(replication);
        return replication;
    }

    public Replication createPushReplication(URL remote) {
        Replication replication = new Replication(this, remote, false);
        replications.add(replication);
        return replication;
    }

    /** Stops this database's replications; later changes and notifications are dropped. */
    public boolean close() {
        for (Replication replication : replications) replication.stop();
        replications.clear();
        synchronized (OPEN) {
            OPEN.remove(dir.getPath());
        }
        synchronized (this) {
            open = false;
        }
        return true;
    }

    public void delete() throws CouchbaseLiteException {
        close();
        synchronized (this) {
            docs.clear();
            deleteTree(dir);
            if (dir.exists()) throw new CouchbaseLiteException("Cannot delete " + dir);
        }
    }

    /* ---- used by Document, revisions, queries and the replicator ---- */

    public synchronized long lastSequence() {
        return lastSeq;
    }

    public synchronized String checkpoint(String checkpointId) {
        return checkpoints.optString(checkpointId, null);
    }

    public synchronized void setCheckpoint(String checkpointId, String lastSequence) throws CouchbaseLiteException {
        if (!open) return;
        try {
            checkpoints.put(checkpointId, lastSequence);
            write(new File(dir, "checkpoints.json"), checkpoints.toString());
        } catch (IOException | JSONException e) {
            throw new CouchbaseLiteException(e.toString());
        }
    }

    /** The leaf revisions made here (not pulled) since the given sequence, in CouchDB's JSON for a push. */
    public synchronized List<JSONObject> revisionsSince(long since) throws CouchbaseLiteException {
        List<JSONObject> out = new ArrayList<>();
        try {
            for (Map.Entry<String, Map<String, Rev>> entry : docs.entrySet()) {
                for (Rev rev : leaves(entry.getValue())) {
                    if (rev.seq > since && !rev.pulled) out.add(toJson(entry.getKey(), entry.getValue(), rev));
                }
            }
        } catch (JSONException e) {
            throw new CouchbaseLiteException(e.toString());
        }
        return out;
    }

    /** Adds a pulled revision (CouchDB's JSON with _revisions and inline _attachments) with its history. */
    public void insertPulled(JSONObject doc) throws JSONException, CouchbaseLiteException {
        String docId = doc.getString("_id");
        Map<String, Object> attachments = new LinkedHashMap<>();
        JSONObject inline = doc.optJSONObject("_attachments");
        if (inline != null) {
            for (Iterator<String> it = inline.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONObject attachment = inline.getJSONObject(name);
                attachments.put(name, writeBlob(attachment.optString("content_type", null),
                        Base64.getDecoder().decode(attachment.getString("data"))));
            }
        }
        JSONObject revisions = doc.getJSONObject("_revisions");
        int start = revisions.getInt("start");
        JSONArray ids = revisions.getJSONArray("ids");
        synchronized (this) {
            Map<String, Rev> tree = docs.containsKey(docId) ? docs.get(docId) : new LinkedHashMap<String, Rev>();
            if (!open || tree.containsKey(doc.getString("_rev"))) return;
            for (int i = ids.length() - 1; i >= 0; i--) {
                Rev rev = new Rev();
                rev.id = (start - i) + "-" + ids.getString(i);
                if (tree.containsKey(rev.id)) continue;
                rev.parent = i + 1 < ids.length() ? (start - i - 1) + "-" + ids.getString(i + 1) : null;
                rev.pulled = true;
                if (i == 0) {
                    rev.deleted = doc.optBoolean("_deleted");
                    rev.props = body((Map<String, Object>) fromJson(doc));
                    rev.attachments = attachments;
                }
                add(docId, tree, rev);
            }
            store(docId, tree);
        }
        changed(docId);
    }

    synchronized Rev current(String docId) {
        Rev rev = docs.containsKey(docId) ? winner(docs.get(docId)) : null;
        return rev == null || rev.deleted ? null : rev;
    }

    synchronized List<Rev> leafRevisions(String docId) {
        return docs.containsKey(docId) ? leaves(docs.get(docId)) : new ArrayList<Rev>();
    }

    /** The current revision of every live document, by document id. */
    synchronized Map<String, Rev> currentRevisions() {
        Map<String, Rev> out = new TreeMap<>();
        for (String docId : docs.keySet()) {
            Rev rev = current(docId);
            if (rev != null) out.put(docId, rev);
        }
        return out;
    }

    /**
     * Saves a new revision on parentId, which must be a leaf; without a parent the document must have no live
     * revision. Anything else is a conflict, as a save on a stale revision is.
     */
    synchronized Rev put(String docId, String parentId, Map<String, Object> props, Map<String, Object> attachments,
                         boolean deleted) throws CouchbaseLiteException {
        if (!open) throw new CouchbaseLiteException("Database is closed");
        Map<String, Rev> tree = docs.containsKey(docId) ? docs.get(docId) : new LinkedHashMap<String, Rev>();
        Rev winner = winner(tree);
        if (parentId == null) {
            if (winner != null && !winner.deleted) throw new CouchbaseLiteException("Conflict: " + docId + " already exists");
            parentId = winner == null ? null : winner.id;
        } else if (!tree.containsKey(parentId) || !leaves(tree).contains(tree.get(parentId))) {
            throw new CouchbaseLiteException("Conflict: " + parentId + " is not a current revision of " + docId);
        }
        Rev rev = new Rev();
        rev.parent = parentId;
        rev.deleted = deleted;
        rev.props = deleted ? new LinkedHashMap<String, Object>() : body(props);
        rev.attachments = deleted || attachments == null ? new LinkedHashMap<String, Object>() : (Map<String, Object>) copy(attachments);
        String content = parentId + deleted + new JSONObject(rev.props) + new JSONObject(rev.attachments);
        rev.id = (parentId == null ? 1 : generation(parentId) + 1) + "-" + hex(digest("MD5", content.getBytes(StandardCharsets.UTF_8)));
        add(docId, tree, rev);
        store(docId, tree);
        return rev;
    }

    synchronized void purge(String docId) {
        docs.remove(docId);
        new File(new File(dir, "docs"), fileName(docId)).delete();
    }

    /** Stores attachment content under its digest and returns the attachment's metadata. */
    Map<String, Object> writeBlob(String contentType, byte[] data) throws CouchbaseLiteException {
        String digest = hex(digest("SHA-1", data));
        try {
            File file = blob(digest);
            if (!file.exists()) write(file, data);
        } catch (IOException e) {
            throw new CouchbaseLiteException("Cannot store attachment: " + e);
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("content_type", contentType);
        meta.put("digest", digest);
        meta.put("length", data.length);
        return meta;
    }

    File blob(String digest) {
        return new File(new File(dir, "attachments"), digest);
    }

    /** Tells the document's and the database's listeners, on the main thread. */
    void changed(final String docId) {
        Runnable tell = new Runnable() {
            @Override
            public void run() {
                Document document;
                synchronized (Database.this) {
                    if (!open) return;
                    document = documents.get(docId);
                }
                if (document != null) document.tell();
                synchronized (Database.this) {
                    if (!open) return;
                }
                // Each event here lists exactly one document, whereas Couchbase Lite may batch
                // several document changes into one event.
                List<DocumentChange> changes = new ArrayList<>();
                changes.add(new DocumentChange(docId));
                ChangeEvent event = new ChangeEvent(changes);
                for (ChangeListener listener : listeners) listener.changed(event);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            tell.run();
        } else {
            new Handler(Looper.getMainLooper()).post(tell);
        }
    }

    /** Properties as the app sees them: the stored ones plus _id and _rev (and _deleted). */
    static Map<String, Object> properties(String docId, Rev rev) {
        Map<String, Object> out = (Map<String, Object>) copy(rev.props);
        out.put("_id", docId);
        out.put("_rev", rev.id);
        if (rev.deleted) out.put("_deleted", true);
        return out;
    }

    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) list.add(copy(item));
            return list;
        }
        return value;
    }

    static int generation(String revId) {
        return Integer.parseInt(revId.substring(0, revId.indexOf('-')));
    }

    static Rev winner(Map<String, Rev> tree) {
        Rev best = null;
        for (Rev rev : leaves(tree)) {
            if (best == null || (rev.deleted != best.deleted ? !rev.deleted : generation(rev.id) != generation(best.id)
                    ? generation(rev.id) > generation(best.id) : rev.id.compareTo(best.id) > 0)) best = rev;
        }
        return best;
    }

    static List<Rev> leaves(Map<String, Rev> tree) {
        Set<String> parents = new HashSet<>();
        for (Rev rev : tree.values()) parents.add(rev.parent);
        List<Rev> out = new ArrayList<>();
        for (Rev rev : tree.values()) if (!parents.contains(rev.id)) out.add(rev);
        return out;
    }

    private void add(String docId, Map<String, Rev> tree, Rev rev) {
        rev.seq = ++lastSeq;
        tree.put(rev.id, rev);
        docs.put(docId, tree);
    }

    private void store(String docId, Map<String, Rev> tree) throws CouchbaseLiteException {
        // Inner revisions keep only their ids, and only the last MAX_DEPTH generations of those.
        List<Rev> leaves = leaves(tree);
        int oldest = generation(winner(tree).id) - MAX_DEPTH;
        // A SavedRevision still holding the old object keeps its properties.
        for (Iterator<Map.Entry<String, Rev>> it = tree.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Rev> entry = it.next();
            Rev item = entry.getValue();
            if (leaves.contains(item) || item.props == null && generation(item.id) >= oldest) continue;
            if (generation(item.id) < oldest) {
                it.remove();
                continue;
            }
            Rev inner = new Rev();
            inner.id = item.id;
            inner.parent = item.parent;
            inner.deleted = item.deleted;
            inner.pulled = item.pulled;
            inner.seq = item.seq;
            entry.setValue(inner);
        }
        try {
            JSONArray array = new JSONArray();
            for (Rev item : tree.values()) {
                array.put(new JSONObject().put("id", item.id).put("parent", item.parent).put("deleted", item.deleted)
                        .put("pulled", item.pulled).put("seq", item.seq)
                        .put("props", item.props == null ? null : new JSONObject(item.props))
                        .put("attachments", item.attachments == null ? null : new JSONObject(item.attachments)));
            }
            write(new File(new File(dir, "docs"), fileName(docId)), array.toString());
        } catch (IOException | JSONException e) {
            throw new CouchbaseLiteException("Cannot write " + docId + ": " + e);
        }
    }

    private JSONObject toJson(String docId, Map<String, Rev> tree, Rev rev) throws JSONException, CouchbaseLiteException {
        JSONObject doc = new JSONObject(rev.props);
        doc.put("_id", docId).put("_rev", rev.id);
        if (rev.deleted) doc.put("_deleted", true);
        JSONArray ids = new JSONArray();
        for (Rev item = rev; item != null; item = item.parent == null ? null : tree.get(item.parent)) {
            ids.put(item.id.substring(item.id.indexOf('-') + 1));
        }
        doc.put("_revisions", new JSONObject().put("start", generation(rev.id)).put("ids", ids));
        JSONObject inline = new JSONObject();
        for (Map.Entry<String, Object> entry : rev.attachments.entrySet()) {
            Map<String, Object> meta = (Map<String, Object>) entry.getValue();
            try {
                byte[] data = Files.readAllBytes(blob((String) meta.get("digest")).toPath());
                inline.put(entry.getKey(), new JSONObject().put("content_type", meta.get("content_type"))
                        .put("data", Base64.getEncoder().encodeToString(data)));
            } catch (IOException e) {
                throw new CouchbaseLiteException("Cannot read attachment " + entry.getKey() + ": " + e);
            }
        }
        if (inline.length() > 0) doc.put("_attachments", inline);
        return doc;
    }

    /** The stored properties: a copy without the _ keys. */
    private static Map<String, Object> body(Map<String, Object> props) {
        Map<String, Object> out = (Map<String, Object>) copy(props);
        out.keySet().removeIf(key -> key.startsWith("_"));
        return out;
    }

    static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static String fileName(String docId) {
        try {
            return URLEncoder.encode(docId, "UTF-8") + ".json";
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws IOException {
        write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a temporary file and renames it, so a crash leaves the old file whole. */
    private static void write(File file, byte[] data) throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
        }
        if (!tmp.renameTo(file)) throw new IOException("Cannot rename " + tmp);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}
