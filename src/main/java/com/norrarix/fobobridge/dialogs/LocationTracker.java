/*
 * Tracks the device's position and uses each accepted fix to work out whether tags linked to the
 * signed-in user's safe zones are inside, outside or in no zone. startLocating creates the
 * LocationManager and a single cached listener, then registers for network-provider fixes;
 * startGpsUpdates can later switch to the GPS provider. Each fix goes through isBetterLocation,
 * which keeps lastLocation for the getters. The listener then checks every owned safe zone against
 * the owned and sharee tag lists and builds a sorted list of Zone results. updateZones turns those
 * results into saved safezoneStatus values, region callbacks for one monitored airpair, and leave
 * alerts for disconnected tags.
 */
package com.norrarix.fobobridge.dialogs;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.QueryRow;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.documents.ShareeTag;
import com.norrarix.fobobridge.documents.TagModel;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Receives activity changes from FoboApplication and keeps the newest one in the activity field.
 */
public class LocationTracker implements FoboApplication.ActivityListener {
    /**
     * Gets status 0 (no linked zone), 1 (inside) or 2 (outside) for the airpair given to
     * registerRegionCallback.
     */
    public interface RegionCallback{
        public void onRegionStatusChanged(String name, int status);
    }

    /**
     * Gets each fix that isBetterLocation accepts, before the zone checks run for it.
     */
    public interface LocationCallback{
        public void onLocationUpdate(Location loc);
    }
    private LocationListener locationListener;
    private LocationManager locationManager;
    /**
     * Best fix so far, as chosen by isBetterLocation; getAccuracy, getLatitude and getLongitude
     * read it, and retryNetworkUpdates may overwrite it directly.
     */
    private Location lastLocation;

    private RegionCallback regionCallback;
    private LocationCallback locationCallback;

    /**
     * The only airpair whose status changes are passed to regionCallback.
     */
    private String monitoredAirpair;
    /**
     * Zone names already added to zoneResults during the current fix, so a zone checked for
     * several tags is added only once.
     */
    private ArrayList<String> zoneNames = new ArrayList<>();
    /**
     * Keyed by zone name followed by airpair, e.g. "Home" + "A1" gives "HomeA1". True means a
     * connected tag was seen inside that zone and a leave alert is armed; updateZones sets it to
     * false once the alert has been handled.
     */
    private HashMap<String, Boolean> notifyMap = new HashMap<>();

    /**
     * One Zone per owned safe zone linked to at least one tag; rebuilt on every accepted fix and
     * then passed to updateZones.
     */
    private ArrayList<Zone> zoneResults = new ArrayList<>();

    /**
     * Set when a provider registration has been queued or made; retryNetworkUpdates registers
     * again only while it is false.
     */
    private boolean listening;
    /**
     * True while the network provider is the active mode; it keeps startNetworkUpdates from
     * registering twice and lets startGpsUpdates run only after a network start.
     */
    private boolean useNetwork;

    private Activity activity;

    public LocationTracker(Activity mActivity){
        activity = mActivity;
    }

