/*
 * Keeps and checks safe zones per tag ("airpair"): named circles with a center and radius, tied
 * through per-tag maps to named weekly time windows. refresh fills two caches from Couchbase Lite
 * views for the logged-in owner: the airpair-to-zone map and four parallel lists of time windows.
 * isSafeZoneTriggered and hasActiveSafeZone read only those caches, so refresh must run first.
 * getSafeZoneStatus instead queries the views itself and compares the GPS position with each
 * zone's circle. The save methods write typed documents, the rename and update methods rewrite a
 * tag's "safezone" map, and the day-mask and window helpers decide whether a window is open now.
 */
package com.norrarix.fobobridge.dialogs;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.documents.AlertDocument;
import com.norrarix.fobobridge.documents.ContactDocument;
import com.norrarix.fobobridge.documents.SettingsDocument;
import com.norrarix.fobobridge.documents.TagListDocument;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class SafeZoneManager implements FoboApplication.ActivityListener {
    private Activity activity;
    /**
     * Parallel to zoneStartTimes, zoneDurations and zoneRepeats: index j in all four describes the
     * same time-window document, so they must be filled and cleared together.
     */
    private ArrayList<String> zoneNames = new ArrayList();
    private ArrayList<Long> zoneStartTimes = new ArrayList();
    private ArrayList<Long> zoneDurations = new ArrayList();
    private ArrayList<Integer> zoneRepeats = new ArrayList();

    // airpair -> safe zone name -> zone properties ("inUse", "timezone")
    private Map<String, Map<String, Map<String, Object>>> safeZones = new TreeMap();
    /**
     * Holds the query from the last refresh; the other methods create their own queries.
     */
    private Query zoneQuery;
    NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
    /**
     * The same object as numberFormat cast to DecimalFormat, so the pattern applied in the
     * constructor changes numberFormat too.
     */
    DecimalFormat decimalFormat = (DecimalFormat)numberFormat;

    /**
     * Creating the manager loads nothing; refresh fills the caches.
     */
    public SafeZoneManager(Activity activity){
        this.activity = activity;
        decimalFormat.applyPattern("#.####");
        Log.e("SAFEZONE NEW", "CREATE");
    }

    /**
     * Rebuilds both caches from scratch, skipping documents of other owners; with no logged-in
     * email nothing is cached. If two rows share an airpair, the later row's map replaces the
     * earlier one.
     */
    public void refresh(){
        zoneQuery = FoboApplication.instance.getDatabaseHelper().getUserTagSafezoneView().createQuery();
        zoneQuery.setPrefetch(true);
        // The map is replaced before the query runs, so a failed query leaves an empty or partial
        // cache, not the previous one.
        safeZones = new HashMap();
        ArrayList safeZoneList = new ArrayList();
        QueryEnumerator enumerator;
        try {
            enumerator = this.zoneQuery.run();
            Iterator i = enumerator;
            String key;
            while(i.hasNext()) {
                QueryRow row = (QueryRow)i.next();
                Document doc = row.getDocument();
                if (doc != null) {
                    if (FoboApplication.instance.getAuthHelper().getDatabase().getProperty("email") == null) {
                        continue;
                    }
                    if (FoboApplication.instance.getAuthHelper().getDatabase().getProperty("email").equals(doc.getProperty("owner"))) {
                        Map<String, Map<String, Object>> safezone = (Map) doc.getProperty("safezone");
                        key = doc.getProperty("airpair").toString();
                        safeZones.put(key, safezone);
                    }
                }
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        // Cleared together so the four lists stay index-aligned.
        this.zoneNames = new ArrayList();
        this.zoneStartTimes = new ArrayList();
        this.zoneDurations = new ArrayList();
        this.zoneRepeats = new ArrayList();
        Query timeZoneQuery = FoboApplication.instance.getDatabaseHelper().getTimeZoneView().createQuery();
        timeZoneQuery.setPrefetch(true);

        try {
            QueryEnumerator timeZoneEnumerator = timeZoneQuery.run();

            for(Iterator it = timeZoneEnumerator.iterator(); it.hasNext(); ) {
                QueryRow row = (QueryRow)it.next();
                Document doc = row.getDocument();
                if (doc != null && FoboApplication.instance.getAuthHelper().getDatabase().getProperty("email") != null && FoboApplication.instance.getAuthHelper().getDatabase().getProperty("email").equals(doc.getProperty("owner"))) {
                    long startTime = new BigDecimal(this.numberFormat.parse(doc.getProperty("startTime").toString()).toString()).longValue();
                    long duration = new BigDecimal(this.numberFormat.parse(doc.getProperty("duration").toString()).toString()).longValue();
                    int repeat = new BigDecimal(this.numberFormat.parse(doc.getProperty("repeat").toString()).toString()).intValue();
                    String name = doc.getProperty("name").toString();
                    // The adds follow all three parses, so a malformed number throws before
                    // anything is added and the lists never differ in length; the remaining
                    // documents are then not read.
                    this.zoneStartTimes.add(startTime);
                    this.zoneDurations.add(duration);
                    this.zoneRepeats.add(repeat);
                    this.zoneNames.add(name);
                }
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }
    /**
     * Stores a circle (lat, lng, radius) under the owner's email. It returns true whenever save
     * returns; a save failure propagates to the caller.
     */
    public boolean saveSafeZone(SettingsDocument settingDocument, String name, double lat, double lng, float radius, String category) throws CouchbaseLiteException, FileNotFoundException {
        settingDocument.setProperty("owner", FoboApplication.instance.getAuthHelper().getDatabase().getProperty("email"));
        settingDocument.setProperty("name", name);
        settingDocument.setProperty("lat", lat);
        settingDocument.setProperty("lng", lng);
        settingDocument.setProperty("radius", radius);
        settingDocument.setProperty("category", category);
        settingDocument.setProperty("type", "safezone");
        settingDocument.save();
        return true;
    }

    /**
     * Stores a named time window: its start, its duration and a weekday bit mask in the form
     * isRepeatDayToday reads. isWithinTimeWindow compares start and duration on a day of 86400.
     */
    public boolean saveTimeZone(AlertDocument alertDocument, String name, long start_time_pos, long duration, int repeat_mask, long time) throws CouchbaseLiteException, FileNotFoundException {
        alertDocument.setProperty("owner", FoboApplication.instance.getAuthHelper().getDatabase().getProperty("email"));
        alertDocument.setProperty("name", name);
        alertDocument.setProperty("startTime", start_time_pos);
        alertDocument.setProperty("duration", duration);
        alertDocument.setProperty("repeat", repeat_mask);
        alertDocument.setProperty("createdDateTime", time);
        alertDocument.setProperty("type", "timezone");
        alertDocument.save();
        return true;
    }

    /**
     * Saves the per-tag map from safe zone name to its properties, which refresh and
     * getSafeZoneStatus later find by owner and airpair.
     */
    public boolean saveUserTagSafeZone(ContactDocument contactDocument, String airpair, Map<String, Map<String, Object>> map) throws CouchbaseLiteException, FileNotFoundException {
        contactDocument.setProperty("owner", FoboApplication.instance.getAuthHelper().getDatabase().getProperty("email"));
        contactDocument.setProperty("airpair", airpair);
        contactDocument.setProperty("safezone", map);
        contactDocument.setProperty("type", "userTagSafezone");
        contactDocument.save();
        return true;
    }

    /**
     * Replaces or removes the time zone name originTimeZoneName in every safe zone of one airpair,
     * then saves the map under the "UTSZ::owner::airpair" document id. With no matching document
     * an empty map is saved; a failed query saves nothing.
     */
    public void updateTimeZoneChange(String ownerEmail, String airpairId, String originTimeZoneName, String newTimeZoneName, Boolean isRename){
        Map<String, Map<String, Object>> safezoneMap = new TreeMap<>();
        Query q = FoboApplication.instance.getDatabaseHelper().getUserTagSafezoneView().createQuery();
        q.setPrefetch(true);
        QueryEnumerator result;
        try {
            result = q.run();
            for (Iterator it = result; it.hasNext();) {
                QueryRow row = (QueryRow) it.next();
                Document doc = row.getDocument();
                if (doc != null) {
                    // Both ids must be non-null, as equals is called on them; when several rows
                    // match, the last one wins.
                    if(ownerEmail.equals(doc.getProperty("owner")) && airpairId.equals(doc.getProperty("airpair"))) {
                        safezoneMap = ((Map<String, Map<String, Object>>) doc.getProperty("safezone"));
                    }
                }
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            return;
        }
        ArrayList<String> updatedTimeZoneList = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> sz : safezoneMap.entrySet()) {
            String safeZoneName = sz.getKey();

            ArrayList<String> timezoneList = (ArrayList<String>) sz.getValue().get("timezone");
                // The list from the document is changed in place, and only zones that name
                // originTimeZoneName are touched.
                if (timezoneList != null && timezoneList.contains(originTimeZoneName)) {
                    for (int j = 0; j < timezoneList.size(); j++) {
                        if (timezoneList.get(j).equals(originTimeZoneName)) {
                            if (isRename) {
                                timezoneList.set(j, newTimeZoneName);
                            } else {
                                timezoneList.remove(j);
                            }
                            sz.getValue().put("timezone", timezoneList);
                        }
                    }
                }
        }
        ContactDocument contactDocument = new ContactDocument("UTSZ" + "::" + ownerEmail +"::" + airpairId);
        try {
            contactDocument.setProperty("safezone", safezoneMap);
            contactDocument.save();
            Log.e("updateTimeZoneChange","Successful");
        } catch (CouchbaseLiteException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Renames or deletes one safe zone of an airpair and saves the map under the
     * "UTSZ::owner::airpair" id. If no zone matches, or a failed query left the map empty, nothing
     * is written. A rename onto an existing name overwrites that zone's entry.
     */
    public void renameOrDeleteSafeZone(String ownerEmail, String airpairId, String originSafeZoneName, String newSafeZoneName, Boolean rename){
        Map<String, Map<String, Object>> safezoneMap = new TreeMap<>();
        Query q = FoboApplication.instance.getDatabaseHelper().getUserTagSafezoneView().createQuery();
        q.setPrefetch(true);
        QueryEnumerator result;
        try {
            result = q.run();
            for (Iterator it = result; it.hasNext();) {
                QueryRow row = (QueryRow) it.next();
                Document doc = row.getDocument();
                if (doc != null) {
                    if(ownerEmail.equals(doc.getProperty("owner")) && airpairId.equals(doc.getProperty("airpair"))) {
                        safezoneMap = ((Map<String, Map<String, Object>>) doc.getProperty("safezone"));
                    }
                }
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        Map<String, Map<String, Object>> updatedSafeZoneMap = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> sz : safezoneMap.entrySet()) {
            String safeZoneName = sz.getKey();
            Map<String, Object> zoneProperty = sz.getValue();
            if (safeZoneName.equals(originSafeZoneName)) {
                if (rename) {
                    // Puts the old properties under the new name before removing the old key, so
                    // the entry is moved rather than copied.
                    safezoneMap.put(newSafeZoneName, safezoneMap.get(originSafeZoneName));
                    safezoneMap.remove(originSafeZoneName);
                } else {
                    safezoneMap.remove(originSafeZoneName);
                }
                // Both a rename and a delete write the document.
                ContactDocument contactDocument = new ContactDocument("UTSZ" + "::" + ownerEmail +"::" + airpairId);
                try {
                    contactDocument.setProperty("safezone", safezoneMap);
                    contactDocument.save();
                } catch (CouchbaseLiteException | IOException e) {
                    e.printStackTrace();
                }
                // The map was changed during the iteration, so leaving here keeps the iterator
                // from advancing; continuing could throw ConcurrentModificationException.
                break;
            }
        }
    }

    // True when the distance between both points is at most the sum of both radii.
    public boolean isInsideSafeZone(double lat_c, double long_c, float rad_c, double trigger_lat, double trigger_long, float trigger_radius){
        // Location.distanceTo gives meters, so both radii are in meters: radii 100 and 50 give
        // true with the points 140 m apart and false at 160 m.
        Location locationA = new Location("locationA");
        locationA.setLatitude(lat_c);
        locationA.setLongitude(long_c);

        Location locationB = new Location("locationB");
        locationB.setLatitude(trigger_lat);
        locationB.setLongitude(trigger_long);
        double distance = locationA.distanceTo(locationB);
        distance = Math.abs(distance);
        float maxDistance = rad_c + trigger_radius;

        Log.e("isInsideSafeZone","D: " + distance + " vs R: " + maxDistance + " +++" + lat_c + "," + long_c + "," + trigger_lat + "," + trigger_long);

        if (Math.abs(distance) > maxDistance) {
            return false;
        }
        return true;
    }

    /**
     * For zone safezoneName of tag tagId, a zone whose "inUse" is false counts as triggered. A
     * zone in use is triggered only when one of its time-zone names matches a cached window whose
     * weekday bit is set today and whose span holds current_time. Until refresh runs, safeZones is
     * empty and the result is false.
     */
    public boolean isSafeZoneTriggered(String tagId, String safezoneName, long current_time){
        TagListDocument tagList = FoboApplication.instance.getAuthHelper().getDatabase();
        double lat_c = FoboApplication.instance.getGpsHelper().getLatitude();
        double long_c = FoboApplication.instance.getGpsHelper().getLongitude();
        if (safeZones != null && safeZones.size() == 0) return false;
        boolean isTriggered = false;
        if (safeZones != null) {
            for (Map.Entry<String, Map<String, Map<String, Object>>> entry : safeZones.entrySet()) {
                String key = entry.getKey();//key=airpair
                Map<String, Map<String, Object>> value = entry.getValue();
                    if (key.equals(tagId)) {
                        for (Map.Entry<String, Map<String, Object>> entry1 : value.entrySet()) {
                            if (isTriggered) break;
                            if (entry1.getKey().equals(safezoneName)) {
                                Map<String, Object> zoneProperty = entry1.getValue();
                                // "inUse" must be present, since casting a missing value to
                                // Boolean and unboxing it throws NullPointerException.
                                if (!(Boolean) zoneProperty.get("inUse")) {
                                    isTriggered = true;
                                    break;
                                }
                                ArrayList<String> timezone = (ArrayList<String>) zoneProperty.get("timezone");
                                // A zone in use with no time windows returns false at once,
                                // without checking further entries.
                                if (zoneProperty.get("timezone") == null || timezone.size() <= 0) return false;
                                for (int i = 0; i < timezone.size(); i++) {
                                    if (isTriggered) break;
                                    for (int j = 0; j < zoneNames.size(); j++) {
                                        if (isTriggered) break;
                                        if (timezone.get(i).equals(zoneNames.get(j))) {
                                            // A window "Night" with repeat 64 (Sunday bit), start
                                            // 79200 and duration 28800 passes here on a Sunday.
                                            // With current_time 3600 it then passes
                                            // isWithinTimeWindow through the day-wrap branch.
                                            if (isRepeatDayToday(zoneRepeats.get(j))) {
                                                Log.e("Issave", current_time + " vs " + zoneStartTimes.get(j) + " vs " + zoneDurations.get(j));
                                                if (isWithinTimeWindow(current_time, zoneStartTimes.get(j), zoneDurations.get(j))) {
                                                    isTriggered = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
            }
        }
        Log.e("IsSafeZoneairpair", tagId + isTriggered);
        return isTriggered;
    }

    /**
     * Like isSafeZoneTriggered, this reads only the refresh cache. It returns true when the
     * airpair's map has safezoneName with "inUse" true; "inUse" is unboxed only for the matching
     * name.
     */
    public boolean hasActiveSafeZone(String airpair, String safezoneName){
        boolean active = false;
        if (safeZones != null && safeZones.size() == 0) return active;
        if (safeZones != null) {
            for (Map.Entry<String, Map<String, Map<String, Object>>> entry : safeZones.entrySet()) {
                String zone_key = entry.getKey();
                Map<String, Map<String, Object>> value = entry.getValue();
                if (zone_key.equals(airpair)) {
                    for (Map.Entry<String, Map<String, Object>> entry1 : value.entrySet()) {
                        if (safezoneName.equals(entry1.getKey()) && (Boolean) entry1.getValue().get("inUse")) {
                            active = true;
                            break;
                        }
                    }
                }
            }
        }
        return active;

    }

    // Returns 0 when no zone matched, 1 when inside an active zone, 2 when outside the matched zones.
    public int getSafeZoneStatus(String airpair)
    {
        // Unlike the cached checks, this queries the views directly and needs no refresh; the GPS
        // position is read once before the queries.
        TagListDocument tagList = FoboApplication.instance.getAuthHelper().getDatabase();
        double lat_c = FoboApplication.instance.getGpsHelper().getLatitude();
        double long_c = FoboApplication.instance.getGpsHelper().getLongitude();

        Query safeZoneTimezoneQuery = FoboApplication.instance.getDatabaseHelper().getUserTagSafezoneView().createQuery();
        safeZoneTimezoneQuery.setPrefetch(true);
        Map<String, Map<String, Object>> safezoneMap = new TreeMap<>();
        ArrayList<String> safeZoneNames = new ArrayList<>();
        List<Float> rad_list_d = new ArrayList<>() ;
        List<Double> lat_list_d = new ArrayList<>() ;
        List<Double> lon_list_d = new ArrayList<>() ;
        QueryEnumerator result;


        try {
            // An empty user-tag safe zone view returns 0 at once; otherwise the query runs again
            // to walk its rows.
            if (safeZoneTimezoneQuery.run().getCount() == 0) return 0;
            result = safeZoneTimezoneQuery.run();
            for (Iterator it = result; it.hasNext(); ) {
                QueryRow row = (QueryRow) it.next();
                Document doc = row.getDocument();
                if (doc != null) {
                    if (tagList.getProperty("email") != null && tagList.getProperty("email").equals(doc.getProperty("owner"))) {
                        if(airpair.equals(doc.getProperty("airpair"))) {
                            // The last matching row wins; with no match the map stays empty and
                            // the result is 0.
                            safezoneMap = ((Map<String, Map<String, Object>>) doc.getProperty("safezone"));
                        }
                    }
                }
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        Query q = FoboApplication.instance.getDatabaseHelper().getSafeZoneView().createQuery();
        q.setPrefetch(true);
        try {
            result = q.run();
            for (Iterator it = result; it.hasNext(); ) {
                QueryRow row = (QueryRow) it.next();
                Document doc = row.getDocument();
                if (doc != null) {
                    if (tagList.getProperty("email") != null && tagList.getProperty("email").equals(doc.getProperty("owner"))) {
                        String name = doc.getProperty("name").toString();
                        // A parse failure stops the loop, but the adds come after all three
                        // parses, so the four lists stay aligned by index j.
                        float radius = new BigDecimal(numberFormat.parse(doc.getProperty("radius").toString()).toString()).floatValue();
                        double lat_d = new BigDecimal(numberFormat.parse(doc.getProperty("lat").toString()).toString()).doubleValue();
                        double lon_d = new BigDecimal(numberFormat.parse(doc.getProperty("lng").toString()).toString()).doubleValue();
                        rad_list_d.add(radius);
                        lat_list_d.add(lat_d);
                        lon_list_d.add(lon_d);
                        safeZoneNames.add(name);
                    }
                }
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int outer_status = 0;

        // Only zones with "inUse" true are checked, matched to their circles by name. A containing
        // zone sets 1 and stops both loops, while each zone the position is outside of sets 2,
        // which stays unless a later zone contains it. With radius 200 m, a distance of 150 gives
        // 1 and a distance of 250 gives 2.
        for (Map.Entry<String, Map<String, Object>> sz : safezoneMap.entrySet()) {
            if (outer_status == 1) break;
            String safeZoneName = sz.getKey();
            Map<String, Object> zoneProperty = sz.getValue();
            if ((Boolean) zoneProperty.get("inUse")) {
                for (int j = 0; j < safeZoneNames.size(); j++) {
                    if (outer_status == 1) break;
                    if (safeZoneNames.get(j).equals(safeZoneName)) {
                        Location locationA = new Location("locationA");
                        locationA.setLatitude(lat_c);
                        locationA.setLongitude(long_c);

                        Location locationB = new Location("locationB");
                        locationB.setLatitude(lat_list_d.get(j));
                        locationB.setLongitude(lon_list_d.get(j));
                        double distance = locationA.distanceTo(locationB);
                        Log.e("Distance", "D: " + Math.abs(distance) + " vs R" + rad_list_d.get(j) + " +++" + lat_c + "," + long_c + "," + lat_list_d.get(j) + "," + lon_list_d.get(j));
                        // A point exactly on the edge counts as inside.
                        if (!(Math.abs(distance) > rad_list_d.get(j))) {
                            outer_status = 1;
                            break;
                        }
                        outer_status = 2;
                    }
                }
            }
        }
        Log.e("IsSafeZoneairpair", airpair + outer_status);
        return outer_status;
    }

    // Bit 6 stands for Sunday down to bit 0 for Saturday.
    public boolean isRepeatDayToday(int repeat){
        // Calendar.getInstance() uses the device's default time zone, so "today" is the local day.
        // Repeat 62 (binary 0111110) sets bits 5 down to 1, Monday to Friday, so it is true on
        // weekdays and false on weekends.
        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_WEEK);

        if (today == Calendar.SUNDAY) return (repeat & 1 << 6) == (1 << 6);
        else if (today == Calendar.MONDAY) return (repeat & 1 << 5) == (1 << 5);
        else if (today == Calendar.TUESDAY) return (repeat & 1 << 4) == (1 << 4);
        else if (today == Calendar.WEDNESDAY) return (repeat & 1 << 3) == (1 << 3);
        else if (today == Calendar.THURSDAY) return (repeat & 1 << 2) == (1 << 2);
        else if (today == Calendar.FRIDAY) return (repeat & 1 << 1) == (1 << 1);
        else if (today == Calendar.SATURDAY) return (repeat & 1) == 1;
        else return false;
    }
    /**
     * Called through FoboApplication.ActivityListener to keep the held activity current.
     */
    @Override
    public void onActivityChanged(Activity activity) {
        this.activity = activity;
    }


    // A window ending after 86400 also matches times shifted by one day.
    public boolean isWithinTimeWindow(long currentTime, long startTimeIndex, long duration) {
        // Take start 79200 and duration 28800 (end 108000). Current 82000 gives limit 2800,
        // inside. Current 3600 gives a negative limit, then backDiff 3600 + 86400 - 79200 = 10800
        // ≤ 28800, inside. Current 50000 fails both tests. Both ends are inclusive.
        long limit = (currentTime - startTimeIndex);
        if (limit >= 0 && limit <= duration) {
            return true;
        } else {
            if ((startTimeIndex + duration) > 86400) {
                long backDiff = (currentTime + 86400) - startTimeIndex;
                if (backDiff >= 0 && backDiff <= duration) return true;
            }
        }
        return false;
    }
}
