// Stand-in for Couchbase Lite 1.x: replicator.Replication, a pull or a push between a local Database and a Sync
// Gateway database over HTTP(S). Protocol (CouchDB's shape, the gateway stand-in in stubs/host speaks it):
//   pull: GET {db}/_changes?include_docs=true&since=N[&filter=_doc_ids&doc_ids=["id",..]]
//         -> {"results":[{"seq":N,"id":..,"doc":{..}}],"last_seq":N}
//   push: PUT {db}/{docid}?new_edits=false with the leaf revision's document -> 201
// Documents carry _id, _rev, _deleted, _revisions {start, ids} and _attachments {name: {content_type, data (base64)}}.
// A one-shot replication runs once and stops; a continuous one polls every second until stop(). An HTTP error stops
// it with an error whose message is the HTTP reason ("Unauthorized" for 401); a network error is retried.
// Listeners are told on the main thread.
package com.couchbase.lite.replicator;

import android.os.Handler;
import android.os.Looper;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.auth.Authenticator;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class Replication implements Runnable {

    public enum ReplicationStatus { REPLICATION_STOPPED, REPLICATION_OFFLINE, REPLICATION_IDLE, REPLICATION_ACTIVE }

    public interface ChangeListener {
        void changed(ChangeEvent event);
    }

    public static class ChangeEvent {
        private final Replication source;
        private final Throwable error;
        private final int changeCount;
        private final int completedChangeCount;

        ChangeEvent(Replication source, Throwable error, int changeCount, int completedChangeCount) {
            this.source = source;
            this.error = error;
            this.changeCount = changeCount;
            this.completedChangeCount = completedChangeCount;
        }

        public Replication getSource() {
            return source;
        }

        public Throwable getError() {
            return error;
        }

        public int getChangeCount() {
            return changeCount;
        }

        public int getCompletedChangeCount() {
            return completedChangeCount;
        }
    }

    private final Database database;
    private final URL remote;
    private final boolean pull;
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private Authenticator authenticator;
    private boolean continuous;
    private List<String> docIds;
    private Thread thread;
    private volatile boolean stopped;
    private volatile ReplicationStatus status = ReplicationStatus.REPLICATION_STOPPED;
    private int changesCount;
    private int completedChangesCount;

    public Replication(Database database, URL remote, boolean pull) {
        this.database = database;
        this.remote = remote;
        this.pull = pull;
    }

    public void setAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    /** A pull of only these documents. */
    public void setDocIds(List<String> docIds) {
        this.docIds = docIds;
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public ReplicationStatus getStatus() {
        return status;
    }

    public synchronized void start() {
        if (thread != null) return;
        status = ReplicationStatus.REPLICATION_ACTIVE;
        thread = new Thread(this, (pull ? "pull " : "push ") + remote);
        thread.start();
    }

    /** Ends the replication; its listeners hear nothing more. */
    public synchronized void stop() {
        // The library's listeners get one last event when a replication reaches STOPPED; here
        // stop() sets STOPPED directly, and both run() and the posted tell() check the stopped
        // flag and return, so no such event arrives.
        stopped = true;
        status = ReplicationStatus.REPLICATION_STOPPED;
        if (thread != null) thread.interrupt();
    }

    @Override
    public void run() {
        Throwable lastError = null;
        while (!stopped) {
            Throwable error = null;
            int completedBefore = completedChangesCount;
            try {
                if (pull) pullChanges(); else pushChanges();
            } catch (Exception e) {
                error = e;
            }
            ReplicationStatus next = !continuous || (error != null && !(error instanceof IOException))
                    ? ReplicationStatus.REPLICATION_STOPPED
                    : error != null ? ReplicationStatus.REPLICATION_OFFLINE : ReplicationStatus.REPLICATION_IDLE;
            boolean tell = next != status || completedChangesCount != completedBefore
                    || !Objects.equals(String.valueOf(error), String.valueOf(lastError));
            lastError = error;
            if (stopped) return;
            status = next;
            if (tell) tell(new ChangeEvent(this, error, changesCount, completedChangesCount));
            if (next == ReplicationStatus.REPLICATION_STOPPED) return;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void tell(final ChangeEvent event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (stopped) return;
                for (ChangeListener listener : listeners) listener.changed(event);
            }
        });
    }

    private void pullChanges() throws Exception {
        String checkpoint = "pull " + remote + " " + docIds;
        // The checkpoint is kept only in the local Database under this string, while the library
        // also stores it on the server as a _local document named by a replication id.
        String since = database.checkpoint(checkpoint);
        String path = "_changes?include_docs=true&since=" + (since == null ? "0" : since);
        if (docIds != null) {
            path += "&filter=_doc_ids&doc_ids=" + URLEncoder.encode(new JSONArray(docIds).toString(), "UTF-8");
        }
        JSONObject changes = new JSONObject(send("GET", path, null));
        JSONArray results = changes.getJSONArray("results");
        changesCount += results.length();
        for (int i = 0; i < results.length() && !stopped; i++) {
            database.insertPulled(results.getJSONObject(i).getJSONObject("doc"));
            completedChangesCount++;
        }
        if (!stopped) database.setCheckpoint(checkpoint, changes.get("last_seq").toString());
    }

    private void pushChanges() throws Exception {
        String checkpoint = "push " + remote;
        String since = database.checkpoint(checkpoint);
        long upTo = database.lastSequence();
        List<JSONObject> revisions = database.revisionsSince(since == null ? 0 : Long.parseLong(since));
        changesCount += revisions.size();
        // Every revision since the checkpoint is PUT on its own, while the library first asks the
        // server's _revs_diff which revisions it lacks and uploads only those through _bulk_docs.
        for (JSONObject revision : revisions) {
            if (stopped) return;
            String docId = URLEncoder.encode(revision.getString("_id"), "UTF-8").replace("+", "%20");
            send("PUT", docId + "?new_edits=false", revision.toString());
            completedChangesCount++;
        }
        database.setCheckpoint(checkpoint, String.valueOf(upTo));
    }

    private String send(String method, String path, String body) throws IOException, CouchbaseLiteException {
        HttpURLConnection connection = (HttpURLConnection) new URL(remote + "/" + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Authorization", authenticator.authorization());
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() >= 300) throw new CouchbaseLiteException(connection.getResponseMessage());
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
