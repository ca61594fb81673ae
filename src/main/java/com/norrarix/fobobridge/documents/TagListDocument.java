/*
 * Maintains the signed-in user's list of tags: the document stores tag ids in "tags" and short ids
 * in "shortTags", and this class keeps a TagModel for each id. For an existing document the
 * constructor loads the tags, keeps those whose owner matches the list's email, purges the rest
 * and saves the trimmed list. For a document with no revision yet, the first change event loads
 * the tags, fires the ready callback once every tag has reported ready, and runs any save
 * requested in the meantime. save() saves each tag first and rewrites the id lists only when they
 * differ from the tags held in memory. Any revision written by another device reloads the session.
 */
package com.norrarix.fobobridge.documents;

import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.norrarix.fobobridge.FoboApplication;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TagListDocument extends CouchDocument {

    /**
     * Counts the tags that have reported ready in the current round; the ready callback fires when
     * it equals tags.size().
     */
    private int completedTagCount = 0;
    private List<TagModel> tags = new ArrayList<TagModel>();
    /**
     * Set when the constructor drops a foreign tag, so that one save writes the trimmed list.
     */
    private boolean tagsRemoved;
    /**
     * Records a save() that was requested before the document existed; the first change event
     * performs it.
     */
    private boolean savePending = false;

    public TagListDocument(String uuid) {
        super(uuid);

        // Documents that had no revision at construction load their tags in changed() instead.
        if(!isNew && document.getProperty("tags") != null) {
            for(String tagId : (ArrayList<String>) document.getProperty("tags")) {
                TagModel tag = new TagModel(tagId, this);

                //Make sure we only keep our own tags
                if(tag.getProperty("owner") != null && tag.getProperty("owner").equals(getProperty("email"))) {
                    addTag(tag);
                } else {
                    // A tag with no owner, or with another owner, is purged and left out of the
                    // list; the save below then rewrites "tags", because its size no longer
                    // matches, so 3 stored ids with one foreign tag become 2.
                    tagsRemoved = true;
                    tag.purge();
                }
            }

            if(tagsRemoved) {
                try {
                    // The document is not new on this path, so save() writes at once instead of
                    // deferring.
                    save();
                } catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                tagsRemoved = false;
            }
        }
    }

    @Override
    public void changed(Document.ChangeEvent event) {
        // The first event after construction on a new document marks it loaded and replays the
        // work that was put off.
        if(isNew) {
            isNew = false;

            //Load tags if they exist
            if(document.getProperty("tags") != null) {
                for(String tagId : (ArrayList<String>) document.getProperty("tags")) {
                    addTag(new TagModel(tagId, this));
                }
            }

            if(readyCallback != null) {
                // With no tags there is nothing to wait for, so ready fires at once.
                if (tags.size() == 0) {
                    readyCallback.onReady();
                } else {
                    // A copy is walked: the ready callback may remove tags from the list.
                    for (TagModel tag : new ArrayList<TagModel>(tags)) {
                        tag.whenReady(new ReadyCallback() {
                            @Override
                            public void onReady() {
                                synchronized (TagListDocument.this) {
                                    // The counter is shared with whenReady(), which resets it
                                    // before each later round.
                                    completedTagCount++;

                                    if (completedTagCount == tags.size()) {
                                        readyCallback.onReady();
                                    }
                                }
                            }
                        });
                    }
                }
            }

            // isNew is now false, so this save() writes the changes staged while the document was
            // new.
            if(savePending) {
                try {
                    save();
                } catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // If another device wrote this list, the session is reloaded. A list without a deviceUuid
        // names no device, so it keeps the session.
        if(getProperty("deviceUuid") != null && !getProperty("deviceUuid").equals(FoboApplication.instance.getAuthHelper().getDeviceUuid())) {
            try {
                FoboApplication.instance.getAuthHelper().reloadSession();
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void save() throws CouchbaseLiteException, FileNotFoundException {
        // While the document is new, staged changes are held until the first change event.
        if(isNew) {
            savePending = true;
        } else {
            savePending = false;

            // Every tag is saved before the list's own id fields are compared and rewritten.
            saveTags();

            // The lists are restaged only when the stored ids differ from the tags held in memory,
            // so an unchanged list stages nothing here.
            if (!tagsMatch()) {
                ArrayList<String> tagIds = new ArrayList<String>();
                ArrayList<String> shortTagIds = new ArrayList<String>();

                for (TagModel tag : tags) {
                    tagIds.add(tag.getTagId());

                    // A bridge tag's short id is its bda without the first four characters, so
                    // "AABBCCDDEEFF" gives "CCDDEEFF"; any other tag uses characters 12 to 15 of
                    // its tag id, so "0123456789ABCDEF" gives "CDEF".
                    if (tag.getProperty("type").equals("bridge")) {
                        shortTagIds.add(tag.getBda().substring(4, tag.getBda().length()));
                    } else {
                        shortTagIds.add(tag.getTagId().substring(12, 16));
                    }
                }

                setProperty("tags", tagIds);
                setProperty("shortTags", shortTagIds);
            }

            // The base save writes the staged fields, or nothing if no field was staged.
            super.save();
        }
    }

    @Override
    public void whenReady(final ReadyCallback callback) {
        if(this.isNew) {
            readyCallback = callback;
        } else if (tags.size() == 0) {
            callback.onReady();
        } else {
            completedTagCount = 0;
            for (TagModel tag : tags) {
                tag.whenReady(new ReadyCallback() {
                    @Override
                    public void onReady() {
                        synchronized (TagListDocument.this) {
                            completedTagCount++;

                            if (completedTagCount == tags.size()) {
                                callback.onReady();
                            }
                        }
                    }
                });
            }
        }
    }

    public void addTag(TagModel tag) {
        if(!containsTag(tag)) {
            synchronized (tags) {
                tags.add(tag);
            }
        }
    }

    /**
     * Tags match by tag id, or by a bda equal to the argument with its colons removed, so
     * "AA:BB:CC:DD:EE:FF" finds bda "AABBCCDDEEFF".
     */
    public TagModel getTag(String tagId, boolean createNew) {
        Log.e("State","Get Tag? "+createNew);
        for(TagModel tag : tags) {
            if(tag.getTagId() != null && tag.getTagId().equals(tagId)) {
                return tag;
            } else if (tag.getProperty("bda") != null) {
                if(tag.getProperty("bda").equals(tagId.replace(":", ""))) {
                    return tag;
                }
            }
        }

        // A tag is created and appended only when requested; otherwise the method returns null.
        if(createNew) {
            TagModel tag = new TagModel(tagId, this);

            synchronized (tags) {
                tags.add(tag);
            }

            return tag;
        }

        return null;
    }

    public List<TagModel> getTags() {
        return tags;
    }

    public boolean hasBda(String bda) {
        for(TagModel tag : tags) {
            // Unlike getTag(), this compares the bda exactly, with no colon stripping.
            if(tag.getBda() != null && tag.getBda().equals(bda)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasAirpair(String airpair) {
        for(TagModel tag : tags) {
            if(tag.getProperty("airpair") != null && tag.getProperty("airpair").equals(airpair)) {
                return true;
            }
        }

        return false;
    }

    public boolean containsTag(TagModel tag) {
        for(TagModel item : tags) {
            // TagModel equality decides membership here; addTag() and removeTag() depend on this
            // check.
            if(item.equals(tag)) return true;
        }
        return false;
    }

    /**
     * Order is ignored, so stored [a,b] matches in-memory tags b and a; a missing stored list
     * counts as empty, and any tag without an id means no match.
     */
    private boolean tagsMatch() {
        List<String> tagIds = (List<String>) getProperty("tags");

        if (tagIds == null)
            tagIds = new ArrayList<>();

        if (tagIds.size() != getTags().size())
            return false;

        for (TagModel tag : getTags()) {
            if (tag.getTagId() == null)
                return false;

            if (!tagIds.contains(tag.getTagId()))
                return false;
        }

        return true;
    }

    public String getNotificationSound() {
        return (String) getProperty("notificationSound");
    }

    public String getAppVersion() {
        return (String) getProperty("appVersion");
    }

    public void removeTag(TagModel tag) {
        if(containsTag(tag)) {
            synchronized (tags) {
                tags.remove(tag);
            }
        }
    }

    /**
     * Each tag is saved through its own save(); the first exception thrown stops the loop and
     * leaves the list unsaved.
     */
    private void saveTags() throws CouchbaseLiteException, FileNotFoundException {
        for(TagModel tag : tags) {
            tag.save();
        }
    }

    /**
     * Stages both profile fields and saves them; on a new document, the write waits for the first
     * change event.
     */
    public void updateProfile(String name, String sosMessage) throws CouchbaseLiteException, FileNotFoundException {
        setProperty("name", name);
        setProperty("sosMessage", sosMessage);
        save();
    }
}
