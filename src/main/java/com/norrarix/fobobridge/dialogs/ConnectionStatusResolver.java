/*
 * Turns the connection fields of a tag document and its share documents into a status string: a
 * sharee's name, a role word, "owner_disconnected" or "sharee_disconnected". Both methods parse
 * each side's "lastConnectionUpdated" with the shared US number format and let the newer side
 * decide. When the sharee's time is not newer, they fall back to the tag's "connectionStatus" and
 * "connectedBy" fields.
 */
package com.norrarix.fobobridge.dialogs;

import android.app.Activity;
import android.util.Log;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.documents.ShareeTag;
import com.norrarix.fobobridge.documents.TagModel;
import com.norrarix.fobobridge.documents.WatchedDocument;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class ConnectionStatusResolver implements FoboApplication.ActivityListener {
    private Activity activity;
    /**
     * Fixed to Locale.US, so a comma reads as grouping and a period as the decimal point whatever
     * the device locale.
     */
    NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);

    public ConnectionStatusResolver(Activity activity){
        this.activity = activity;
     }

    /**
     * Only the first share session with the tag's "airpair" is judged, because the loop breaks
     * after it; any case that is not decided ends in "owner_disconnected".
     */
    public String getShareStatus(TagModel tag){
        Log.e("ShareSize", tag.getShareSessions().size() + "");
        if (tag.getShareSessions().size() == 0) return "owner_disconnected";
        int mine_time = 0;
        int sharee_time = 0;
        for(WatchedDocument watchedDocument : tag.getShareSessions()){
            if(watchedDocument.getProperty("airpair") != null && watchedDocument != null && watchedDocument.getProperty("airpair").equals(tag.getProperty("airpair"))){
                String message = "owner_disconnected";
                try {
                    // Goes through BigDecimal and intValue, which drops any fraction: "1,234.9"
                    // becomes 1234.
                    sharee_time = new BigDecimal(numberFormat.parse(watchedDocument.getProperty("lastConnectionUpdated").toString()).toString()).intValue();
                    mine_time = new BigDecimal(numberFormat.parse(tag.getProperty("lastConnectionUpdated").toString()).toString()).intValue();
                    // Only strictly newer sharee data decides; with equal times, such as 150 vs
                    // 150, the tag's own connection fields are used.
                    if (sharee_time > mine_time) {
                        if (watchedDocument.getProperty("status").toString().equals("1")) {
                            return watchedDocument.getProperty("name").toString();
                        }
                        else return "sharee_disconnected";
                    }

                    else if (!tag.getProperty("connectionStatus").toString().equals("1")) return message;


                    else {
                        if(tag.getProperty("connectedBy").equals(watchedDocument.getProperty("sharee"))){
                            return  watchedDocument.getProperty("name").toString();
                        }
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                    // A malformed timestamp on either side reports the owner as disconnected.
                    return message;
                }
                break;
            }
        }
        return "owner_disconnected";

    }
    /**
     * Unlike getShareStatus, a missing timestamp counts as 0 and equal times go to the sharee, so
     * 300 vs 300 gives "sharee_disconnected".
     */
    public String getTagStatus(ShareeTag sharee, TagModel tag){
        int mine_time = 0;
        int sharee_time = 0;
        try {

            if (tag.getProperty("lastConnectionUpdated") != null) {
                mine_time = new BigDecimal(numberFormat.parse(tag.getProperty("lastConnectionUpdated").toString()).toString()).intValue();
            }
            if(sharee.getProperty("lastConnectionUpdated") != null) {
                sharee_time = new BigDecimal(numberFormat.parse(sharee.getProperty("lastConnectionUpdated").toString()).toString()).intValue();
            }
        } catch (ParseException e) {
            // Times read before the failure are kept; if the tag's time fails, both stay 0, which
            // yields "sharee_disconnected".
            e.printStackTrace();
        }
        Log.e("TagTime", mine_time + " vs " + sharee_time + "->TagStatus: " + tag.getProperty("connectionStatus") + "+vs ShareStatus: " + sharee.getProperty("status"));
        if (mine_time > sharee_time) {
            String message = "owner_disconnected";
            if (tag.getProperty("connectionStatus").toString().equals("1")) {
                if(tag.getProperty("connectedBy").equals(sharee.getProperty("sharee"))){
                    return "sharee";
                }
                else if(tag.getProperty("connectedBy").equals(sharee.getProperty("owner"))){
                    return "owner";
                }
                return "other";
            } else return message;
        } else return "sharee_disconnected";
    }

    @Override
    public void onActivityChanged(Activity activity) {
        this.activity = activity;
    }
}