    /**
     * Switches from network to GPS fixes; does nothing unless startNetworkUpdates ran last, and
     * clearing useNetwork first lets a later startNetworkUpdates switch back.
     */
    public void startGpsUpdates(){
        if(useNetwork) {
            useNetwork = false;
            Log.e("GPS", "START GPS PROVIDER");
            try {
                Location gpsFix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (gpsFix != null) isBetterLocation(gpsFix);
                // requestLocationUpdates without a Looper argument delivers to the calling
                // thread's looper, so the registration is posted to the main thread, which always
                // has one.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // Minimum interval of 10000 ms and minimum distance of 0 m, so fixes
                            // are limited by time only.
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, locationListener);
                        } catch (SecurityException e1) {
                            Log.e("location", "No permission to listen for location updates!");
                            e1.printStackTrace();
                        }
                    }
                });

                // Set as soon as the registration is queued, before the posted runnable has run.
                listening = true;
            } catch (SecurityException e2) {
                Log.e("location", "No permission to listen for location updates!");
                e2.printStackTrace();
            }
        }
    }

    /**
     * The useNetwork flag guards against a second registration. The last known fix is taken up
     * front, where it beats the held one, so getters have a value before the first update.
     */
    public void startNetworkUpdates(){
        if(!useNetwork) {
            useNetwork = true;
            Log.e("GPS", "START NETWORK PROVIDER");
            try {
                Location networkFix = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (networkFix != null) isBetterLocation(networkFix);
            /*
            * Register for updates from the main thread's looper.
            */
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, locationListener);
                        } catch (SecurityException e1) {
                            Log.e("location", "No permission to listen for location updates!");
                            e1.printStackTrace();
                        }
                    }
                });
                listening = true;
            } catch (SecurityException e2) {
                Log.e("location", "No permission to listen for location updates!");
                e2.printStackTrace();
            }
        }
    }

    /**
     * Does nothing while there is no database, because the listener's zone checks need it; call
     * this before any other start, stop or retry method, since it sets locationManager and
     * locationListener.
     */
    public void startLocating() {
        if (FoboApplication.instance.getAuthHelper().getDatabase() != null) {
            // Cleared so retryNetworkUpdates can register again if this start does not succeed.
            listening = false;
            // getLocationListener reuses an existing listener, so repeated starts keep a single
            // listener instance and removeUpdates can find it.
            locationListener = getLocationListener();
            locationManager = (LocationManager) FoboApplication.instance.getSystemService(Context.LOCATION_SERVICE);
            startNetworkUpdates();
        }
    }

    @Override
    public void onActivityChanged(Activity mActivity){
        activity = mActivity;
    }

    /**
     * Returns -1 both when there is no fix and when the fix has no accuracy, so callers can't tell
     * those two cases apart.
     */
    public float getAccuracy(){
        if(lastLocation != null) {
            return (lastLocation.hasAccuracy()) ? lastLocation.getAccuracy() : -1;
        }else{
            return -1;
        }
    }

    /**
     * Returns 0.0 when there is no fix yet; getLongitude does the same.
     */
    public double getLatitude(){
        if(lastLocation != null){
            return lastLocation.getLatitude();
        }else{
            return 0.0;
        }
    }

    public double getLongitude(){
        if(lastLocation != null) {
            return lastLocation.getLongitude();
        }else{
            return 0.0;
        }
    }

    /**
     * One callback at a time; setting a new one replaces the old one.
     */
    public void setLocationCallback(LocationCallback cb){
        locationCallback = cb;
    }

    public void clearLocationCallback(){
        locationCallback = null;
    }

    /**
     * Fixed to US format so stored coordinates and radii are always read with "." as the decimal
     * mark and "," for grouping, e.g. "1,200.5" parses to 1200.5 on any device locale.
     */
    NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);

    /**
     * Both lists are cleared at the start of updateZones and then shared by its owned-tag and
     * sharee-tag passes.
     */
    private ArrayList<String>  insideAirpairs = new ArrayList<>();
    private ArrayList<String>  seenAirpairs = new ArrayList<>();

    /**
     * Built once and cached in locationListener; onLocationChanged does all of the zone
     * evaluation, while the provider status methods do nothing.
     */
    private LocationListener getLocationListener() {
        if (locationListener == null) {
            locationListener = new LocationListener() {
                public void onLocationChanged(final Location location) {
                    Log.i("location", "new location arrived!");
                    // Fixes that isBetterLocation rejects are ignored completely, so neither the
                    // callback nor the zone checks see them.
                    if(isBetterLocation(location) && FoboApplication.instance.getAuthHelper().getDatabase() != null){
                        if(locationCallback != null){
                            locationCallback.onLocationUpdate(location);
                        }
                        Log.i("location", "a better location! ");

                        // Both collections are rebuilt from scratch for each fix, so zones from an
                        // earlier fix never carry over.
                        zoneResults.clear();
                        zoneNames.clear();

                        // Holds the monitor of the tag list while it is walked; the owned-tag pass
                        // and the sharee-tag pass each hold only their own list's lock.
                        synchronized (FoboApplication.instance.getAuthHelper().getDatabase().getTags()) {
                            List<TagModel> list;
                            list = FoboApplication.instance.getAuthHelper().getDatabase().getTags();
                            // The safe zone helper is refreshed before hasActiveSafeZone is asked
                            // about each tag below.
                            FoboApplication.instance.getSafeZoneHelper().refresh();
                            com.couchbase.lite.Query dbQuery = FoboApplication.instance.getDatabaseHelper().getSafeZoneView().createQuery();
                            dbQuery.setPrefetch(true);

                            try {
                                // iterate result setting up lat,lng,radius from database
                                for (QueryRow row : dbQuery.run()) {
                                    Document doc = row.getDocument();
                                    // if safezone owner is our email
                                    if (doc != null && FoboApplication.instance.getAuthHelper().getEmail().equals(doc.getProperty("owner"))) {
                                        // The number is parsed with the US format and passed
                                        // through BigDecimal; e.g. a stored "52.5" becomes Double
                                        // 52.5, then "52.5", then 52.5. A value that can't be
                                        // parsed throws ParseException, which ends the whole zone
                                        // loop for this pass.
                                        float db_radius = new BigDecimal(numberFormat.parse(doc.getProperty("radius").toString()).toString()).floatValue();
                                        double db_lat = new BigDecimal(numberFormat.parse(doc.getProperty("lat").toString()).toString()).doubleValue();
                                        double db_lng = new BigDecimal(numberFormat.parse(doc.getProperty("lng").toString()).toString()).doubleValue();
                                        String db_name = doc.getProperty("name").toString();
                                        Zone zone;
                                        // Whether the location is inside depends only on the zone
                                        // and the fix, not the tag, so the first linked tag fixes
                                        // the zone's status and the zoneNames check keeps the rest
                                        // from adding a duplicate Zone.
                                        for (TagModel device : list) {
                                            // if tag has connected safezone
                                            if (device.getProperty("airpair") != null
                                                    && FoboApplication.instance.getSafeZoneHelper().hasActiveSafeZone(device.getProperty("airpair").toString(), db_name)) {
                                                // The fix's accuracy is passed along, so the helper
                                                // can allow for how uncertain the position is.
                                                if (FoboApplication.instance.getSafeZoneHelper().isInsideSafeZone(db_lat, db_lng, db_radius, location.getLatitude(), location.getLongitude(), location.getAccuracy())) {
                                                    Log.e("Safezone Location", db_name + " Is inside sazezone");

                                                    if(!zoneNames.contains(db_name)){
                                                        zoneNames.add(db_name);
                                                        zone = new Zone(db_name, 1);
                                                        zoneResults.add(zone);
                                                    }

                                                    // Only a connected tag's inside sighting arms the
                                                    // leave alert, for owned tags here and for sharee
                                                    // tags below.
                                                    if (device.isConnected()) {
                                                        notifyMap.put(db_name + device.getProperty("airpair").toString(), true);
                                                    }
                                                } else {
                                                    Log.e("Safezone Location", db_name + " Is outside sazezone");
                                                    if(!zoneNames.contains(db_name)) {
                                                        zoneNames.add(db_name);
                                                        zone = new Zone(db_name, 2);
                                                        zoneResults.add(zone);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (CouchbaseLiteException e) {
                                e.printStackTrace();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        // Same checks as the owned-tag pass, run again on the sharee tags with a
                        // new query; zoneNames is not cleared in between, so a zone already found
                        // in the first pass is not added twice.
                        synchronized (ShareeTag.getTags()) {
                            List<ShareeTag> stags = ShareeTag.getTags();
                                com.couchbase.lite.Query dbQuery = FoboApplication.instance.getDatabaseHelper().getSafeZoneView().createQuery();
                                dbQuery.setPrefetch(true);

                                try {
                                    // iterate result setting up lat,lng,radius from database
                                    for (QueryRow row : dbQuery.run()) {
                                        Document doc = row.getDocument();
                                        // if safezone owner is our email
                                        if (doc != null && FoboApplication.instance.getAuthHelper().getEmail().equals(doc.getProperty("owner"))) {
                                            float db_radius = new BigDecimal(numberFormat.parse(doc.getProperty("radius").toString()).toString()).floatValue();
                                            double db_lat = new BigDecimal(numberFormat.parse(doc.getProperty("lat").toString()).toString()).doubleValue();
                                            double db_lng = new BigDecimal(numberFormat.parse(doc.getProperty("lng").toString()).toString()).doubleValue();
                                            String db_name = doc.getProperty("name").toString();
                                            Zone zone;
                                            // Sharee tags set the same notifyMap keys as owned
                                            // tags, so a sharee tag with the same airpair shares
                                            // the armed state.
                                            for (ShareeTag device : stags) {
                                                // if tag has connected safezone
                                                if (device.getProperty("airpair") != null
                                                        && FoboApplication.instance.getSafeZoneHelper().hasActiveSafeZone(device.getProperty("airpair").toString(), db_name)) {
                                                    if (FoboApplication.instance.getSafeZoneHelper().isInsideSafeZone(db_lat, db_lng, db_radius, location.getLatitude(), location.getLongitude(), location.getAccuracy())) {
                                                        Log.e("Safezone Location", db_name + " Is inside sazezone");

                                                        if(!zoneNames.contains(db_name)){
                                                            zoneNames.add(db_name);
                                                            zone = new Zone(db_name, 1);
                                                            zoneResults.add(zone);
                                                        }

                                                        if (device.isConnected()) {
                                                            notifyMap.put(db_name + device.getProperty("airpair").toString(), true);
                                                        }
                                                    } else {
                                                        Log.e("Safezone Location", db_name + " Is outside sazezone");
                                                        if(!zoneNames.contains(db_name)) {
                                                            zoneNames.add(db_name);
                                                            zone = new Zone(db_name, 2);
                                                            zoneResults.add(zone);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (CouchbaseLiteException e) {
                                    e.printStackTrace();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                        }

                        // With no zone linked to any tag, updateZones is skipped and only the
                        // owned tags are reset to status 0 below.
                        if (zoneResults.size() > 0) {
                            // Sorts by status in ascending order, so inside zones (1) come before
                            // outside zones (2); e.g. [Work 2, Home 1] becomes [Home 1, Work 2].
                            // updateZones relies on this order, because insideAirpairs must be
                            // filled before any outside zone is handled.
                            Collections.sort(zoneResults, new Comparator() {
                                @Override
                                public int compare(Object lhs, Object rhs) {
                                    Zone lhs_zone = (Zone) lhs;
                                    Zone rhs_zone = (Zone) rhs;
                                    return compareZones(lhs_zone, rhs_zone);
                                }

                                public int compareZones(Zone lhs, Zone rhs) {
                                    return lhs.getStatus()-rhs.getStatus();
                                }
                            });
                            updateZones(zoneResults);
                        } else {
                            final List<TagModel> list;
                            list = FoboApplication.instance.getAuthHelper().getDatabase().getTags();
                            synchronized (list) {
                                for (TagModel device : FoboApplication.instance.getAuthHelper().getDatabase().getTags()) {
                                    if (device.getProperty("airpair") != null) {
                                        try {
                                            // Writes only when the stored status differs, so a tag
                                            // already at 0 causes no save on each fix.
                                            if (device.getProperty("safezoneStatus") == null || (Integer) device.getProperty("safezoneStatus") != 0) {
                                                device.setProperty("safezoneStatus", 0);
                                                device.save();
                                            }
                                            // The callback is notified on every fix for the
                                            // monitored tag, even when its status hasn't changed.
                                            if (regionCallback != null && device.getProperty("airpair").toString().equals(monitoredAirpair)){
                                                regionCallback.onRegionStatusChanged(monitoredAirpair, 0);
                                            }
                                        } catch (CouchbaseLiteException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };
        }
        return locationListener;
    }

    /**
     * Result of one fix for one safe zone: the name plus status 1 for inside or 2 for outside, as
     * set by the listener.
     */
    public class Zone {
        String name;
        Integer status;

        public Integer getStatus() {
            return status;
        }

        public String getName() {
            return name;
        }

        public Zone(String mName, Integer mStatus) {
            this.name = mName;
            this.status = mStatus;
        }
    }

    /**
     * Applies the sorted zone results in two passes, first over owned tags and then over sharee
     * tags. Each linked tag that is connected gets its safezoneStatus saved and the monitored one
     * is reported; disconnected tags may raise a leave alert; linked tags outside every zone keep
     * status 2, and tags linked to no zone are reset to 0.
     */
    public void updateZones(ArrayList<Zone> zones){
        insideAirpairs.clear();
        seenAirpairs.clear();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Seconds since local midnight, e.g. 14:30 gives 14*3600 + 30*60 = 52200; it is passed to
        // isSafeZoneTriggered together with the airpair and zone.
        long thisZoneTime = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60;
        try {
            synchronized (FoboApplication.instance.getAuthHelper().getDatabase().getTags()) {
                List<TagModel> list;
                list = FoboApplication.instance.getAuthHelper().getDatabase().getTags();
                // The zone list is the outer loop, so a tag linked to several zones is visited
                // once per zone, in the sorted order.
                for (int z_index = 0; z_index < zones.size(); z_index++) {
                    final String db_name = zones.get(z_index).getName();
                    final Integer zone_status = zones.get(z_index).getStatus();
                    for (TagModel device : list) {
                        if (device.getProperty("airpair") != null) {
                            if (FoboApplication.instance.getSafeZoneHelper().hasActiveSafeZone(device.getProperty("airpair").toString(), db_name)) {
                                // Records every tag linked to at least one result zone; the reset
                                // after the last zone uses it to find tags linked to none.
                                if (!seenAirpairs.contains(device.getProperty("airpair").toString())) {
                                    seenAirpairs.add(device.getProperty("airpair").toString());
                                }
                                // Only connected tags have their inside status saved and reported;
                                // a disconnected tag is still added to insideAirpairs below, which
                                // stops later outside zones from marking it outside or alerting
                                // for it.
                                if (zone_status == 1) {
                                    Log.e("Location sorted", device.getProperty("airpair").toString() + "is inside -> " + db_name);
                                    if (device.isConnected()) {
                                        if (device.getProperty("safezoneStatus") == null || (Integer) device.getProperty("safezoneStatus") != 1) {
                                            device.setProperty("safezoneStatus", 1);
                                            device.save();
                                        }
                                        if (regionCallback != null && device.getProperty("airpair").toString().equals(monitoredAirpair)){
                                            regionCallback.onRegionStatusChanged(monitoredAirpair, 1);
                                        }
                                    }
                                    if (!insideAirpairs.contains(device.getProperty("airpair").toString())) {
                                        insideAirpairs.add(device.getProperty("airpair").toString());
                                    }
                                } else {
                                    // Skipped for a tag already seen inside an earlier zone, so
                                    // being inside one zone wins over being outside another; e.g.
                                    // a tag linked to Home (1) and Work (2) keeps status 1.
                                    if (!insideAirpairs.contains(device.getProperty("airpair").toString())) {
                                        Log.e("Location sorted", device.getProperty("airpair").toString() + "is outside -> " + db_name);
                                        if (device.isConnected()) {
                                            if (device.getProperty("safezoneStatus") == null || (Integer) device.getProperty("safezoneStatus") != 2) {
                                                device.setProperty("safezoneStatus", 2);
                                                device.save();
                                            }
                                            if (regionCallback != null && device.getProperty("airpair").toString().equals(monitoredAirpair)){
                                                regionCallback.onRegionStatusChanged(monitoredAirpair, 2);
                                            }
                                        } else {
                                            // Alerts are considered only when the share status is
                                            // exactly "owner_disconnected"; other disconnected
                                            // states do nothing here.
                                            if  (FoboApplication.instance.getShareeHelper().getShareStatus(device).equals("owner_disconnected")) {
                                                int storedStatus;
                                                if (device.getProperty("safezoneStatus") != null) {
                                                    storedStatus = (Integer) device.getProperty("safezoneStatus");
                                                } else {
                                                    storedStatus = 0;
                                                }
                                                Log.e("Location TagXCONNECT", device.getProperty("airpair").toString() + "is outside -> " + db_name + "Status: " + storedStatus + "Notifymap:" + notifyMap.get(db_name + device.getProperty("airpair").toString()));
                                                // A missing key means the tag was never seen inside
                                                // this zone while connected, so no alert is raised.
                                                if (notifyMap.get(db_name + device.getProperty("airpair").toString()) != null) {
                                                    // storedStatus != 2 skips the alert when the stored
                                                    // status already says outside; a null status counts
                                                    // as 0.
                                                    if (notifyMap.get(db_name + device.getProperty("airpair").toString()) && storedStatus != 2) {
                                                        // When isSafeZoneTriggered returns true for this
                                                        // airpair, zone and time of day, the notification is
                                                        // not shown, but the entry below is still disarmed.
                                                        if (!FoboApplication.instance.getSafeZoneHelper().isSafeZoneTriggered(device.getProperty("airpair").toString(), db_name, thisZoneTime)) {
                                                            FoboApplication.instance.getNotificationHelper().showAlertNotification(device.getProperty("airpair").toString(), String.format(FoboApplication.instance.getString(R.string.error_out_safezone), device.getProperty("name").toString()), device.getProperty("airpair").toString(), device.getProperty("name").toString());
                                                        }
                                                        // Disarms the alert so the same departure notifies
                                                        // at most once, until a later fix sees the tag
                                                        // inside while connected and sets the entry to true
                                                        // again.
                                                        notifyMap.put(db_name + device.getProperty("airpair").toString(), false);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    //on the last zone, reset the tags that matched no zone
                    if (z_index == zones.size() - 1) {
                        // Runs once, at the last zone index, after seenAirpairs has been filled by
                        // all zones; with an empty zone list the loop never reaches it.
                        for (TagModel device : list) {
                            if (device.getProperty("airpair") != null) {
                                if (!seenAirpairs.contains(device.getProperty("airpair").toString())) {
                                    if (device.getProperty("safezoneStatus") == null || (Integer) device.getProperty("safezoneStatus") != 0) {
                                        device.setProperty("safezoneStatus", 0);
                                        device.save();
                                    }
                                    if (regionCallback != null && device.getProperty("airpair").toString().equals(monitoredAirpair)) {
                                        regionCallback.onRegionStatusChanged(monitoredAirpair, 0);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Same flow as the owned-tag pass, but a tag's connection state and name come from the
            // TagModel paired with the sharee tag.
            List<ShareeTag> stags = ShareeTag.getTags();
            synchronized (stags) {
                List<ShareeTag> shareeTags = ShareeTag.getTags();
                for (int z_index = 0; z_index < zones.size(); z_index++) {
                    final String db_name = zones.get(z_index).getName();
                    final Integer zone_status = zones.get(z_index).getStatus();
                    for (ShareeTag device : shareeTags) {
                        if (device.getProperty("airpair") != null) {
                            if (FoboApplication.instance.getSafeZoneHelper().hasActiveSafeZone(device.getProperty("airpair").toString(), db_name)) {
                                if (!seenAirpairs.contains(device.getProperty("airpair").toString())) {
                                    seenAirpairs.add(device.getProperty("airpair").toString());
                                }
                                //if inside a safezone
                                if (zone_status == 1) {
                                    Log.e("Location sorted", device.getProperty("airpair").toString() + "is inside -> " + db_name);
                                    if (device.isConnected()) {
                                        if (device.getProperty("safezoneStatus") == null || (Integer) device.getProperty("safezoneStatus") != 1) {
                                            device.setProperty("safezoneStatus", 1);
                                            device.save();
                                        }
                                        if (regionCallback != null && device.getProperty("airpair").toString().equals(monitoredAirpair)){
                                            regionCallback.onRegionStatusChanged(monitoredAirpair, 1);
                                        }
                                    }
                                    if (!insideAirpairs.contains(device.getProperty("airpair").toString())) {
                                        insideAirpairs.add(device.getProperty("airpair").toString());
                                    }
                                    //not inside any  safezones
                                } else {
                                    if (!insideAirpairs.contains(device.getProperty("airpair").toString())) {
                                        Log.e("Location sorted", device.getProperty("airpair").toString() + "is outside -> " + db_name);
                                        if (device.isConnected()) {
                                            if (device.getProperty("safezoneStatus") == null || (Integer) device.getProperty("safezoneStatus") != 2) {
                                                device.setProperty("safezoneStatus", 2);
                                                device.save();
                                            }
                                            if (regionCallback != null && device.getProperty("airpair").toString().equals(monitoredAirpair)){
                                                regionCallback.onRegionStatusChanged(monitoredAirpair, 2);
                                            }
                                        } else {
                                            TagModel tagModel = device.getTag();
                                            // Sharee alerts need a paired TagModel and the exact
                                            // "sharee_disconnected" status; with no TagModel
                                            // nothing is done.
                                            if (tagModel != null && FoboApplication.instance.getShareeHelper().getTagStatus(device, tagModel).equals("sharee_disconnected")) {
                                                int storedStatus;
                                                if (device.getProperty("safezoneStatus") != null) {
                                                    storedStatus = (Integer) device.getProperty("safezoneStatus");
                                                } else {
                                                    storedStatus = 0;
                                                }
                                                Log.e("Location TagXCONNECT", device.getProperty("airpair").toString() + "is outside -> " + db_name + "Status: " + storedStatus + "Notifymap:" + notifyMap.get(db_name + device.getProperty("airpair").toString()));
                                                if (notifyMap.get(db_name + device.getProperty("airpair").toString()) != null) {
                                                    if (notifyMap.get(db_name + device.getProperty("airpair").toString()) && storedStatus != 2) {
                                                        if (!FoboApplication.instance.getSafeZoneHelper().isSafeZoneTriggered(device.getProperty("airpair").toString(), db_name, thisZoneTime)) {
                                                            // The alert text uses the paired TagModel's name
                                                            // rather than a name on the sharee tag.
                                                            FoboApplication.instance.getNotificationHelper().showAlertNotification(device.getProperty("airpair").toString(), String.format(FoboApplication.instance.getString(R.string.error_out_safezone), tagModel.getProperty("name").toString()), device.getProperty("airpair").toString(), tagModel.getProperty("name").toString());
                                                        }
                                                        notifyMap.put(db_name + device.getProperty("airpair").toString(), false);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    //on the last zone, reset the tags that matched no zone
                    if (z_index == zones.size() - 1) {
                        for (ShareeTag device : shareeTags) {
                            if (device.getProperty("airpair") != null) {
                                if (!seenAirpairs.contains(device.getProperty("airpair").toString())) {
                                    if (device.getProperty("safezoneStatus") == null || (Integer) device.getProperty("safezoneStatus") != 0) {
                                        device.setProperty("safezoneStatus", 0);
                                        device.save();
                                    }
                                    if (regionCallback != null && device.getProperty("airpair").toString().equals(monitoredAirpair)){
                                        regionCallback.onRegionStatusChanged(monitoredAirpair, 0);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts a fix and stores it in lastLocation when it is the first one, more than 20 s newer,
     * or, with accuracy between 0 and 200 m, more accurate, newer and no less accurate, or newer
     * and at most 200 m less accurate from the same provider. Every fix it accepts is stored, and
     * every fix it rejects leaves lastLocation unchanged.
     */
    private boolean isBetterLocation(Location location) {
        if (lastLocation == null) {
            // A new location is always better than no location
            lastLocation = location;
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - lastLocation.getTime();
        // Times are in milliseconds, so 20000 is 20 s; e.g. a fix 25000 ms newer is accepted here
        // whatever its accuracy.
        boolean isSignificantlyNewer = timeDelta > 20000;
        boolean isSignificantlyOlder = timeDelta < -20000;
        boolean isNewer = timeDelta > 0;

        // If it's been more than twenty seconds since the current location, use the new location
        if (isSignificantlyNewer) {
            lastLocation = location;
            return true;
            // If the new location is more than twenty seconds older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate

        //Only use locations with less than 200 meters accuracy
        if (location.getAccuracy() > 0 && location.getAccuracy() < 200) {

            // The difference is cut to a whole number, so small gains don't count: 50.4 m against
            // 50.9 m gives -0.5, cast to 0, which is not more accurate, though it can still pass
            // as newer and not less accurate.
            int accuracyDelta = (int) (location.getAccuracy() - lastLocation.getAccuracy());
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            boolean isSignificantlyLessAccurate = accuracyDelta > 200;

            // Check if the old and new location are from the same provider
            boolean isFromSameProvider = sameProvider(location.getProvider(), lastLocation.getProvider());

            // Determine location quality using a combination of timeliness and accuracy
            if (isMoreAccurate) {
                lastLocation = location;
                return true;
            } else if (isNewer && !isLessAccurate) {
                lastLocation = location;
                return true;
            } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                lastLocation = location;
                return true;
            }
        }
        // Fixes with no accuracy or an accuracy of 200 m or more end up here unless they were more
        // than 20 s newer.
        return false;
    }
    /**
     * Null-safe: two null providers count as the same, and a null against a named provider does
     * not.
     */
    private boolean sameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Registers on the calling thread rather than through the main-thread handler, so that thread
     * needs a Looper. It sets lastLocation straight from the last known network fix, which may be
     * null, without going through isBetterLocation.
     */
    public void retryNetworkUpdates(){
        if(!listening) {
            try {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, locationListener);
                listening = true;
            } catch (SecurityException e1) {
                Log.e("location", "Second request failed.");
                e1.printStackTrace();
            }
        }
    }

    /**
     * Fetches the LocationManager itself if startLocating has not run, so it can be called before
     * tracking starts.
     */
    public boolean isGpsEnabled(){
        if(locationManager != null) {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }else{
            locationManager = (LocationManager) FoboApplication.instance.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
    }

    /**
     * Clearing useNetwork lets a later startNetworkUpdates register again; listening is left as it
     * is.
     */
    public void stopLocationUpdates(){
        useNetwork = false;
        if(locationManager != null && locationListener != null){
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Only one airpair is monitored at a time: a new registration replaces both the airpair and
     * the callback, and the name argument is not stored.
     */
    public void registerRegionCallback(String airpair, String name, RegionCallback callback){
        Log.e("GPS","registerLocationRegionCallback");
        this.monitoredAirpair = airpair;
        this.regionCallback = callback;
    }

    public void clearRegionCallback(){
        Log.e("GPS","DeregisterLocationRegionCallback");
        this.regionCallback = null;
    }
}
