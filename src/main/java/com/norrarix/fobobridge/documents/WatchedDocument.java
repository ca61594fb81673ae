/*
 * Passes each change event on one database document to an optional listener: onUpdated() while the
 * document exists, onDeleted() once it is deleted.
 */
package com.norrarix.fobobridge.documents;

import com.couchbase.lite.Document;

public class WatchedDocument extends CouchDocument {

    public interface WatchedDocumentListener {
        void onUpdated();
        void onDeleted();
    }

    private WatchedDocumentListener listener;

    public WatchedDocument(String uuid) {
        super(uuid);
    }

    @Override
    public void changed(Document.ChangeEvent event) {
        // Without a listener, events are ignored; the base handler is not called from here.
        if(!document.isDeleted()) {
            if(listener != null) {
                listener.onUpdated();
            }
        } else if(listener != null) {
            listener.onDeleted();
        }
    }

    public void setListener(WatchedDocumentListener listener) {
        this.listener = listener;
    }
}
