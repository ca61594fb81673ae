/*
 * Shared base for the app's screens. When LoginActivity is created for a user who is already
 * logged in, it updates the tag list document and then routes the user, either to
 * PermissionActivity or to a screen chosen from notification extras. On start and resume it
 * prompts for Bluetooth and location on selected screens. On FoboMainActivity it polls a server
 * every five minutes on a background thread, writing the volatile connectionError flag that the
 * screen's server-down view shows. It also shows a stored group-search message, turns back presses
 * on some screens into navigation, and hides the keyboard when a tap lands outside a focused
 * EditText.
 */
package com.norrarix.fobobridge.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.couchbase.lite.CouchbaseLiteException;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.documents.TagListDocument;
import com.norrarix.fobobridge.dialogs.DialogManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    /**
     * Set in onCreate from getApplication(), so subclasses can read it after calling
     * super.onCreate.
     */
    protected FoboApplication app;

    /**
     * True for two seconds after a first back press on FoboMainActivity or LoginActivity; a second
     * press within that window goes to the home screen.
     */
    private boolean backPressedOnce = false;
    /**
     * Replaced on each FoboMainActivity resume, and the refresh is posted to the new one, so
     * onPause removes callbacks from the handler the refresh is actually on.
     */
    private Handler handler = new Handler();
    /**
     * Null until FoboMainActivity first resumes; afterwards it is the five-minute server and
     * location refresh.
     */
    private Runnable refreshRunnable;
    /**
     * Written by the checker thread and read on the main thread in onResume, hence volatile; true
     * means the last check failed or got a non-200 reply.
     */
    private volatile boolean connectionError = false;
    private NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
    /**
     * The lowercased, trimmed versionName read in onCreate; it stays null if the package lookup
     * throws.
     */
    private String appVersion;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 10 is the one requestBluetoothEnable uses, so this branch handles the
        // result of the system Bluetooth prompt.
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                Log.e("Bluetooth", "User enable");
            } else {
                // If the user declined and Bluetooth is still off, pressing the warning's button
                // asks again, so the prompt can repeat until Bluetooth is on.
                if (!isBluetoothEnabled()) {
                    DialogManager.showWarningDialog(this, getString(R.string.dialog_title_warning),
                            getText(R.string.text_bluetooth_required).toString(),
                            (dialog, which) -> requestBluetoothEnable(this));
                }
            }
        } else if (requestCode == 100 && resultCode == RESULT_OK) {
            Log.d("TAG", "Picture gao dim");
        } else {
            // Other request codes, and code 100 with a non-OK result, fall through to the default
            // handling.
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (FoboApplication) getApplication();
        Log.e("FoboActivity", "onCreate");
        // Runs only for LoginActivity with an existing session; other screens, and a logged-out
        // LoginActivity, are created normally.
        if (app.getAuthHelper().isLoggedIn() && this instanceof LoginActivity) {

            TagListDocument tagListDocument = FoboApplication.instance.getAuthHelper().getDatabase();

            // With no tag list document, nothing is updated and the login screen stays without any
            // routing.
            if (tagListDocument != null) {

                //To check whether sound name exists or not
                if (tagListDocument.getNotificationSound() == null) {
                    // Filled in only when the document has no sound yet; whitespace is removed,
                    // the name is lowercased and prefixed, so the default "Future" becomes
                    // "fobo_future".
                    String ringtone = FoboApplication.instance.getStringPreference("ringtone", "Future");
                    String notificationSound = "fobo_" + ringtone.replaceAll("\\s+", "").toLowerCase();
                    tagListDocument.setProperty("notificationSound", notificationSound);
                    Log.e("notificationSound", notificationSound);
                }

                //To check app version and update tag document
                try {
                    appVersion = FoboApplication.instance.getPackageManager().getPackageInfo(FoboApplication.instance.getPackageName(), 0).versionName.toLowerCase().trim();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // The version is rewritten only when the document already holds one that differs;
                // a document with no stored version is left without one.
                if (tagListDocument.getAppVersion() != null && !tagListDocument.getAppVersion().equals(appVersion)) {
                    tagListDocument.setProperty("appVersion", appVersion);
                    Log.e("updated AppVersion", appVersion);
                }

                //To check OS type and update tag document
                if (!(tagListDocument.getProperty("osType") == null) && tagListDocument.getProperty("osType").equals("a"))
                    ;
                else {
                    tagListDocument.setProperty("osType", "a");
                    Log.e("updated OS Type", "a");
                }

                //Save document
                try {
                    // One save covers all three property changes above; a failed save is only
                    // logged, and routing continues.
                    tagListDocument.save();
                } catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                //For Notification's click
                Bundle bundle = getIntent().getExtras();
                // With no extras, or with extras lacking messageType, the user goes to
                // PermissionActivity and LoginActivity finishes, so back does not return to it.
                if (bundle == null) {
                    openActivity(PermissionActivity.class);
                    finish();
                    return;
                }
                if (bundle.get("messageType") == null) {
                    openActivity(PermissionActivity.class);
                    finish();
                    return;
                }
                Log.e("FoboActivity", "onCreate MessageType->+ " + bundle.get("messageType"));
                // A "helper" message needs body, title and page extras; page is parsed from its
                // string form into the int HelperActivity receives.
                if (bundle.get("messageType").equals("helper")) {
                    Bundle mBundle = new Bundle(1);
                    mBundle.putString("content", bundle.get("body").toString());
                    mBundle.putString("title", bundle.get("title").toString());
                    mBundle.putInt("page", Integer.parseInt(bundle.get("page").toString()));
                    Intent intent = new Intent(FoboApplication.instance, HelperActivity.class);
                    intent.putExtras(mBundle);
                    startActivity(intent);
                    finish();
                } else if (bundle.get("messageType").equals("sos")) {
                    // An "sos" message needs helpee and name extras; content joins the name, the
                    // request text, the helpee in parentheses on its own line, then the SOS text
                    // and the message.
                    Bundle mBundle = new Bundle(1);
                    mBundle.putString("email", bundle.get("helpee").toString());
                    mBundle.putString("name", bundle.get("name").toString());
                    mBundle.putString("content", bundle.get("name") + " " + getString(R.string.text_request_help) + "\n( " + bundle.get("helpee") + " )\n" + getString(R.string.sos_text_message) + " " + bundle.get("message"));
                    Intent intent = new Intent(FoboApplication.instance, HelpeeSosListActivity.class);
                    intent.putExtras(mBundle);
                    startActivity(intent);
                    finish();
                } else {
                    openActivity(PermissionActivity.class);
                    finish();
                    return;
                }
            }
        }
    }

    /**
     * Starts cls on top of this activity without finishing it.
     */
    public void openActivity(Class<?> cls) {
        startActivity(new Intent(BaseActivity.this, cls));
    }

    public void openActivityWithExtras(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(BaseActivity.this, cls);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Reads the default adapter's state; the result is true only when Bluetooth is switched on.
     */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled())
            return false;
        return true;
    }

    public boolean isLocationEnabled() {
        // Below API 23 (M), location is treated as enabled without asking LocationManager; from
        // API 23 on, either the GPS provider or the network provider being on is enough.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        return true;
    }

    public void requestBluetoothEnable(Activity activity) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The result comes back through onActivityResult of the activity passed in, with request
        // code 10.
        activity.startActivityForResult(enableBtIntent, 10);
    }

    public void openLocationSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Opens the system location settings screen from this activity.
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("FoboActivity", "onStart");
        // Only these five screens require Bluetooth and location; both checks run on every start,
        // so coming back from settings with either still off prompts again.
        if (this instanceof FoboMainActivity || this instanceof GeneralSettingActivity || this instanceof SettingActivity || this instanceof MapActivity || this instanceof HelperActivity) {
            if (!isBluetoothEnabled()) requestBluetoothEnable(this);
            if (!isLocationEnabled()) openLocationSettings(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the pending refresh so no server checks run while the screen is paused; onResume
        // posts a fresh one.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("FoboActivity", "OnResume + " + getClass().getSimpleName());
        if (app.getAuthHelper().isLoggedIn()) {
            Bundle bundle = getIntent().getExtras();
            // If a logged-in user resumes a screen opened from a notification, LoginActivity is
            // started again with the notification's extras so its onCreate routes it.
            if (bundle != null && bundle.get("messageType") != null) {
                startActivity(new Intent(FoboApplication.instance, LoginActivity.class).putExtras(bundle));
            }
        }
        // Shows the result of the last check straight away, then checks again and schedules the
        // repeat.
        if (this instanceof FoboMainActivity) {
            ((FoboMainActivity) this).setServerDownVisible(connectionError);
            checkServerConnection();
            handler = new Handler();
            // Reposts itself every 300000 ms (five minutes) and runs a server check and a location
            // update each time, until onPause removes it.
            refreshRunnable = new Runnable() {
                public void run() {
                    refreshRunnable = this;
                    checkServerConnection();
                    updateSyncService();
                    handler.postDelayed(refreshRunnable, 300000);
                }
            };
            handler.postDelayed(refreshRunnable, 300000);
            // The group-search state is stored per user under the email plus "_groupsearch";
            // "found" or "cancelled" means a result is waiting to be shown.
            String groupsearch = FoboApplication.instance.getStringPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_groupsearch", "");
            if (groupsearch.equals("found") || groupsearch.equals("cancelled")) {
                DialogManager.showWarningDialog(this, getString(R.string.dialog_title_info),
                        FoboApplication.instance.getStringPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_groupsearch_notification", ""),
                        (dialog, which) -> {
                            // Confirming clears the stored state to an empty string, so the dialog
                            // does not come back on the next resume, and reopens FoboMainActivity.
                            FoboApplication.instance.getNotificationHelper().cancelMapNotification();
                            FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_groupsearch", "");
                            openActivity(FoboMainActivity.class);
                        });
            }
        } else if (this instanceof LoginActivity || this instanceof PermissionActivity) {
            // Login and permission screens skip location updates and the group-search message.
            return;
        } else {
            // Other screens update locating and show the same group-search message as the main
            // screen, but without server polling.
            updateSyncService();
            String groupsearch = FoboApplication.instance.getStringPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_groupsearch", "");
            if (groupsearch.equals("found") || groupsearch.equals("cancelled")) {
                DialogManager.showWarningDialog(this, getString(R.string.dialog_title_info),
                        FoboApplication.instance.getStringPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_groupsearch_notification", ""),
                        (dialog, which) -> {
                            FoboApplication.instance.getNotificationHelper().cancelMapNotification();
                            FoboApplication.instance.putStringPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_groupsearch", "");
                            openActivity(FoboMainActivity.class);
                        });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first press shows a hint and arms backPressedOnce for 2000 ms; a second press within
        // that time sends the task to the home screen instead of finishing the activity.
        if (this instanceof FoboMainActivity || this instanceof LoginActivity) {
            if (backPressedOnce) {
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(home);
                return;
            }
            backPressedOnce = true;
            Toast.makeText(this, getString(R.string.label_text_backpress), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        } else if (this instanceof ZXingScannerActivity) {
            // Leaving the scanner reopens FoboMainActivity with an empty "airpair" extra instead
            // of going back.
            Bundle bundle = new Bundle(1);
            bundle.putString("airpair", "");
            openActivityWithExtras(FoboMainActivity.class, bundle);
        } else if (this instanceof GeneralSettingActivity) {
            // The general settings screen returns by opening FoboMainActivity rather than popping
            // the back stack.
            openActivity(FoboMainActivity.class);
        } else {
            super.onBackPressed();
        }
    }

    // Always reports the network as available.
    public static boolean isNetworkAvailable(final Context context) {
        return true;
    }

    /**
     * Must be called on a FoboMainActivity, since both branches cast this to that class to update
     * the server-down view.
     */
    public void checkServerConnection() {
        if (isNetworkAvailable(this)) {
            new Thread(new Runnable() {   // create a background Thread
                @Override
                public void run() {
                    // Skips the check when the application reports no current activity.
                    if (FoboApplication.instance.getCurrentActivity() != null) {
                        try {
                            final URL url = new URL("https://api.tracker-service.example:4982");
                            final HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                            // Waits at most 10 seconds to connect; a timeout surfaces as an
                            // IOException and counts as a connection error.
                            urlc.setConnectTimeout(10 * 1000);          // 10 s.
                            urlc.connect();

                            // Only HTTP 200 counts as reachable; any other status, or any
                            // exception, sets the error flag.
                            if (urlc.getResponseCode() == 200) {        // 200 means response is OK
                                Log.wtf("Connection", "Success !");
                                connectionError = false;
                            } else {
                                connectionError = true;
                            }
                        } catch (MalformedURLException e1) {
                            connectionError = true;
                        } catch (IOException e) {
                            connectionError = true;
                        }
                        ((FoboMainActivity) BaseActivity.this).setServerDownVisible(connectionError);
                    }
                }
            }).start();

        } else {
            connectionError = true;
            ((FoboMainActivity) this).setServerDownVisible(connectionError);
        }
    }

    /**
     * Called on each resume of a screen other than login or permission, and every five minutes on
     * the main screen; it starts locating when isNetworkAvailable reports a network and stops
     * updates otherwise.
     */
    public void updateSyncService() {
        if (BaseActivity.isNetworkAvailable(this)) {
            FoboApplication.instance.getGpsHelper().startLocating();
        } else {
            FoboApplication.instance.getGpsHelper().stopLocationUpdates();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // On each new touch, if focus is in an EditText and the touch point lies outside that
        // field's on-screen bounds, focus is cleared and the keyboard hidden; raw coordinates are
        // used because getGlobalVisibleRect gives screen coordinates.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is passed on whether or not the keyboard was hidden, so the tap still reaches
        // the view under it.
        return super.dispatchTouchEvent(ev);
    }
}
