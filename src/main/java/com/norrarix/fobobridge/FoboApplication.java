/*
 * Process-wide singleton that, at startup, builds a name-keyed map of helper objects and opens the
 * database through the login helper. It then either starts the background service or logs out and
 * opens the login screen. It tracks whichever activity is resumed through lifecycle callbacks and
 * pushes each change to every helper as an ActivityListener. Other code reaches helpers through
 * typed getters that cast map entries, so those return usable objects only after onCreate has
 * built them. It also wraps preference storage, device and version details, and the app's external
 * files directory.
 */
package com.norrarix.fobobridge;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.couchbase.lite.CouchbaseLiteException;
import com.norrarix.fobobridge.activities.LoginActivity;
import com.norrarix.fobobridge.dialogs.BluetoothHelper;
import com.norrarix.fobobridge.dialogs.ConnectionStatusResolver;
import com.norrarix.fobobridge.dialogs.DataLogger;
import com.norrarix.fobobridge.dialogs.DatabaseManager;
import com.norrarix.fobobridge.dialogs.GroupSearchHandler;
import com.norrarix.fobobridge.dialogs.LocationTracker;
import com.norrarix.fobobridge.dialogs.LoginManager;
import com.norrarix.fobobridge.dialogs.NotificationHelper;
import com.norrarix.fobobridge.dialogs.RequestSender;
import com.norrarix.fobobridge.dialogs.SafeZoneManager;
import com.norrarix.fobobridge.dialogs.SosHelper;
import com.norrarix.fobobridge.dialogs.ThumbnailCache;
import com.norrarix.fobobridge.receivers.BluetoothStateReceiver;
import com.norrarix.fobobridge.services.FoboService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FoboApplication extends Application
        implements Application.ActivityLifecycleCallbacks
{

    /**
     * The activity between its onResume and onPause, null otherwise; each change is pushed to
     * every helper.
     */
    private Activity currentActivity;
    private BluetoothStateReceiver bluetoothStateReceiver;
    /**
     * Set when any step of startup throws; the process then runs on with whichever helpers reached
     * the map before the failure.
     */
    private boolean initFailed;
    /**
     * Each getter casts the entry under its fixed key, and notifyActivityListeners casts every
     * value to ActivityListener, so each helper put here must implement that interface.
     */
    private Map<String, ActivityListener> helpers;
    /**
     * Assigned at the start of onCreate; the preference methods and getExternalFile reach the
     * context through it.
     */
    public static FoboApplication instance = null;

    public void onCreate()
    {
        super.onCreate();
        instance = this;
        initFailed = false;
        currentActivity = null;
        // Registered before the helpers are built; resume and pause events then drive
        // notifyActivityListeners, which walks the map created in initHelpers.
        registerActivityLifecycleCallbacks(this);
        bluetoothStateReceiver = new BluetoothStateReceiver();
        // Bluetooth on/off broadcasts reach this receiver from process start; onTerminate
        // unregisters it.
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        try
        {
            initHelpers();
            // Checked after initHelpers, which has already asked the same login helper to open its
            // database.
            if (FoboApplication.instance.getAuthHelper().getDatabase() != null)
            {
                // From API 26 a service started while the app may be in the background has to be a
                // foreground service, so startForegroundService is used there; the service must
                // then call startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(this, FoboService.class));
                } else {
                    startService(new Intent(this, FoboService.class));
                }
            } else
            {
                try {
                    // Without a database the session is logged out first; a logout failure is only
                    // printed and the login screen still opens.
                    FoboApplication.instance.getAuthHelper().logout();
                } catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                }
                // Starting an activity from the application context, which is not an activity,
                // requires FLAG_ACTIVITY_NEW_TASK.
                startActivity(new Intent(FoboApplication.instance, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        catch (Exception e)
        {
            initFailed = true;
            e.printStackTrace();
        }
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    public void onActivityResumed(Activity activity)
    {
        // Switching from activity A to B pauses A before B resumes, so helpers first receive null
        // and then B.
        currentActivity = activity;
        notifyActivityListeners();
    }

    public void onActivityPaused(Activity activity)
    {
        currentActivity = null;
        notifyActivityListeners();
    }

    public void onActivityStarted(Activity activity)
    {
    }

    public void onActivityStopped(Activity activity)
    {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle state)
    {
    }

    public void onActivityDestroyed(Activity activity)
    {
    }

    public void onTerminate()
    {
        super.onTerminate();
        unregisterReceiver(bluetoothStateReceiver);
    }

    public String getAppVersion()
    {
        // Stays at this initial value when the package lookup fails.
        String version = "";
        try
        {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return version;
    }

    public LoginManager getAuthHelper()
    {
        return (LoginManager)this.helpers.get("authHelper");
    }

    public BluetoothHelper getBluetoothHelper()
    {
        return (BluetoothHelper)this.helpers.get("bluetoothHelper");
    }

    public Activity getCurrentActivity()
    {
        return this.currentActivity;
    }

    public DatabaseManager getDatabaseHelper()
    {
        return (DatabaseManager)this.helpers.get("databaseHelper");
    }

    public LocationTracker getGpsHelper()
    {
        return (LocationTracker)this.helpers.get("gpsHelper");
    }

    public RequestSender getInternetHelper()
    {
        return (RequestSender)this.helpers.get("internetHelper");
    }

    public NotificationHelper getNotificationHelper()
    {
        return (NotificationHelper)this.helpers.get("notificationHelper");
    }

    public ThumbnailCache getBitmapHelper()
    {
        return (ThumbnailCache)this.helpers.get("bitmapHelper");
    }

    public DataLogger getLogHelper()
    {
        return (DataLogger)this.helpers.get("logHelper");
    }

    public String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker: manufacturer "maker" with model "X1" gives "Maker X1", and
        // model "maker X1" also gives "Maker X1"; only the first letter is upper-cased.
        if (model.startsWith(manufacturer))
        {
            return Character.toUpperCase(model.charAt(0)) + model.substring(1);
        }
        return Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1) + " " + model;
    }

    public String getAndroidVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public boolean getBooleanPreference(String preferenceToken, boolean defaultValue)
    {
        // Booleans come from the default shared preferences, while the other getters and setters
        // use the private "foboBridgePreference" file, so the same key names different values in
        // each.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(preferenceToken, defaultValue);
    }

    public int getIntPreference(String preferenceToken, int defaultValue)
    {
        return instance.getSharedPreferences("foboBridgePreference", Context.MODE_PRIVATE).getInt(preferenceToken, defaultValue);
    }

    public long getLongPreference(String preferenceToken, long defaultValue)
    {
        return instance.getSharedPreferences("foboBridgePreference", Context.MODE_PRIVATE).getLong(preferenceToken, defaultValue);
    }

    public String getStringPreference(String preferenceToken, String defaultValue)
    {
        return instance.getSharedPreferences("foboBridgePreference", Context.MODE_PRIVATE).getString(preferenceToken, defaultValue);
    }

    public SosHelper getSosHelper()
    {
        return (SosHelper)this.helpers.get("sosHelper");
    }

    public SafeZoneManager getSafeZoneHelper()
    {
        return (SafeZoneManager)this.helpers.get("safeZoneHelper");
    }

    public ConnectionStatusResolver getShareeHelper()
    {
        return (ConnectionStatusResolver)this.helpers.get("shareeHelper");
    }

    public GroupSearchHandler getGroupSearchHelper()
    {
        return (GroupSearchHandler)this.helpers.get("groupSearchHelper");
    }
    /**
     * Builds every helper, then opens the database and starts Bluetooth and location in that
     * order; any exception propagates to onCreate, leaving the helpers already added in the map.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initHelpers() throws CouchbaseLiteException, IOException
    {
        this.helpers = new HashMap();
        // currentActivity is still null here, since onCreate cleared it and no activity has
        // resumed, so every helper is constructed with null and learns of activities only through
        // onActivityChanged.
        this.helpers.put("internetHelper", new RequestSender(this.currentActivity));
        this.helpers.put("authHelper", new LoginManager(this.currentActivity));
        this.helpers.put("databaseHelper", new DatabaseManager(this.currentActivity));
        this.helpers.put("bluetoothHelper", new BluetoothHelper(this.currentActivity));
        this.helpers.put("bitmapHelper", new ThumbnailCache(this.currentActivity));
        this.helpers.put("notificationHelper", new NotificationHelper(this.currentActivity));
        this.helpers.put("sosHelper", new SosHelper(this.currentActivity));
        this.helpers.put("gpsHelper", new LocationTracker(this.currentActivity));
        this.helpers.put("safeZoneHelper", new SafeZoneManager(this.currentActivity));
        this.helpers.put("groupSearchHelper", new GroupSearchHandler(this.currentActivity));
        this.helpers.put("logHelper", new DataLogger(this.currentActivity));
        this.helpers.put("shareeHelper", new ConnectionStatusResolver(this.currentActivity));

        // Must follow the filling of the map, because getAuthHelper and the other getters read
        // from it.
        getAuthHelper().openDatabase();

        getBluetoothHelper().initialize();
        getGpsHelper().startLocating();
    }

    public boolean isLollipopOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public void putIntPreference(String preferenceToken, int value)
    {
        // commit writes synchronously and blocks the calling thread until the file is written; the
        // same holds for the other setters below.
        instance.getSharedPreferences("foboBridgePreference", Context.MODE_PRIVATE).edit().putInt(preferenceToken, value).commit();
    }

    public void removePreference(String preferenceToken)
    {
        instance.getSharedPreferences("foboBridgePreference", Context.MODE_PRIVATE).edit().remove(preferenceToken).commit();
    }

    public void putLongPreference(String preferenceToken, long value)
    {
        instance.getSharedPreferences("foboBridgePreference", Context.MODE_PRIVATE).edit().putLong(preferenceToken, value).commit();
    }

    public void putStringPreference(String preferenceToken, String value)
    {
        instance.getSharedPreferences("foboBridgePreference", Context.MODE_PRIVATE).edit().putString(preferenceToken, value).commit();
    }

    public void addToStringSetPreference(String key, String value)
    {
        SharedPreferences pref = getSharedPreferences("foboBridgePreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor setEditor = pref.edit();
        // Adding to the stored set: {a} plus b stores {a, b}; adding a again leaves {a} unchanged,
        // since the set drops duplicates.
        Set strings = pref.getStringSet(key, null);
        if (strings == null)
        {
            strings = new HashSet();
        }
        else
        {
            // The stored set must not be modified in place, or the change is not persisted.
            strings = new HashSet(strings);
        }
        ArrayList prefList = new ArrayList(strings);
        prefList.add(value);
        strings.addAll(prefList);
        setEditor.putStringSet(key, strings);
        setEditor.commit();
    }

    public ArrayList<String> getStringSetPreference(String key)
    {
        // Returns null when the key was never stored, otherwise a new list in the set's
        // unspecified iteration order.
        Set strings = getSharedPreferences("foboBridgePreference", Context.MODE_PRIVATE).getStringSet(key, null);
        if (strings == null)
        {
            return null;
        }
        return new ArrayList(strings);
    }

    /**
     * Called on every resume and pause; each helper receives the new current activity, or null
     * after a pause.
     */
    private void notifyActivityListeners()
    {
        Iterator iterator = this.helpers.values().iterator();
        while (iterator.hasNext())
        {
            ActivityListener activityListener = (ActivityListener)iterator.next();
            activityListener.onActivityChanged(this.currentActivity);
        }
    }

    public static File getExternalFile(String filename)
    {
        try
        {
            // Any exception, such as instance not yet being assigned, yields null; if
            // getExternalFilesDir returns null, the File constructor treats filename as a path on
            // its own.
            return new File(instance.getExternalFilesDir(null), filename);
        }
        catch (Exception e) { }
        return null;
    }

    /**
     * Implemented by the helpers stored in the map to hear about the current activity, which is
     * null while none is resumed.
     */
    public interface ActivityListener
    {
        void onActivityChanged(Activity activity);
    }
}
