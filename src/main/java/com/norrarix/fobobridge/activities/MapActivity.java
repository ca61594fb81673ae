/*
 * Shows where a Bluetooth tag was last seen and helps the user walk to it, combining a map of
 * stored sightings, a camera view with an AR pointer, a beep button and a multi-user group search.
 * onCreate reads the launching intent into one of three modes (invited helper, resumed helper, or
 * the user's own or shared tag) and loads the last-known disconnect point from Couchbase Lite
 * documents. onMapReady merges that point with the sighting query into parallel lists and draws
 * markers, while onResume works out the group-search role, starts a scan that connects to the tag
 * by address and rebuilds AR if it was on. onPause tears down the scan, the GATT link, the timers,
 * the sensors and the camera again. Sensor events run through computeBearing, computeViewRange and
 * isTargetInView to place the AR target and its side arrows.
 */
package com.norrarix.fobobridge.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryRow;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.ble.AirpairGattCallback;
import com.norrarix.fobobridge.dialog.ChoiceDialog;
import com.norrarix.fobobridge.dialog.GroupSearchDialog;
import com.norrarix.fobobridge.dialogs.DialogManager;
import com.norrarix.fobobridge.dialogs.LocationTracker;
import com.norrarix.fobobridge.documents.GroupSearchHelper;
import com.norrarix.fobobridge.documents.GroupSearchMaster;
import com.norrarix.fobobridge.documents.ShareeTag;
import com.norrarix.fobobridge.documents.TagListDocument;
import com.norrarix.fobobridge.documents.TagModel;
import com.norrarix.fobobridge.documents.WatchedDocument;
import com.norrarix.fobobridge.views.ARTargetView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own sensor listener, its own click handler for every icon and button, and its own
 * map-ready callback, so all three roles share the fields below. The status flags isGroupSearch,
 * isSearching, isRequester, isSharee and isTagConnected together decide which tag object, which
 * Bluetooth path and which dialog each user action goes through, so a change to one flag's meaning
 * affects most handlers.
 */
public class MapActivity extends BaseActivity implements
        SensorEventListener, View.OnClickListener, OnMapReadyCallback {

    /**
     * Log tag for the lifecycle messages written in onPause and onDestroy.
     */
    private String logTag = "MapActivity";
    /*** General Stuff ***/
    private com.google.android.gms.maps.GoogleMap googleMap;
    /**
     * The tag model acted on for an owner, or the tag behind shareTag once this screen has
     * switched to a sharee; the navigate, group-search and beep handlers read its name, shareList
     * and feature. It stays null in the two helper modes until onResume or a scan result assigns
     * it.
     */
    private TagModel tagSession;
    /**
     * Set only when the tag is shared with this user; every beep and feature call goes to this
     * object instead of tagSession whenever isSharee is true.
     */
    private ShareeTag shareTag;
    private TagListDocument currentUser;
    /**
     * Set when the last-known point was slotted in before a later sighting, so onMapReady does not
     * append it a second time at the end of the lists.
     */
    private boolean lastKnownInserted = false;
    /**
     * airpairId identifies the tag inside document ids such as GS::, GSM:: and SHARE:: ids.
     * deviceAddress is compared with scanned addresses after their colons are stripped, so it has
     * to be colon-free for any scan result to match.
     */
    private String airpairId, deviceAddress;
    /**
     * True for every device type other than max. It decides whether sighting rows are matched by
     * address or by airpair, which type string the group-search dialog receives, and whether the
     * beep button does anything during a group search.
     */
    private boolean isBridge = false;

    /*** Map/AR/Constant Stuff ***/
    private boolean isSharee, isHelperAccepted;
    /**
     * True while the camera layout replaces the map. onPause leaves it set, so onResume can
     * rebuild the camera and sensors the user had open.
     */
    private boolean arActive;
    private ImageView arIcon, groupSearchIcon;
    private RelativeLayout arLayout, mapLayout;
    /**
     * accuracies, latitudes, longitudes, timestamps and liveFlags are parallel lists where one
     * index is one sighting. onMapReady fills them on a worker thread, inserts the last-known
     * point, reverses all five to newest-first, then reads them on the UI thread; adding to one
     * without the others would misalign every later index.
     */
    List<Float> accuracies = new ArrayList<>();
    List<Double> latitudes = new ArrayList<>();
    List<Double> longitudes = new ArrayList<>();
    List<Long> timestamps = new ArrayList<>();
    /**
     * Rounded positions that already have a marker, used only to skip later sightings that round
     * to the same point.
     */
    List<LatLng> markerPositions = new ArrayList<>();
    List<Boolean> liveFlags = new ArrayList<>();
    List<Boolean> markerLiveFlags = new ArrayList<>();
    List<LatLng> markerLatLngs = new ArrayList<>();
    List<Long> markerTimestamps = new ArrayList<>();
    /**
     * Latest raw readings, used only when the device has no rotation-vector sensor; both must be
     * non-null before a rotation matrix can be built from them.
     */
    float[] accelerometerValues;
    float[] magneticValues;
    /**
     * Formats marker times in the info window after they are scaled from seconds to milliseconds;
     * it uses the device's default locale and time zone.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /*** Camera Stuff ***/
    private FrameLayout cameraContainer;
    /**
     * Opened when AR turns on and released when AR turns off or the activity pauses; cameraPreview
     * is the surface added to cameraContainer for exactly that span.
     */
    private Camera camera;
    private CameraPreview cameraPreview;
    /**
     * Started together with the camera preview and cancelled in the same places the camera is
     * released.
     */
    private Timer arRefreshTimer;

    /*** Sensor Stuff ***/
    private SensorManager sensorManager;
    /**
     * Compass heading in degrees within [0, 360). It is set to 0.0 before the sensor listeners
     * register, because the fallback path of onSensorChanged synchronizes on it and locking on
     * null would throw.
     */
    private Double azimuthDegrees;
    /**
     * Heading from the event before the current one, handed to updateArTarget together with the
     * new heading.
     */
    private Double previousAzimuth;
    /**
     * Stays null on devices without a rotation-vector sensor; onSensorChanged branches on this
     * null check to choose between the rotation vector and the accelerometer plus magnetometer
     * pair.
     */
    private Sensor rotationSensor;
    private Sensor accelerometerSensor;
    private Sensor magneticSensor;

    /*** View Stuff ***/
    private static double fieldOfViewDegrees = 40;
    /**
     * Side arrows faded in by updateArrowHighlight to point the user toward a target outside the
     * view cone.
     */
    private View leftArrow;
    private View rightArrow;
    private ARTargetView arTargetView;

    /*** LastKnown Stuff ***/
    private double lastLat;
    private double lastLng;
    /**
     * Last disconnect time in seconds, the same unit as the sighting timestamps it is compared
     * with when onMapReady slots the point into order.
     */
    private long lastDisconnected;
    /**
     * -1 means the last-known point has no fix, and onMapReady then does not add it to the
     * sighting lists.
     */
    private float lastAccuracy;

    /*** Marker Stuff ***/
    private com.google.android.gms.maps.model.Marker selectedMarker;

    /*** GroupSearch Stuff ***/
    private boolean isSearching;
    private boolean isRequester;
    private ImageView cancelIcon;
    /**
     * groupSession is this user's GS:: helper document and masterSession the requester's GSM::
     * document; both carry UI listeners that onPause removes.
     */
    private GroupSearchHelper groupSession;
    private GroupSearchMaster masterSession;
    private boolean isGroupSearch = false;
    /**
     * Feature value written back to the tag when beeping stops or the screen is left: 3 after a
     * PromptMe pre-click and 0 after RemindMe, with the Java default of 0 when no pre-click is
     * given.
     */
    private int beepMode;

    /*** LocationPermissions ***/
    String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /*** GPS Stuff ***/
    LocationManager locationManager;
    /**
     * Latest GPS fix from the location callback; until the first update arrives these stay 0.0, so
     * computeBearing measures from 0,0 until then.
     */
    private double currentLat = 0.0;
    private double currentLng = 0.0;
    private ImageView navigateIcon;
    private int shareeCount = 0;

    /*** Bluetooth Stuff ***/
    private AirpairGattCallback gattConnection;
    /**
     * isTagConnected reflects whichever link is active, be it the tag model, the sharee tag or the
     * direct GATT link; isConnecting blocks a second connectGatt while one is still pending.
     */
    private boolean isTagConnected = false;
    private boolean isConnecting = false;
    private ImageView signalIcon;
    /**
     * Held so onPause can disconnect the direct link.
     */
    private BluetoothGatt bluetoothGatt;
    private Button beepButton;
    /**
     * Reads RSSI once a second while the direct link is ready.
     */
    private Timer pollTimer;
    private double bearingDegrees = 0.0;
    private CardView signalCard;
    /**
     * Action picker opened from the search icon; connection callbacks switch it between found and
     * stop-searching modes while it exists.
     */
    public ChoiceDialog actionChooser;

    /*** Number Parsing Stuff ***/
    NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
    /**
     * The same object as numberFormat viewed as a DecimalFormat. Changing its pattern or rounding
     * here, in updateDistanceLabel or in MarkerInfoWindow changes it for every later user,
     * including marker rounding in onMapReady.
     */
    DecimalFormat decimalFormat = (DecimalFormat) numberFormat;
    /**
     * Parallel candidate lists for the group-search dialog, one index per sharee or helper;
     * rebuilt from scratch on each tap of the group-search icon.
     */
    private ArrayList<String> shareeNames;
    private ArrayList<String> shareeEmails;
    private ArrayList<String> shareeStatuses;
    private ArrayList<String> shareeTypes;

    /**
     * Set by each RSSI reading on the direct link and cleared on disconnect or once a button event
     * is handled, so onButtonType acts at most once per reading.
     */
    private boolean rssiReceived = false;

    /**
     * Sets up the views in their disconnected state, then reads the intent extras into one of
     * three modes and loads the last-known position fields. A gsNotification extra means an
     * invitation to help in a group search, an isGroupSearch extra means a helper returning to an
     * accepted search, and anything else means the user's own or shared tag. In the two helper
     * modes neither branch of the tag-session block at the end applies, so tagSession stays null
     * here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle(R.string.label_title_websearch);

        // The map arrives later through onMapReady, so nothing in onCreate may touch googleMap.
        SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFrag.getMapAsync(this);

        arLayout = (RelativeLayout) findViewById(R.id.layoutAr);
        mapLayout = (RelativeLayout) findViewById(R.id.layoutMap);
        groupSearchIcon = (ImageView) findViewById(R.id.ivGroupSearch);
        arIcon = (ImageView) findViewById(R.id.ivAR);
        cancelIcon = (ImageView) findViewById(R.id.ivSearch);
        navigateIcon = (ImageView) findViewById(R.id.ivNavigate);
        signalCard = (CardView) findViewById(R.id.cvSignalBeep);
        beepButton = (Button) findViewById(R.id.btnBeep);
        signalIcon = (ImageView) findViewById(R.id.ivSignal);
        // Starts in the searching state: grey, disabled button and empty signal bars until a
        // connection callback enables it.
        beepButton.setText(getString(R.string.map_Searching));
        groupSearchIcon.setOnClickListener(this);
        arIcon.setOnClickListener(this);
        cancelIcon.setVisibility(View.GONE);
        cancelIcon.setOnClickListener(this);
        navigateIcon.setOnClickListener(this);
        beepButton.setOnClickListener(this);
        ((GradientDrawable) beepButton.getBackground()).setColor(Color.GRAY);
        signalIcon.setImageResource(R.drawable.fbar_0);
        beepButton.setTextColor(getResources().getColor(R.color.colorwhite));
        beepButton.setEnabled(false);
        // onMapReady only appends to these lists, so they are emptied before it can run.
        accuracies.clear();
        latitudes.clear();
        longitudes.clear();
        timestamps.clear();
        lastKnownInserted = false;
        arActive = false;
        arLayout.setVisibility(View.GONE);
        mapLayout.setVisibility(View.VISIBLE);
        // Three decimals with half-up rounding, used by onMapReady to round marker positions:
        // 52.12345 becomes 52.123 and 52.1235 becomes 52.124.
        decimalFormat.applyPattern("#.###");
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

        //Check the incoming tag details.
        if (getIntent() != null) {
            Bundle b = getIntent().getExtras();
            // The notification extra holds the tag's airpair id. This user is a helper candidate
            // and has to accept or reject before any search starts on this device.
            if (b.getString("gsNotification") != null) {
                airpairId = b.getString("gsNotification");
                beepMode = 0;
                isGroupSearch = true;
                deviceAddress = b.getString("bda");
                groupSearchIcon.setVisibility(View.GONE);
                // The helper document id is GS::<airpair>::<email>, one per tag and user; onResume
                // rebuilds the same id to find the session again.
                String groupSearchId = "GS::" + airpairId + "::" + FoboApplication.instance.getAuthHelper().getEmail();
                groupSession = GroupSearchHelper.getOrCreateHelper(groupSearchId);
                // A session without deviceType is treated as an ended search: the user is told it
                // was cancelled, and on OK the listener is cleared, the leaf revisions deleted and
                // the main screen opened.
                if (groupSession.getProperty("deviceType") == null) {
                    String groupSearchCancelled = String.format(getString(R.string.message_cancel),
                            groupSession.getProperty("tagName"));
                    String cancelledtitle = getString(R.string.dialog_title_warning);
                    DialogManager.showWarningDialog(this, cancelledtitle,
                            groupSearchCancelled, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    groupSession.clearUi();
                                    groupSession.deleteLeafRevisions();
                                    openActivity(FoboMainActivity.class);
                                }
                            });
                } else {
                    // Accept/reject prompt addressed to the user by name, showing the tag name and
                    // the requester's name. Both buttons re-read the master document first,
                    // because the requester may have ended the search while the prompt was open.
                    DialogManager.showConfirmDialog(this, getString(R.string.dialog_button_accept),
                            getString(R.string.text_rejected),
                            getString(R.string.label_text_dear) + " " + FoboApplication.instance.getAuthHelper().getDatabase().getProperty("name") + ", \n"
                                    + String.format(getString(R.string.notification_groupsearch_request_message), groupSession.getProperty("tagName")) + "\n" +
                                    getString(R.string.text_from) + groupSession.getProperty("helpeeName"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        GroupSearchMaster master = groupSession.getMaster();
                                        if (master != null) {
                                            // A master status of found or cancelled means the
                                            // search is already over, so accepting only shows the
                                            // cancelled notice and cleans up the helper session.
                                            if (master.getProperty("status") != null && (master.getProperty("status").equals("found") || master.getProperty("status").equals("cancelled"))) {
                                                String groupSearchCancelled = String.format(getString(R.string.message_cancel),
                                                        groupSession.getProperty("tagName"));
                                                String cancelledtitle = getString(R.string.dialog_title_warning);
                                                DialogManager.showWarningDialog(MapActivity.this, cancelledtitle,
                                                        groupSearchCancelled, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                groupSession.clearUi();
                                                                groupSession.deleteLeafRevisions();
                                                                openActivity(FoboMainActivity.class);
                                                            }
                                                        });
                                            } else {
                                                // Accepting records accepted on this helper document
                                                // and saves it, switches the layout to searching
                                                // (group icon hidden, AR icon moved to the bottom,
                                                // cancel icon shown) and starts the scan for the
                                                // tag.
                                                isGroupSearch = true;
                                                groupSession.setProperty("status", "accepted");
                                                groupSession.save();
                                                isRequester = false;
                                                isSearching = true;
                                                groupSearchIcon.setVisibility(View.GONE);
                                                ((RelativeLayout.LayoutParams) arIcon.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                                cancelIcon.setVisibility(View.VISIBLE);
                                                registerBluetoothScanCallback();

                                                // The listener reacts only to found or cancelled
                                                // from the requester side; either one shows a notice
                                                // and returns to the main screen, and other statuses
                                                // change nothing.
                                                groupSession.registerUi(new GroupSearchHelper.HelperUiListener() {
                                                    @Override
                                                    public void onUiStatusChanged(String status, String helperName, String helperId, String airpair, String tagName) {
                                                        if (status.equals("found")) {
                                                            String groupSearchFound = String.format(getString(R.string.message_found),
                                                                    tagName);
                                                            String foundtitle = getString(R.string.dialog_title_info);
                                                            DialogManager.showWarningDialog(MapActivity.this, foundtitle,
                                                                    groupSearchFound, new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                                            groupSession.clearUi();
                                                                            openActivity(FoboMainActivity.class);
                                                                        }
                                                                    });
                                                        } else if (status.equals("cancelled")) {
                                                            String groupSearchCancelled = String.format(getString(R.string.message_cancel),
                                                                    tagName);
                                                            String cancelledtitle = getString(R.string.dialog_title_info);
                                                            DialogManager.showWarningDialog(MapActivity.this, cancelledtitle,
                                                                    groupSearchCancelled, new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                                            groupSession.clearUi();
                                                                            openActivity(FoboMainActivity.class);
                                                                        }
                                                                    });
                                                        }
                                                    }
                                                }, false);
                                            }
                                        } else {
                                            // A missing master document is handled the same way as
                                            // a cancelled search.
                                            String groupSearchCancelled = String.format(getString(R.string.message_cancel),
                                                    groupSession.getProperty("tagName"));
                                            String cancelledtitle = getString(R.string.dialog_title_warning);
                                            DialogManager.showWarningDialog(MapActivity.this, cancelledtitle,
                                                    groupSearchCancelled, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            groupSession.clearUi();
                                                            groupSession.deleteLeafRevisions();
                                                            openActivity(FoboMainActivity.class);
                                                        }
                                                    });
                                        }
                                    } catch (CouchbaseLiteException e) {
                                        // Document-store and I/O failures are only logged, and the
                                        // prompt closes without further action.
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        GroupSearchMaster master = groupSession.getMaster();
                                        if (master != null) {
                                            if (master.getProperty("status") != null && (master.getProperty("status").equals("found") || master.getProperty("status").equals("cancelled"))) {
                                                String groupSearchCancelled = String.format(getString(R.string.message_cancel),
                                                        groupSession.getProperty("tagName"));
                                                String cancelledtitle = getString(R.string.dialog_title_warning);
                                                DialogManager.showWarningDialog(MapActivity.this, cancelledtitle,
                                                        groupSearchCancelled, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                groupSession.clearUi();
                                                                groupSession.deleteLeafRevisions();
                                                                openActivity(FoboMainActivity.class);
                                                            }
                                                        });
                                            } else {
                                                // Rejecting records rejected and leaves the map
                                                // without scanning.
                                                groupSession.setProperty("status", "rejected");
                                                groupSession.save();
                                                openActivity(FoboMainActivity.class);
                                            }
                                        } else {
                                            String groupSearchCancelled = String.format(getString(R.string.message_cancel),
                                                    groupSession.getProperty("tagName"));
                                            String cancelledtitle = getString(R.string.dialog_title_warning);
                                            DialogManager.showWarningDialog(MapActivity.this, cancelledtitle,
                                                    groupSearchCancelled, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            groupSession.clearUi();
                                                            groupSession.deleteLeafRevisions();
                                                            openActivity(FoboMainActivity.class);
                                                        }
                                                    });
                                        }
                                    } catch (CouchbaseLiteException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    try {
                        // These run right after the prompt is shown, before the user answers, so
                        // the helper already sees the requester's last-known point. Each value
                        // goes through numberFormat.parse and BigDecimal, so a stored "1,234.5"
                        // reads as 1234.5, and a missing position or accuracy falls back to this
                        // phone's current GPS fix.
                        isBridge = groupSession.getProperty("deviceType").toString().equals("max") ? false : true;
                        lastLat = groupSession.getProperty("lastLat") != null ? new BigDecimal(numberFormat.parse(groupSession.getProperty("lastLat").toString()).toString()).doubleValue() : FoboApplication.instance.getGpsHelper().getLatitude();
                        lastLng = groupSession.getProperty("lastLng") != null ? new BigDecimal(numberFormat.parse(groupSession.getProperty("lastLng").toString()).toString()).doubleValue() : FoboApplication.instance.getGpsHelper().getLongitude();
                        lastDisconnected = new BigDecimal(numberFormat.parse(groupSession.getProperty("lastDisconnected").toString()).toString()).longValue();
                        lastAccuracy = groupSession.getProperty("lastAccuracy") != null ? new BigDecimal(numberFormat.parse(groupSession.getProperty("lastAccuracy").toString()).toString()).floatValue() : FoboApplication.instance.getGpsHelper().getAccuracy();
                    } catch (java.text.ParseException e) {
                        // A parse failure skips the remaining assignments, which keep their
                        // defaults.
                        e.printStackTrace();
                    }
                }
            } else {
                if (b.get("isGroupSearch") != null) {
                    // A helper returning to an accepted search goes straight to the searching
                    // layout; no scan starts here, because onResume finds the accepted helper
                    // document and starts it.
                    isGroupSearch = true;
                    isSearching = true;
                    groupSearchIcon.setVisibility(View.GONE);
                    isRequester = false;
                    airpairId = b.getString("airpair");
                    beepMode = 0;
                    deviceAddress = b.getString("bda");
                    String groupSearchId = "GS::" + airpairId + "::" + FoboApplication.instance.getAuthHelper().getEmail();
                    groupSession = GroupSearchHelper.getOrCreateHelper(groupSearchId);
                    if (groupSession.getProperty("deviceType") == null) {
                        String groupSearchCancelled = String.format(getString(R.string.message_cancel),
                                groupSession.getProperty("tagName"));
                        String cancelledtitle = getString(R.string.dialog_title_warning);
                        DialogManager.showWarningDialog(this, cancelledtitle,
                                groupSearchCancelled, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        groupSession.clearUi();
                                        groupSession.deleteLeafRevisions();
                                        openActivity(FoboMainActivity.class);
                                    }
                                });
                    } else {
                        try {
                            isBridge = groupSession.getProperty("deviceType").toString().equals("max") ? false : true;
                            lastLat = groupSession.getProperty("lastLat") != null ? new BigDecimal(numberFormat.parse(groupSession.getProperty("lastLat").toString()).toString()).doubleValue() : FoboApplication.instance.getGpsHelper().getLatitude();
                            lastLng = groupSession.getProperty("lastLng") != null ? new BigDecimal(numberFormat.parse(groupSession.getProperty("lastLng").toString()).toString()).doubleValue() : FoboApplication.instance.getGpsHelper().getLongitude();
                            lastDisconnected = new BigDecimal(numberFormat.parse(groupSession.getProperty("lastDisconnected").toString()).toString()).longValue();
                            lastAccuracy = groupSession.getProperty("lastAccuracy") != null ? new BigDecimal(numberFormat.parse(groupSession.getProperty("lastAccuracy").toString()).toString()).floatValue() : FoboApplication.instance.getGpsHelper().getAccuracy();
                            // Same two outcomes as in the invitation path: found or cancelled from
                            // the requester closes this screen.
                            groupSession.registerUi(new GroupSearchHelper.HelperUiListener() {
                                @Override
                                public void onUiStatusChanged(String status, String helperName, String helperId, String airpair, String tagName) {
                                    Log.e("GroupSearch", "MapActivity->StatusChanged");
                                    if (status.equals("found")) {
                                        String groupSearchFound = String.format(getString(R.string.message_found),
                                                tagName);
                                        String foundtitle = getString(R.string.dialog_title_info);
                                        DialogManager.showWarningDialog(MapActivity.this, foundtitle,
                                                groupSearchFound, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        groupSession.clearUi();
                                                        openActivity(FoboMainActivity.class);
                                                    }
                                                });
                                    } else if (status.equals("cancelled")) {
                                        String groupSearchCancelled = String.format(getString(R.string.message_cancel),
                                                tagName);
                                        String cancelledtitle = getString(R.string.dialog_title_info);
                                        DialogManager.showWarningDialog(MapActivity.this, cancelledtitle,
                                                groupSearchCancelled, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        groupSession.clearUi();
                                                        openActivity(FoboMainActivity.class);
                                                    }
                                                });
                                    }
                                }
                            }, false);
                            // preClick chooses the feature restored after beeping: PromptMe gives
                            // 3, RemindMe gives 0, and any other value leaves beepMode as it was.
                            if (b.getString("preClick") != null) {
                                switch (b.getString("preClick")) {
                                    case "PromptMe":
                                        beepMode = 3;
                                        break;
                                    case "RemindMe":
                                        beepMode = 0;
                                        break;
                                }
                            }
                        } catch (java.text.ParseException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Plain tag view. The type extra has to be present because its toString is
                    // called, and isShareeTag selects the shared-tag branch below.
                    isGroupSearch = false;
                    airpairId = b.getString("airpair");
                    Log.e("AIRPAIR", airpairId);
                    isSharee = b.getBoolean("isShareeTag");
                    deviceAddress = b.getString("bda");
                    isBridge = b.getString("type").toString().equals("max") ? false : true;
                    if (b.getString("preClick") != null) {
                        switch (b.getString("preClick")) {
                            case "PromptMe":
                                beepMode = 3;
                                break;
                            case "RemindMe":
                                beepMode = 0;
                                break;
                        }
                    }
                }
            }
        }

        /*** Tag Session Handling ***/
        currentUser = FoboApplication.instance.getAuthHelper().getDatabase();
        if (currentUser != null) {
            if (isSharee) {
                String currentUserId = FoboApplication.instance.getAuthHelper().getEmail();
                // The share document id is SHARE::<airpair>::<this user's email>.
                shareTag = ShareeTag.obtainTag("SHARE::" + airpairId + "::" + currentUserId);
                tagSession = shareTag.getTag();
                if (shareTag.isConnected()) {
                    updateBeepState(true);
                } else {
                    updateBeepState(false);
                }
                // Only connect, disconnect, RSSI and firmware events affect this screen; the
                // firmware event is where the saved beepMode is written back to the tag and the
                // button relabelled to beep.
                shareTag.registerConnectionCallback(new ShareeTag.ShareeConnectionCallback() {

                    @Override
                    public void onConnected() {
                        isTagConnected = true;
                        updateBeepState(true);
                    }

                    @Override
                    public void onDisconnected() {
                        isTagConnected = false;
                        updateBeepState(false);
                    }

                    @Override
                    public void onRssi(int rssi) {
                        updateSignalStrength(rssi);
                    }

                    @Override
                    public void onBattery(int i) {
                        Log.e("Battery", "" + i);
                    }

                    @Override
                    public void onFirmware(String firmwareVersion) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isSharee) {
                                    shareTag.setFeature(beepMode);
                                } else {
                                    tagSession.setFeature(beepMode);
                                }
                                beepButton.setText(getString(R.string.map_beep));
                            }
                        });
                    }

                    @Override
                    public void onDontMoveStart(long l) {

                    }

                    @Override
                    public void onDontMoveDisconnect() {

                    }

                    @Override
                    public void onFeatureChanged(int i) {

                    }

                    @Override
                    public void onReady(Boolean aBoolean) {

                    }

                    @Override
                    public void onTimeout() {

                    }

                    @Override
                    public void onLastSeen(int i) {

                    }

                    @Override
                    public void onOwnerCall(Boolean aBoolean) {

                    }

                    @Override
                    public void onRingChanged(Boolean aBoolean) {

                    }
                });
                try {
                    // Takes whichever record disconnected more recently, compared as ints with 0
                    // standing for a missing time. Example: share 500 against tag 400 uses the
                    // share document's position, time and accuracy, while a tie keeps the tag's.
                    // Missing coordinates default to 0.0 and a missing accuracy to -1.
                    if ((shareTag.getProperty("lastDisconnected") != null ? new BigDecimal(numberFormat.parse(shareTag.getProperty("lastDisconnected").toString()).toString()).intValue() : 0) > (tagSession.getProperty("lastDisconnected") != null ? new BigDecimal(numberFormat.parse(tagSession.getProperty("lastDisconnected").toString()).toString()).intValue() : 0)) {
                        lastLat = shareTag.getProperty("lastLat") != null ? new BigDecimal(numberFormat.parse(shareTag.getProperty("lastLat").toString()).toString()).doubleValue() : 0.0;
                        lastLng = shareTag.getProperty("lastLng") != null ? new BigDecimal(numberFormat.parse(shareTag.getProperty("lastLng").toString()).toString()).doubleValue() : 0.0;
                        lastDisconnected = shareTag.getProperty("lastDisconnected") != null ? new BigDecimal(numberFormat.parse(shareTag.getProperty("lastDisconnected").toString()).toString()).longValue() : 0;
                        lastAccuracy = shareTag.getProperty("lastAccuracy") != null ? new BigDecimal(numberFormat.parse(shareTag.getProperty("lastAccuracy").toString()).toString()).floatValue() : -1;
                    } else {
                        lastLat = tagSession.getProperty("lastLat") != null ? new BigDecimal(numberFormat.parse(tagSession.getProperty("lastLat").toString()).toString()).doubleValue() : 0.0;
                        lastLng = tagSession.getProperty("lastLng") != null ? new BigDecimal(numberFormat.parse(tagSession.getProperty("lastLng").toString()).toString()).doubleValue() : 0.0;
                        lastDisconnected = tagSession.getProperty("lastDisconnected") != null ? new BigDecimal(numberFormat.parse(tagSession.getProperty("lastDisconnected").toString()).toString()).longValue() : 0;
                        lastAccuracy = tagSession.getProperty("lastAccuracy") != null ? new BigDecimal(numberFormat.parse(tagSession.getProperty("lastAccuracy").toString()).toString()).floatValue() : -1;
                    }
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                }
            } else {
                if (!isGroupSearch) {
                    // Owner path: the tag model comes from the user's database document, looked up
                    // by airpairId.
                    tagSession = currentUser.getTag(airpairId, false);
                    if (tagSession.isConnected()) {
                        isTagConnected = true;
                        updateBeepState(true);
                    } else {
                        isTagConnected = false;
                        updateBeepState(false);
                    }
                    // onPreFunctionChanged does for owners what onFirmware does for sharees:
                    // writes beepMode back to the tag and resets the button label.
                    tagSession.setListener(new TagModel.TagEventListener() {

                        @Override
                        public void onPreFunctionChanged(String s) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isSharee) {
                                        shareTag.setFeature(beepMode);
                                    } else {
                                        tagSession.setFeature(beepMode);
                                    }
                                    beepButton.setText(getString(R.string.map_beep));
                                }
                            });
                        }

                        @Override
                        public void onFeatureChanged(int i) {

                        }

                        @Override
                        public void onDontMoveStarted(long l) {

                        }

                        @Override
                        public void onDontMoveDisconnect() {

                        }

                        @Override
                        public void onSensitivityFar() {

                        }

                        @Override
                        public void onAlertTime(int i) {

                        }

                        @Override
                        public void onSharingChanged(Boolean sharing, String name) {

                        }

                        @Override
                        public void onLockChanged(Boolean s) {

                        }

                        @Override
                        public void onConnected() {
                            isTagConnected = true;
                            updateBeepState(true);
                        }

                        @Override
                        public void onDisconnected() {
                            isTagConnected = false;
                            updateBeepState(false);
                        }

                        @Override
                        public void onRingingStarted(Boolean started) {

                        }

                        @Override
                        public void onRingingChanged(Boolean ringing) {

                        }

                        @Override
                        public void onReset() {
                            Log.e("Status", "ReleaseSuccessful");
                        }

                        @Override
                        public void onRssiUpdated(int rssi) {
                            updateSignalStrength(rssi);
                        }

                        @Override
                        public void onBatteryUpdated(int i) {
                            Log.e("Battery", "" + i);
                        }
                    });
                    Log.e("Test", "Sharee");
                    // A share document for the same airpair may hold a newer disconnect point.
                    // Only the first share with a matching airpair is used, since both branches
                    // break: its values win if its time is strictly later, otherwise the tag's are
                    // read. If shares exist but none matches, the fields keep their zero defaults,
                    // and onMapReady then adds a point with accuracy 0 that its accuracy filter
                    // keeps off the map.
                    if (tagSession.getShareSessions().size() != 0) {
                        for (WatchedDocument tag : tagSession.getShareSessions()) {
                            if (tag.getProperty("airpair") != null) {
                                if (tag != null) {
                                    if (tag.getProperty("airpair").equals(tagSession.getProperty("airpair"))) {
                                        try {
                                            if ((tag.getProperty("lastDisconnected") != null ? new BigDecimal(numberFormat.parse(tag.getProperty("lastDisconnected").toString()).toString()).intValue() : 0) > (tagSession.getProperty("lastDisconnected") != null ? new BigDecimal(numberFormat.parse(tagSession.getProperty("lastDisconnected").toString()).toString()).intValue() : 0)) {
                                                lastLat = tag.getProperty("lastLat") != null ? new BigDecimal(numberFormat.parse(tag.getProperty("lastLat").toString()).toString()).doubleValue() : 0.0;
                                                lastLng = tag.getProperty("lastLng") != null ? new BigDecimal(numberFormat.parse(tag.getProperty("lastLng").toString()).toString()).doubleValue() : 0.0;
                                                lastDisconnected = tag.getProperty("lastDisconnected") != null ? new BigDecimal(numberFormat.parse(tag.getProperty("lastDisconnected").toString()).toString()).longValue() : 0;
                                                lastAccuracy = tag.getProperty("lastAccuracy") != null ? new BigDecimal(numberFormat.parse(tag.getProperty("lastAccuracy").toString()).toString()).floatValue() : -1;
                                                break;
                                            } else {
                                                lastLat = tagSession.getProperty("lastLat") != null ? new BigDecimal(numberFormat.parse(tagSession.getProperty("lastLat").toString()).toString()).doubleValue() : 0.0;
                                                lastLng = tagSession.getProperty("lastLng") != null ? new BigDecimal(numberFormat.parse(tagSession.getProperty("lastLng").toString()).toString()).doubleValue() : 0.0;
                                                lastDisconnected = tagSession.getProperty("lastDisconnected") != null ? new BigDecimal(numberFormat.parse(tagSession.getProperty("lastDisconnected").toString()).toString()).longValue() : 0;
                                                lastAccuracy = tagSession.getProperty("lastAccuracy") != null ? new BigDecimal(numberFormat.parse(tagSession.getProperty("lastAccuracy").toString()).toString()).floatValue() : -1;
                                                break;
                                            }
                                        } catch (java.text.ParseException e) {
                                            e.printStackTrace();
                                            // A parse error also ends the search over shares.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        try {
                            // No shares: read straight from the tag, with 0 for a missing time,
                            // 0.0 for missing coordinates and -1 for a missing accuracy.
                            lastDisconnected = (tagSession.getProperty("lastDisconnected") != null ? new BigDecimal(numberFormat.parse(tagSession.getProperty("lastDisconnected").toString()).toString()).longValue() : 0);
                            lastLat = (tagSession.getProperty("lastLat") != null ? new BigDecimal(numberFormat.parse(tagSession.getProperty("lastLat").toString()).toString()).doubleValue() : 0.0);
                            lastLng = (tagSession.getProperty("lastLng") != null ? new BigDecimal(numberFormat.parse(tagSession.getProperty("lastLng").toString()).toString()).doubleValue() : 0.0);
                            lastAccuracy = (tagSession.getProperty("lastAccuracy") != null ? new BigDecimal(numberFormat.parse(tagSession.getProperty("lastAccuracy").toString()).toString()).floatValue() : -1);

                        } catch (java.text.ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    /**
     * Runs once the map fragment is ready. Without location permission it only requests it and
     * returns before any map setup. Otherwise it wires the my-location button, loads sightings on
     * a worker thread, merges the last-known point and draws markers, accuracy circles and the
     * camera position on the UI thread. The info-window adapter is installed at once, before any
     * marker exists.
     */
    @Override
    public void onMapReady(final com.google.android.gms.maps.GoogleMap googleMap) {
        this.googleMap = googleMap;
        /*** Initialize Permissions ***/
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.requestPermissions(this, locationPermissions, 1);
            return;
        } else {
            this.googleMap.setMyLocationEnabled(true);
            this.googleMap.setOnMyLocationButtonClickListener(new com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    // With GPS off the button offers the system location settings and closes this
                    // screen on OK; with GPS on it centres on the GPS helper's fix.
                    if (!FoboApplication.instance.getGpsHelper().isGpsEnabled()) {
                        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(MapActivity.this);
                        alert.setMessage(getString(R.string.gps_network_not_enabled))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                        finish();
                                    }
                                })
                                .setNegativeButton(getString(R.string.dialog_button_cancel_upperCase), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        alert.create().show();
                    } else {
                        /*** Move camera to current location ***/
                        googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new LatLng(FoboApplication.instance.getGpsHelper().getLatitude(),
                                FoboApplication.instance.getGpsHelper().getLongitude())));

                    }
                    // Returning false lets the map run its default my-location behaviour as well.
                    return false;
                }
            });

            // The view query runs off the UI thread; all drawing is posted back with runOnUiThread
            // once the lists are complete, so the UI never reads them while they are still
            // growing.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.e("Test", "WebSearchMe");

                    // Each row's key is a document id and its value an id that is matched against
                    // this tag.
                    Query query = FoboApplication.instance.getDatabaseHelper().getWebSearchMeView().createQuery();
                    try {
                        for (QueryRow row : query.run()) {
                            String key = (String) row.getKey();
                            String id = (String) row.getValue();
                            if (!isBridge) {
                                // For non-bridge tags the row's value has to occur inside
                                // airpairId at some position after its first character; bridge
                                // tags match against deviceAddress in the same way.
                                if (airpairId.indexOf(id) > 0) {
                                    Document tag = FoboApplication.instance.getDatabaseHelper().getDocument(key);
                                    if (tag != null && tag.getProperty("lastAccuracy") != null) {
                                        Log.e("Test", tag.getId());
                                        float tagAccuracy = new BigDecimal(numberFormat.parse(tag.getProperty("lastAccuracy").toString()).toString()).floatValue();
                                        // Accuracy -1 marks a record without a fix, so it adds
                                        // nothing. A kept row adds one entry to each of the five
                                        // parallel lists and is flagged live.
                                        if (tagAccuracy != -1) {
                                            double tagLatitude = new BigDecimal(numberFormat.parse(tag.getProperty("lastLat").toString()).toString()).doubleValue();
                                            double tagLongitude = new BigDecimal(numberFormat.parse(tag.getProperty("lastLng").toString()).toString()).doubleValue();
                                            long timestamp = new BigDecimal(numberFormat.parse(tag.getProperty("lastSeen").toString()).toString()).longValue();
                                            accuracies.add(tagAccuracy);
                                            latitudes.add(tagLatitude);
                                            longitudes.add(tagLongitude);
                                            timestamps.add(timestamp);
                                            liveFlags.add(true);
                                        }
                                    }
                                }
                            } else {
                                if (deviceAddress.indexOf(id) > 0) {
                                    Document tag = FoboApplication.instance.getDatabaseHelper().getDocument(key);
                                    if (tag != null && tag.getProperty("lastAccuracy") != null) {
                                        Log.e("Test", tag.getId());
                                        float tagAccuracy = new BigDecimal(numberFormat.parse(tag.getProperty("lastAccuracy").toString()).toString()).floatValue();
                                        if (tagAccuracy != -1) {
                                            double tagLatitude = new BigDecimal(numberFormat.parse(tag.getProperty("lastLat").toString()).toString()).doubleValue();
                                            double tagLongitude = new BigDecimal(numberFormat.parse(tag.getProperty("lastLng").toString()).toString()).doubleValue();
                                            long timestamp = new BigDecimal(numberFormat.parse(tag.getProperty("lastSeen").toString()).toString()).longValue();
                                            accuracies.add(tagAccuracy);
                                            latitudes.add(tagLatitude);
                                            longitudes.add(tagLongitude);
                                            timestamps.add(timestamp);
                                            liveFlags.add(true);
                                        }
                                    }

                                }
                            }
                        }
                    } catch (CouchbaseLiteException e) {
                        // A store or parse error ends the loop; rows already read stay in the
                        // lists and are still drawn.
                        e.printStackTrace();
                    } catch (java.text.ParseException e) {
                        e.printStackTrace();
                    }

                    Log.e("Test", "Add");
                    /*** Add LastKnown ***/
                    if (lastAccuracy != -1) {
                        for (int i = 0; i < timestamps.size(); i++) {
                            if (lastDisconnected >= timestamps.get(i))
                                continue;
                            lastKnownInserted = true;

                            timestamps.add(i, lastDisconnected);
                            latitudes.add(i, lastLat);
                            longitudes.add(i, lastLng);
                            accuracies.add(i, lastAccuracy);
                            liveFlags.add(i, false);
                            break;
                        }
                        if (!lastKnownInserted) {
                            timestamps.add(lastDisconnected);
                            latitudes.add(lastLat);
                            longitudes.add(lastLng);
                            accuracies.add(lastAccuracy);
                            liveFlags.add(false);
                        }
                    }
                    Log.e("Test", "reverse");
                    /*** Reverse timestamps array to put latest to top ***/
                    Collections.reverse(timestamps);
                    Collections.reverse(latitudes);
                    Collections.reverse(longitudes);
                    Collections.reverse(accuracies);
                    Collections.reverse(liveFlags);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // No sightings at all: just centre on the phone's current fix.
                            if (latitudes.size() == 0) {
                                googleMap.getUiSettings().setMapToolbarEnabled(false);
                                LatLng latLng = new LatLng(FoboApplication.instance.getGpsHelper().getLatitude(), FoboApplication.instance.getGpsHelper().getLongitude());
                                googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(latLng));
                                googleMap.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL);
                            } else {
                                // The newest entry becomes the AR and navigation target, replacing
                                // the last-known point read in onCreate.
                                lastLat = latitudes.get(0);
                                lastLng = longitudes.get(0);
                                for (int i = 0; i < latitudes.size(); i++) {
                                    // Only fixes with accuracy strictly between 0 and 200 metres
                                    // are drawn, so -1 and 0 are skipped.
                                    if (accuracies.get(i) > 0 && accuracies.get(i) < 200) {
                                        // Rounding through the shared decimalFormat, three
                                        // decimals half up unless another caller has changed its
                                        // pattern, gives the de-duplication key; the Locale.US
                                        // output keeps '.' as the separator, so parseDouble reads
                                        // it back.
                                        double roundedLat = Double.parseDouble(decimalFormat.format(latitudes.get(i)));
                                        double roundedLng = Double.parseDouble(decimalFormat.format(longitudes.get(i)));
                                        LatLng markerPosition = new LatLng(roundedLat, roundedLng);
                                        Log.e("Draw", String.valueOf(accuracies.get(i)) + "Seen: " + String.valueOf(timestamps.get(i)) + "-> " + new Date(timestamps.get(i) * 1000).toLocaleString() + "Lat: " + String.valueOf(latitudes.get(i)) + "Lng: " + String.valueOf(longitudes.get(i)) + "- Ang " + String.valueOf(liveFlags.get(i)));
                                        // markerPositions, markerLiveFlags, markerTimestamps and
                                        // markerLatLngs grow together. MarkerInfoWindow looks them
                                        // up by the same index, so they must stay the same length.
                                        if (!markerPositions.contains(markerPosition)) {
                                            markerPositions.add(markerPosition);
                                            markerLiveFlags.add(liveFlags.get(i));
                                            LatLng latLng = new LatLng(latitudes.get(i), longitudes.get(i));
                                            markerTimestamps.add(timestamps.get(i));
                                            markerLatLngs.add(latLng);
                                            // The marker sits at the exact, unrounded position so
                                            // MarkerInfoWindow can match it against markerLatLngs.
                                            // zIndex is the list index, so where markers overlap
                                            // the newest one, at index 0, lies lowest.
                                            googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(latLng).title(new Date(timestamps.get(i) * 1000).toLocaleString())
                                                    .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.icon_marker)).zIndex(i));
                                            googleMap.getUiSettings().setMapToolbarEnabled(false);
                                            // The camera moves to every added marker in turn and
                                            // ends on the last one added, the oldest kept
                                            // sighting; with two or more markers the bounds fit
                                            // below replaces that view.
                                            googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(latLng));
                                            googleMap.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL);

                                            // The circle radius is the accuracy in metres, drawn
                                            // with a green outline and a half-transparent red
                                            // fill.
                                            com.google.android.gms.maps.model.CircleOptions circleOptions = new com.google.android.gms.maps.model.CircleOptions()
                                                    .center(new LatLng(latitudes.get(i), longitudes.get(i)))
                                                    .radius(accuracies.get(i).floatValue()).strokeWidth(5.0F)
                                                    .strokeColor(Color.GREEN).fillColor(Color.argb(128, 255, 0, 0))
                                                    .visible(true);
                                            googleMap.addCircle(circleOptions);
                                            // The listeners are set again for each marker; each
                                            // call replaces the previous one and all are
                                            // identical, so one pair ends up active. Tapping a
                                            // marker slides the navigate icon in and records the
                                            // marker, and returning false keeps the default info
                                            // window and camera move.
                                            googleMap.setOnMarkerClickListener(new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {
                                                @Override
                                                public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {

                                                    navigateIcon.setVisibility(View.VISIBLE);
                                                    navigateIcon.animate().translationX(0).alpha(1).setListener(new AnimatorListenerAdapter() {
                                                        @Override
                                                        public void onAnimationEnd(Animator animation) {
                                                            super.onAnimationEnd(animation);
                                                        }
                                                    });
                                                    selectedMarker = marker;
                                                    return false;
                                                }
                                            });

                                            // Tapping empty map slides the navigate icon left by
                                            // its own height and hides it when the animation ends.
                                            googleMap.setOnMapClickListener(new com.google.android.gms.maps.GoogleMap.OnMapClickListener() {
                                                @Override
                                                public void onMapClick(LatLng point) {
                                                    navigateIcon.animate().translationX(-navigateIcon.getHeight()).alpha(1).setListener(new AnimatorListenerAdapter() {
                                                        @Override
                                                        public void onAnimationEnd(Animator animation) {
                                                            super.onAnimationEnd(animation);
                                                            navigateIcon.setVisibility(View.GONE);
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }
                                }
                                if (markerPositions.size() > 1) {
                                    // Fitted once the history above is on the map.
                                    //Update Position according to the loaded markers.
                                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                    for (LatLng markerPosition : markerPositions)
                                        builder.include(markerPosition);

                                    // Padding is a tenth of the screen width, e.g. 108 px on a
                                    // 1080 px wide screen.
                                    int padding = (int) (getResources().getDisplayMetrics().widthPixels * 0.1);
                                    final com.google.android.gms.maps.CameraUpdate update = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                                    // newLatLngBounds needs the map to be laid out first, so the
                                    // move waits for the map's loaded callback.
                                    googleMap.setOnMapLoadedCallback(new com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback() {
                                        @Override
                                        public void onMapLoaded() {
                                            googleMap.moveCamera(update);
                                        }
                                    });
                                }
                            }


                        }
                    });
                }

            }

            ).

                    start();

            // The adapter reads the marker lists only when a marker is tapped, so it can be
            // installed before they are filled.
            googleMap.setInfoWindowAdapter(new MapActivity.MarkerInfoWindow());


        }

    }


    /**
     * Opens a direct GATT link for a group-search helper, passing airpairId, deviceAddress, the
     * chunked flag and lastDisconnected cast to int to AirpairGattCallback. Scan results keep
     * arriving, so the isConnecting/isTagConnected guard turns later calls into no-ops until the
     * link drops. The listener's events then drive RSSI polling, the signal bars, the beep button
     * and the action picker.
     */
    public void connectToDevice(final BluetoothDevice device, boolean chunked) {
        Log.e("GroupSearch", "Connect ready ?" + isConnecting + " vs " + isTagConnected);
        if (!isConnecting && !isTagConnected) {
            isConnecting = true;
            // autoConnect false asks for a direct connection attempt to this device now.
            bluetoothGatt = device.connectGatt(FoboApplication.instance, false, gattConnection = new AirpairGattCallback(airpairId, deviceAddress, "Example_Magic_#", chunked, (int) (lastDisconnected),
                    new AirpairGattCallback.GattListener() {
                        @Override
                        public void onBattery(int battery) {

                        }

                        @Override
                        public void onFirmware(String firmware) {
                        }

                        @Override
                        public void onReady() {
                            isTagConnected = true;
                            isConnecting = false;
                            // A cancelled Timer cannot take new tasks, so a fresh one is created
                            // on each ready event; RSSI is then read every second after a
                            // one-second delay.
                            if (pollTimer == null) {
                                pollTimer = new Timer();
                            } else {
                                pollTimer.cancel();
                                pollTimer.purge();
                                pollTimer = new Timer();
                            }
                            pollTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    gattConnection.readRssi();
                                }
                            }, 1000, 1000);
                            // Only a helper's picker switches to found mode; a requester's is left
                            // as it is.
                            if (actionChooser != null) {
                                if (!isRequester) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            actionChooser.showFound();
                                        }
                                    });
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    GradientDrawable bgShape = (GradientDrawable) beepButton.getBackground();
                                    beepButton.setText(getString(R.string.map_beep));
                                    bgShape.setColor(getResources().getColor(R.color.colorAccent));
                                    beepButton.setTextColor(getResources().getColor(R.color.colorwhite));
                                    beepButton.setEnabled(true);
                                }
                            });
                        }

                        @Override
                        public void onDisconnected(boolean fullyDisconnected) {
                            // Clearing the flags lets the next matching scan result open a new
                            // link.
                            rssiReceived = false;
                            isTagConnected = false;
                            isConnecting = false;
                            if (actionChooser != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        actionChooser.showStopSearching();
                                    }
                                });
                            }
                            // The button goes back to its grey, disabled searching state with
                            // empty bars, the same state onCreate starts in.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    GradientDrawable bgShape = (GradientDrawable) beepButton.getBackground();
                                    bgShape.setColor(Color.GRAY);
                                    signalIcon.setImageResource(R.drawable.fbar_0);
                                    beepButton.setText(getString(R.string.map_Searching));
                                    beepButton.setTextColor(getResources().getColor(R.color.colorwhite));
                                    beepButton.setEnabled(false);
                                }
                            });
                            // The poll timer exists only once onReady has run.
                            if (pollTimer != null) {
                                pollTimer.cancel();
                                pollTimer.purge();
                            }
                        }

                        // Switch-done and link-lost only clear the flags so a later scan result
                        // can reconnect; the button is left as it was.
                        @Override
                        public void onSwitchDone() {
                            isTagConnected = false;
                            isConnecting = false;
                        }

                        @Override
                        public void onLinkLost() {
                            Log.e("Connect?", "onFailed");
                            isTagConnected = false;
                            isConnecting = false;
                        }

                        @Override
                        public void onRssi(final int rssi) {
                            // Records that a reading arrived, which arms onButtonType for the next
                            // button event.
                            rssiReceived = true;
                            updateSignalStrength(rssi);

                        }

                        @Override
                        public void onTiltAck(Boolean ack) {

                        }

                        @Override
                        public void onParamsSaved() {

                        }

                        @Override
                        public void onThreshold() {

                        }

                        @Override
                        public void onTilt() {

                        }

                        @Override
                        public void onTiltEnd(Boolean params) {

                        }

                        @Override
                        public void onTiltDone() {

                        }

                        @Override
                        public void onButtonPressed() {

                        }

                        // A button event after at least one RSSI reading writes the off command
                        // and resets the label to beep; rssiReceived is cleared, so a second event
                        // before the next reading does nothing.
                        @Override
                        public void onButtonType(int type) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (rssiReceived) {
                                        rssiReceived = false;
                                        if (gattConnection != null) {
                                            gattConnection.writeOff();
                                        }
                                        beepButton.setText(getString(R.string.map_beep));
                                    }
                                }
                            });
                        }
                    }));
        }
    }

    /**
     * Maps RSSI in dBm to bar images: below -80 one bar, -80 to -71 two, -70 to -61 three, -60 to
     * -51 four, -50 and above five; the empty image is set only on disconnect. Posting to the icon
     * runs the change on the UI thread, so Bluetooth callbacks can call this directly. Example:
     * -65 gives three bars.
     */
    public void updateSignalStrength(final int rssi) {
        signalIcon.post(new Runnable() {
            @Override
            public void run() {
                if (rssi < -80) {
                    signalIcon.setImageResource(R.drawable.fbar_1);
                } else if (rssi < -70 && rssi >= -80) {
                    signalIcon.setImageResource(R.drawable.fbar_2);
                } else if (rssi < -60 && rssi >= -70) {
                    signalIcon.setImageResource(R.drawable.fbar_3);
                } else if (rssi < -50 && rssi >= -60) {
                    signalIcon.setImageResource(R.drawable.fbar_4);
                } else {
                    signalIcon.setImageResource(R.drawable.fbar_5);
                }
            }
        });
    }

    /**
     * Updates the beep button for the given connection state.
     */
    public void updateBeepState(final Boolean isTagConnected) {

        // Runs on the UI thread because callers include Bluetooth callbacks. Connected: the label
        // shows stop-beep when the active tag's feature is 1, the value the beep button writes,
        // otherwise beep, and the button is enabled in the accent colour while a helper's picker
        // switches to found. Disconnected: empty bars, grey disabled searching button, and the
        // picker switches to stop-searching.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GradientDrawable bgShape = (GradientDrawable) beepButton.getBackground();
                if (isTagConnected) {
                    if (isSharee) {
                        if (shareTag.getFeature() == 1) {
                            beepButton.setText(getString(R.string.map_stop_beep));
                        } else {
                            beepButton.setText(getString(R.string.map_beep));
                        }
                    } else {
                        if (tagSession.getFeature() == 1) {
                            beepButton.setText(getString(R.string.map_stop_beep));
                        } else {
                            beepButton.setText(getString(R.string.map_beep));
                        }
                    }
                    bgShape.setColor(getResources().getColor(R.color.colorAccent));
                    beepButton.setTextColor(getResources().getColor(R.color.colorwhite));
                    beepButton.setEnabled(true);
                    if (actionChooser != null) {
                        if (!isRequester) {
                            actionChooser.showFound();
                        }
                    }
                } else {
                    signalIcon.setImageResource(R.drawable.fbar_0);
                    bgShape.setColor(Color.GRAY);
                    beepButton.setText(R.string.map_Searching);
                    beepButton.setTextColor(getResources().getColor(R.color.colorwhite));
                    beepButton.setEnabled(false);
                    if (actionChooser != null) {
                        actionChooser.showStopSearching();
                    }
                }
            }
        });
    }


    /**
     * Runs only with GPS on. It rebuilds the group-search role from the stored documents on every
     * resume, restarts scanning when a search is running, and rebuilds the AR camera and sensors
     * if AR was on when the activity paused. With GPS off it offers the location settings, and
     * either button closes this screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (FoboApplication.instance.getGpsHelper().isGpsEnabled()) {
            // The role flags are reset here and set again from the queries below.
            isSearching = false;
            Query query = FoboApplication.instance.getDatabaseHelper().getGroupSearchMasterView().createQuery();
            query.setPrefetch(true);
            try {
                isRequester = false;
                for (QueryRow row : query.run()) {
                    Document document = row.getDocument();
                    // A master document counts only if this user owns it, it belongs to this
                    // airpair, and it carries a status.
                    if (document != null && document.getProperty("owner").toString().equals(FoboApplication.instance.getAuthHelper().getEmail()) && airpairId.equals(document.getProperty("airpair").toString()) && document.getProperty("status") != null) {
                        // Requested means this user's own search is still running: register for
                        // helper updates and stop looking at further rows.
                        if (document.getProperty("status").equals("requested")) {
                            isRequester = true;
                            isSearching = true;
                            // GSM::<airpair>::<email> is this user's own master id, the same id
                            // the group-search dialog creates.
                            String masterSessionId = "GSM::" + document.getProperty("airpair").toString() + "::" + FoboApplication.instance.getAuthHelper().getEmail();
                            masterSession = GroupSearchMaster.getOrCreateMaster(masterSessionId, true);
                            masterSession.registerStatusUi(new GroupSearchMaster.MasterHelperListener() {
                                @Override
                                public void onHelperChanged(String status, String helperName, String airpair, String tagName) {
                                    // Reacts once: only when a helper reports found and the master
                                    // is not already marked found, and the listener is removed
                                    // before the notice is shown.
                                    if (status.equals("found") && !masterSession.getProperty("status").toString().equals("found")) {
                                        masterSession.deregisterStatusUi();
                                        String groupSearchFound = String.format(getString(R.string.tag_name),
                                                tagName) + " " + String.format(getString(R.string.found_by), helperName);
                                        String foundtitle = getString(R.string.dialog_title_info);
                                        DialogManager.showWarningDialog(MapActivity.this, foundtitle,
                                                groupSearchFound, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        masterSession.deregisterStatusUi();
                                                        openActivity(FoboMainActivity.class);
                                                    }
                                                });
                                    }
                                }
                            });
                            break;
                        } else {
                            // Finished searches are cleared through the group-search helper and
                            // the master reference dropped.
                            if (document.getProperty("status").equals("found") || document.getProperty("status").equals("cancelled")) {
                                FoboApplication.instance.getGroupSearchHelper().clearGroupSearch(airpairId);
                                masterSession = null;
                            }
                        }
                    }
                }
                // A requester viewing their own tag scans right away; a requester who is a sharee
                // falls through to the helper check instead.
                if (isRequester && !isSharee) {
                    isGroupSearch = true;
                    cancelIcon.setVisibility(View.VISIBLE);
                    registerBluetoothScanCallback();
                } else {
                    isHelperAccepted = false;
                    Query q2 = FoboApplication.instance.getDatabaseHelper().getGroupSearchView().createQuery();
                    q2.setPrefetch(true);

                    for (QueryRow row1 : q2.run()) {
                        Document document = row1.getDocument();
                        // A helper document for this user and airpair with status accepted means
                        // this user is helping in the search.
                        if (document != null && document.getProperty("helper").toString().equals(FoboApplication.instance.getAuthHelper().getEmail()) && airpairId.equals(document.getProperty("airpair").toString()) && document.getProperty("status") != null && document.getProperty("status").equals("accepted")) {
                            isSearching = true;
                            isHelperAccepted = true;
                            String groupSearchId = "GS::" + airpairId + "::" + FoboApplication.instance.getAuthHelper().getEmail();
                            groupSession = GroupSearchHelper.getOrCreateHelper(groupSearchId);
                            groupSession.registerUi(new GroupSearchHelper.HelperUiListener() {
                                @Override
                                public void onUiStatusChanged(String status, String helperName, String helperId, String airpair, String tagName) {
                                    Log.e("GroupSearch", "MapActivity->StatusChanged");
                                    if (status.equals("found")) {
                                        String groupSearchFound = String.format(getString(R.string.message_found),
                                                tagName);
                                        String foundtitle = getString(R.string.dialog_title_info);
                                        DialogManager.showWarningDialog(MapActivity.this, foundtitle,
                                                groupSearchFound, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        groupSession.clearUi();
                                                        openActivity(FoboMainActivity.class);
                                                    }
                                                });
                                    } else if (status.equals("cancelled")) {
                                        String groupSearchCancelled = String.format(getString(R.string.message_cancel),
                                                tagName);
                                        String cancelledtitle = getString(R.string.dialog_title_info);
                                        DialogManager.showWarningDialog(MapActivity.this, cancelledtitle,
                                                groupSearchCancelled, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        groupSession.clearUi();
                                                        openActivity(FoboMainActivity.class);
                                                    }
                                                });
                                    }
                                }
                            }, false);
                        }
                    }
                    // An accepted helper switches to the searching layout. If the ShareeTag list,
                    // iterated inside a lock on itself, has an entry for this airpair, the screen
                    // adopts this user's SHARE:: document as shareTag and tagSession and becomes a
                    // sharee; only the first match is used.
                    if (isHelperAccepted) {
                        isGroupSearch = true;
                        ((RelativeLayout.LayoutParams) arIcon.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        groupSearchIcon.setVisibility(View.GONE);
                        cancelIcon.setVisibility(View.VISIBLE);
                        synchronized (ShareeTag.getTags()) {
                            for (ShareeTag t : ShareeTag.getTags()) {
                                if (!t.getProperty("airpair").equals(airpairId)) {
                                    continue;
                                }

                                //Create a new ShareeTag with proper TagSession
                                String currentUserId = FoboApplication.instance.getAuthHelper().getEmail();
                                shareTag = ShareeTag.obtainTag("SHARE::" + airpairId + "::" + currentUserId);
                                tagSession = shareTag.getTag();
                                isSharee = true;

                                if (shareTag.isConnected()) {
                                    updateBeepState(true);
                                } else {
                                    updateBeepState(false);
                                }
                                shareTag.registerConnectionCallback(new ShareeTag.ShareeConnectionCallback() {

                                    @Override
                                    public void onConnected() {
                                        isTagConnected = true;
                                        updateBeepState(true);
                                    }

                                    @Override
                                    public void onDisconnected() {
                                        isTagConnected = false;
                                        updateBeepState(false);
                                    }

                                    @Override
                                    public void onRssi(int rssi) {
                                        updateSignalStrength(rssi);
                                    }

                                    @Override
                                    public void onBattery(int i) {
                                        Log.e("Battery", "" + i);
                                    }

                                    @Override
                                    public void onFirmware(String firmwareVersion) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isSharee) {
                                                    shareTag.setFeature(beepMode);
                                                } else {
                                                    tagSession.setFeature(beepMode);
                                                }
                                                beepButton.setText(getString(R.string.map_beep));
                                            }
                                        });
                                    }

                                    @Override
                                    public void onDontMoveStart(long l) {

                                    }

                                    @Override
                                    public void onDontMoveDisconnect() {

                                    }

                                    @Override
                                    public void onFeatureChanged(int i) {

                                    }

                                    @Override
                                    public void onReady(Boolean aBoolean) {

                                    }

                                    @Override
                                    public void onTimeout() {

                                    }

                                    @Override
                                    public void onLastSeen(int i) {

                                    }

                                    @Override
                                    public void onOwnerCall(Boolean aBoolean) {

                                    }

                                    @Override
                                    public void onRingChanged(Boolean aBoolean) {

                                    }
                                });
                                break;
                            }
                        }
                        // Scanning starts whether or not a shared tag was found; without one,
                        // matching scan results fall through to the direct GATT path in the scan
                        // callback.
                        registerBluetoothScanCallback();
                    } else {
                        // Not helping now: if an earlier helper session's master has ended, the
                        // cancelled notice is shown and the session cleaned up.
                        if (groupSession != null) {
                            masterSession = groupSession.getMaster();
                            if (masterSession != null && masterSession.getProperty("status") != null && ((masterSession.getProperty("status").equals("found") || masterSession.getProperty("status").equals("cancelled")))) {
                                groupSearchIcon.setVisibility(View.GONE);
                                ((RelativeLayout.LayoutParams) arIcon.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                cancelIcon.setVisibility(View.GONE);
                                String groupSearchCancelled = String.format(getString(R.string.message_cancel),
                                        groupSession.getProperty("tagName"));
                                String cancelledtitle = getString(R.string.dialog_title_warning);
                                DialogManager.showWarningDialog(this, cancelledtitle,
                                        groupSearchCancelled, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                groupSession.clearUi();
                                                groupSession.deleteLeafRevisions();
                                                openActivity(FoboMainActivity.class);
                                            }
                                        });
                            }
                        } else {
                            // No session: owners see the group-search icon, sharees do not, and
                            // for sharees the AR icon moves to the bottom in its place.
                            if (!isSharee) {
                                groupSearchIcon.setVisibility(View.VISIBLE);
                            } else {
                                groupSearchIcon.setVisibility(View.GONE);
                                ((RelativeLayout.LayoutParams) arIcon.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            }
                            cancelIcon.setVisibility(View.GONE);
                        }
                    }
                }

                /*** Map Stuff ***/
                if (arActive) {
                    // onPause released the camera, sensors and timer, so returning with AR on
                    // rebuilds the same setup the AR icon uses.
                    arIcon.setImageResource(R.drawable.map_mapview);
                    arActive = true;
                    arLayout.setVisibility(View.VISIBLE);
                    mapLayout.setVisibility(View.GONE);
                    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                    rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                    if (rotationSensor == null) {
                        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                    }
                    arTargetView = (ARTargetView) findViewById(R.id.drawSurfaceView);
                    leftArrow = findViewById(R.id.left);
                    rightArrow = findViewById(R.id.right);

                    // Set before the listeners register, because onSensorChanged reads and locks
                    // this field.
                    azimuthDegrees = Double.valueOf(0.0);
                    updateDistanceLabel(FoboApplication.instance.getGpsHelper().getLatitude(), FoboApplication.instance.getGpsHelper().getLongitude(), lastLat, lastLng);
                    // Each GPS update refreshes the distance label, the AR view's user position
                    // and the bearing to the target.
                    FoboApplication.instance.getGpsHelper().setLocationCallback(new LocationTracker.LocationCallback() {
                        @Override
                        public void onLocationUpdate(Location loc) {
                            currentLat = loc.getLatitude();
                            currentLng = loc.getLongitude();
                            updateDistanceLabel(currentLat, currentLng, lastLat, lastLng);
                            if (arTargetView != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                arTargetView.setUserLocation(currentLat, currentLng);
                                                arTargetView.invalidate();
                                            }
                                        });
                                    }
                                });
                            }
                            bearingDegrees = computeBearing();
                        }
                    });
                    // The fallback sensors sample every 500000 µs, twice a second, while the
                    // rotation vector uses the game rate.
                    if (rotationSensor == null) {
                        // sampling period in microseconds
                        sensorManager.registerListener(this, accelerometerSensor, 500000);
                        sensorManager.registerListener(this, magneticSensor, 500000);
                    }
                    sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);

                    // Camera.open() with no argument opens the first back-facing camera; a
                    // 90-degree display orientation suits the portrait layout.
                    camera = Camera.open();
                    camera.setDisplayOrientation(90);
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    camera.setParameters(parameters);

                    cameraPreview = new CameraPreview(this, camera);
                    cameraContainer = (FrameLayout) findViewById(R.id.camera_preview);
                    cameraContainer.addView(cameraPreview);
                    arRefreshTimer = new Timer();
                    TimerTask arRefreshTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    };

                    arRefreshTimer.schedule(arRefreshTimerTask, 500, 500);

                }
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }
        } else {
            // Without GPS this screen cannot place the user, so both buttons close it: OK after
            // opening the location settings, cancel directly.
            android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
            alert.setMessage(getString(R.string.gps_network_not_enabled))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.dialog_button_cancel_upperCase), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
            alert.create().show();
        }


    }

    /**
     * Replaces any running scan with one that watches for this tag's address and connects when it
     * advertises. The scan record, as hex, is checked for one of two markers, whose branches are
     * logged as MAX and BRIDGE. An owned tag connects through its TagModel, a shared tag through
     * ShareeTag, and a group-search helper with neither falls back to connectToDevice.
     */
    public void registerBluetoothScanCallback() {
        // Stopping first leaves a single active scan callback even though this runs from several
        // places: accepting an invitation and each resume.
        FoboApplication.instance.getBluetoothHelper().stopScan();
        Log.e("GroupSeach", "registerBluetoothScanCallback");
        // Lollipop and later use the ScanCallback API; older releases use the LeScanCallback form
        // below with the same decisions.
        if (FoboApplication.instance.isLollipopOrLater()) {
            FoboApplication.instance.getBluetoothHelper().startScanWithCallback(new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Addresses are compared without colons, the form deviceAddress is held in.
                    String remoteAddress = FoboApplication.instance.getBluetoothHelper().stripColons(result.getDevice().getAddress());
                    if (deviceAddress.equals(remoteAddress)) {
                        String scanRecordHex = FoboApplication.instance.getBluetoothHelper().toHex(result.getScanRecord().getBytes());
                        if (scanRecordHex.contains("E0FB")) {
                            Log.e("GroupSearch", "Connect IS MAX");
                            // In the MAX branch a helper (group search, not requester) connects
                            // directly with chunked true; anyone else connects only when the
                            // address belongs to one of their own tags that has an airpair.
                            if (isGroupSearch && !isRequester) {
                                connectToDevice(result.getDevice(), true);
                            } else {
                                boolean tagExists = currentUser.hasBda(remoteAddress);
                                TagModel t = currentUser.getTag(deviceAddress, false);
                                if (tagExists) {
                                    if (t != null && t.getProperty("airpair") != null) {
                                        t.connect(result.getDevice(), deviceAddress, true);
                                        return;
                                    }

                                }
                            }
                        } else if (scanRecordHex.contains("0416")) {
                            Log.e("GroupSearch", "Connect IS BRIDGE");
                            boolean tagExists = currentUser.hasBda(remoteAddress);
                            // When the two hex characters at offsets 28 and 29 read 01, the sharee
                            // and direct fallbacks below are skipped.
                            boolean typeConnecting = scanRecordHex.substring(28, 30).equals("01");
                            TagModel t = currentUser.getTag(deviceAddress, false);
                            // Owned tag: connect through the tag model and stop handling this
                            // result.
                            if (tagExists) {
                                if (t != null && t.getProperty("airpair") != null) {
                                    t.connect(result.getDevice(), deviceAddress, false);
                                    return;
                                }
                            }
                            if (!typeConnecting) {
                                String currentUserId = FoboApplication.instance.getAuthHelper().getEmail();
                                // Looks for a shared tag with this airpair; the first match is
                                // adopted, given this screen's connection callback and connected,
                                // and isSharee is set so the direct fallback below is skipped.
                                synchronized (ShareeTag.getTags()) {
                                    ArrayList<ShareeTag> tags = ShareeTag.getTags();
                                    for (int i = 0; i < tags.size(); i++) {
                                        if (!tags.get(i).getProperty("airpair").equals(airpairId)) {
                                            continue;
                                        }
                                        shareTag = ShareeTag.obtainTag("SHARE::" + airpairId + "::" + currentUserId);
                                        Log.e("Sharee Connect", airpairId);
                                        if (shareTag != null) {
                                            tagSession = shareTag.getTag();
                                            if (shareTag.isConnected()) {
                                                updateBeepState(true);
                                            } else {
                                                updateBeepState(false);
                                            }
                                            shareTag.registerConnectionCallback(new ShareeTag.ShareeConnectionCallback() {

                                                @Override
                                                public void onConnected() {
                                                    isTagConnected = true;
                                                    updateBeepState(true);
                                                }

                                                @Override
                                                public void onDisconnected() {
                                                    isTagConnected = false;
                                                    updateBeepState(false);
                                                }

                                                @Override
                                                public void onRssi(int rssi) {
                                                    updateSignalStrength(rssi);
                                                }

                                                @Override
                                                public void onBattery(int i) {
                                                    Log.e("Battery", "" + i);
                                                }

                                                @Override
                                                public void onFirmware(String firmwareVersion) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (isSharee) {
                                                                shareTag.setFeature(beepMode);
                                                            } else {
                                                                tagSession.setFeature(beepMode);
                                                            }
                                                            beepButton.setText(getString(R.string.map_beep));
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onDontMoveStart(long l) {

                                                }

                                                @Override
                                                public void onDontMoveDisconnect() {

                                                }

                                                @Override
                                                public void onFeatureChanged(int i) {

                                                }

                                                @Override
                                                public void onReady(Boolean aBoolean) {

                                                }

                                                @Override
                                                public void onTimeout() {

                                                }

                                                @Override
                                                public void onLastSeen(int i) {

                                                }

                                                @Override
                                                public void onOwnerCall(Boolean aBoolean) {

                                                }

                                                @Override
                                                public void onRingChanged(Boolean aBoolean) {

                                                }

                                            });
                                            shareTag.connect(result.getDevice(), deviceAddress, false);
                                        }
                                        isSharee = true;
                                        break;
                                    }
                                }
                                // Direct fallback for a helper with neither an owned nor a shared
                                // tag.
                                if (isGroupSearch && !isSharee && !isRequester) {
                                    connectToDevice(result.getDevice(), false);
                                }
                            }
                        }
                    }
                }
            });
        } else {
            // Same decisions as the Lollipop path, with the device and the raw scan record handed
            // in directly.
            FoboApplication.instance.getBluetoothHelper().startLeScan(new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
                    String remoteAddress = FoboApplication.instance.getBluetoothHelper().stripColons(bluetoothDevice.getAddress());
                    if (deviceAddress.equals(remoteAddress)) {
                        String scanRecordHex = FoboApplication.instance.getBluetoothHelper().toHex(scanRecord);
                        if (scanRecordHex.contains("E0FB")) {
                            Log.e("GroupSearch", "Connect IS MAX");
                            if (isGroupSearch && !isRequester) {
                                connectToDevice(bluetoothDevice, true);
                            } else {
                                boolean tagExists = currentUser.hasBda(remoteAddress);
                                TagModel t = currentUser.getTag(deviceAddress, false);
                                if (tagExists) {
                                    if (t != null && t.getProperty("airpair") != null) {
                                        t.connect(bluetoothDevice, deviceAddress, true);
                                        return;
                                    }

                                }
                            }
                        } else if (scanRecordHex.contains("0416")) {
                            Log.e("GroupSearch", "Connect IS BRIDGE");
                            boolean tagExists = currentUser.hasBda(remoteAddress);
                            boolean typeConnecting = scanRecordHex.substring(28, 30).equals("01");
                            TagModel t = currentUser.getTag(deviceAddress, false);
                            if (tagExists) {
                                if (t != null && t.getProperty("airpair") != null) {
                                    t.connect(bluetoothDevice, deviceAddress, false);
                                    return;
                                }
                            }
                            if (!typeConnecting) {
                                String currentUserId = FoboApplication.instance.getAuthHelper().getEmail();
                                synchronized (ShareeTag.getTags()) {
                                    ArrayList<ShareeTag> tags = ShareeTag.getTags();
                                    for (int i = 0; i < tags.size(); i++) {
                                        if (!tags.get(i).getProperty("airpair").equals(airpairId)) {
                                            continue;
                                        }
                                        shareTag = ShareeTag.obtainTag("SHARE::" + airpairId + "::" + currentUserId);
                                        Log.e("Sharee Connect", airpairId);
                                        if (shareTag != null) {
                                            tagSession = shareTag.getTag();
                                            if (shareTag.isConnected()) {
                                                updateBeepState(true);
                                            } else {
                                                updateBeepState(false);
                                            }
                                            shareTag.registerConnectionCallback(new ShareeTag.ShareeConnectionCallback() {

                                                @Override
                                                public void onConnected() {
                                                    isTagConnected = true;
                                                    updateBeepState(true);
                                                }

                                                @Override
                                                public void onDisconnected() {
                                                    isTagConnected = false;
                                                    updateBeepState(false);
                                                }

                                                @Override
                                                public void onRssi(int rssi) {
                                                    updateSignalStrength(rssi);
                                                }

                                                @Override
                                                public void onBattery(int i) {
                                                    Log.e("Battery", "" + i);
                                                }

                                                @Override
                                                public void onFirmware(String firmwareVersion) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (isSharee) {
                                                                shareTag.setFeature(beepMode);
                                                            } else {
                                                                tagSession.setFeature(beepMode);
                                                            }
                                                            beepButton.setText(getString(R.string.map_beep));
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onDontMoveStart(long l) {

                                                }

                                                @Override
                                                public void onDontMoveDisconnect() {

                                                }

                                                @Override
                                                public void onFeatureChanged(int i) {

                                                }

                                                @Override
                                                public void onReady(Boolean aBoolean) {

                                                }

                                                @Override
                                                public void onTimeout() {

                                                }

                                                @Override
                                                public void onLastSeen(int i) {

                                                }

                                                @Override
                                                public void onOwnerCall(Boolean aBoolean) {

                                                }

                                                @Override
                                                public void onRingChanged(Boolean aBoolean) {

                                                }

                                            });
                                            isSharee = true;
                                            shareTag.connect(bluetoothDevice, deviceAddress, false);
                                        }
                                        break;
                                    }
                                }
                                if (isGroupSearch && !isSharee && !isRequester) {
                                    connectToDevice(bluetoothDevice, false);
                                }
                            }
                        }
                    }


                }
            });
        }
    }

    /**
     * During a running group search, leaving needs confirmation: OK reports the search ended, as
     * found when the tag is connected, with this user's role, and opens the main screen; the
     * cancel button does nothing. Outside a search the saved beepMode is written back to the tag
     * before the main screen opens with the airpair extra.
     */
    @Override
    public void onBackPressed() {
        if (isGroupSearch) {
            if (isSearching) {
                if (isTagConnected) {
                    DialogManager.showConfirmDialog(this, getString(R.string.dialog_button_ok),
                            getString(R.string.dialog_button_cancel_upperCase),
                            getString(R.string.confirm_cancel_groupSearch_found),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // true reports the tag found, since a link to it is up.
                                    FoboApplication.instance.getGroupSearchHelper().updateGroupSearchStatus(airpairId, true, isRequester);
                                    isSearching = false;
                                    cancelIcon.setVisibility(View.GONE);
                                    openActivity(FoboMainActivity.class);
                                }
                            },
                            null);
                } else {
                    DialogManager.showConfirmDialog(this, getString(R.string.dialog_button_ok),
                            getString(R.string.dialog_button_cancel_upperCase),
                            getString(R.string.confirm_cancel_groupSearch_disconnected),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // false reports the search ended without the tag being found.
                                    FoboApplication.instance.getGroupSearchHelper().updateGroupSearchStatus(airpairId, false, isRequester);
                                    isSearching = false;
                                    cancelIcon.setVisibility(View.GONE);
                                    openActivity(FoboMainActivity.class);
                                }
                            },
                            null);
                }

            } else {
                openActivity(FoboMainActivity.class);
            }
        } else if (isSharee) {
            shareTag.setFeature(beepMode);
        } else {
            tagSession.setFeature(beepMode);
        }

        // Exits outside a group search pass the airpair to the main screen; group-search exits
        // were handled above.
        if (!isGroupSearch) {
            Bundle bdl = new Bundle(1);
            bdl.putString("airpair", airpairId);
            openActivityWithExtras(FoboMainActivity.class, bdl);
        }
    }

    /**
     * Handle navigation to parent activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow takes the same path as the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Builds the candidate list for a new group search. With no search running and the tag
            // currently connected, a warning is shown and nothing else happens; without internet
            // another warning is shown. Otherwise sharees listed in the tag's shareList come
            // first, then helpers not already listed by email, each marked notselected, and no
            // candidates at all gives a warning instead of the dialog.
            case R.id.ivGroupSearch:
                boolean ready = true;
                int candidateCount = 0;
                if (!isSearching && isSharee) {
                    if (shareTag.isConnected()) {
                        ready = false;
                        String tagDisconnected = getString(R.string.groupseach_tag_disconnected);
                        String errorMessageTitle = getString(R.string.dialog_title_warning);
                        DialogManager.showWarningDialog(MapActivity.this, errorMessageTitle, tagDisconnected, null);
                    }
                } else if (!isSearching && !isSharee) {
                    if (tagSession.isConnected()) {
                        ready = false;
                        String tagDisconnected = getString(R.string.groupseach_tag_disconnected);
                        String errorMessageTitle = getString(R.string.dialog_title_warning);
                        DialogManager.showWarningDialog(MapActivity.this, errorMessageTitle, tagDisconnected, null);
                    }
                }
                if (ready) {
                    if (!FoboApplication.instance.getInternetHelper().isReady(this)) {
                        String noInternet = getString(R.string.groupseach_tag_internet);
                        String errorMessageTitle = getString(R.string.dialog_title_warning);
                        DialogManager.showWarningDialog(MapActivity.this, errorMessageTitle, noInternet, null);
                    } else {
                        shareeNames = new ArrayList<>();
                        shareeEmails = new ArrayList<>();
                        shareeStatuses = new ArrayList<>();
                        shareeTypes = new ArrayList<>();
                        FoboApplication.instance.getAuthHelper().getDatabase().getProperty("email").toString();
                        List<String> shareList = new ArrayList<>();
                        // shareList holds sharee emails stored on the tag document; a missing list
                        // counts as empty.
                        if (tagSession.getProperty("shareList") != null)
                            shareList = (ArrayList<String>) tagSession.getProperty("shareList");
                        if (shareList.size() > 0) {
                            Query q = FoboApplication.instance.getDatabaseHelper().getShareeView().createQuery();
                            q.setPrefetch(true);
                            try {
                                for (QueryRow row : q.run()) {
                                    Document document = row.getDocument();
                                    // A share document has to be owned by this user and belong to
                                    // this airpair.
                                    if (document != null && currentUser.getProperty("email").equals(document.getProperty("owner"))
                                            && document.getProperty("airpair").equals(airpairId)) {
                                        if (shareList.contains((String) document.getProperty("sharee"))) {
                                            shareeNames.add((String) document.getProperty("name"));
                                            shareeEmails.add((String) document.getProperty("sharee"));
                                            shareeStatuses.add("notselected");
                                            shareeTypes.add("sharee");
                                            candidateCount++;
                                        }
                                    }
                                }
                            } catch (CouchbaseLiteException e) {
                                e.printStackTrace();
                            }
                        }

                        Query q2 = FoboApplication.instance.getDatabaseHelper().getAllHelpersView().createQuery();
                        q2.setPrefetch(true);
                        try {
                            for (QueryRow row : q2.run()) {
                                Document document = row.getDocument();
                                if (document.getProperty("helper") != null) {
                                    Map<String, Object> helper = (Map<String, Object>) document.getProperty("helper");
                                    // Helpers are keyed by email, so someone already added as a
                                    // sharee is not added twice.
                                    if (!shareeEmails.contains((String) helper.get("email"))) {
                                        shareeNames.add((String) helper.get("name"));
                                        shareeEmails.add((String) helper.get("email"));
                                        shareeStatuses.add("notselected");
                                        shareeTypes.add("helper");
                                        candidateCount++;
                                    }
                                }
                            }
                        } catch (CouchbaseLiteException e) {
                            e.printStackTrace();
                        }

                        if (candidateCount == 0) {
                            String noHelper = getString(R.string.groupsearch_no_helper_sharee);
                            String errorMessageTitle = getString(R.string.dialog_title_warning);
                            DialogManager.showWarningDialog(MapActivity.this, errorMessageTitle, noHelper, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                        } else {
                            // The dialog receives the candidates plus the tag's details and
                            // last-known point. Confirming makes this user the requester and
                            // creates the GSM:: master document with a found listener; cancelling
                            // only clears the searching state and hides the cancel icon.
                            DialogManager.showGroupSearchDialog(this, shareeNames, shareeEmails, shareeStatuses, shareeTypes,
                                    airpairId, deviceAddress, isBridge ? "bridge" : "max", tagSession.getProperty("name").toString(), lastDisconnected, lastLat, lastLng, lastAccuracy, isSearching, new GroupSearchDialog.SelectionListener() {
                                        @Override
                                        public void onSelectionChanged(boolean isSearch) {
                                            if (isSearch) {
                                                isSearching = true;
                                                isGroupSearch = true;
                                                isRequester = true;
                                                String masterSessionId = "GSM::" + airpairId + "::" + FoboApplication.instance.getAuthHelper().getEmail();
                                                masterSession = GroupSearchMaster.getOrCreateMaster(masterSessionId, isRequester);
                                                masterSession.registerStatusUi(new GroupSearchMaster.MasterHelperListener() {
                                                    @Override
                                                    public void onHelperChanged(String status, String helperName, String airpair, String tagName) {
                                                        if (status.equals("found") && !masterSession.getProperty("status").toString().equals("found")) {
                                                            masterSession.deregisterStatusUi();
                                                            String groupSearchFound = String.format(getString(R.string.tag_name),
                                                                    tagName) + " " + String.format(getString(R.string.found_by), helperName);
                                                            String foundtitle = getString(R.string.dialog_title_warning);
                                                            DialogManager.showWarningDialog(MapActivity.this, foundtitle,
                                                                    groupSearchFound, new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                                            openActivity(FoboMainActivity.class);
                                                                        }
                                                                    });
                                                        }
                                                    }
                                                });
                                                cancelIcon.setVisibility(View.VISIBLE);
                                            } else {
                                                isSearching = false;
                                                cancelIcon.setVisibility(View.INVISIBLE);
                                            }

                                        }
                                    });

                        }

                    }
                }


                break;
            case R.id.ivAR:
                // Turning AR off undoes what turning it on set up: sensor listeners, refresh
                // timer, preview view and camera.
                if (arActive) {
                    arActive = false;
                    arIcon.setImageResource(R.drawable.map_ar);
                    arLayout.setVisibility(View.GONE);
                    mapLayout.setVisibility(View.VISIBLE);
                    sensorManager.unregisterListener(this);
                    arRefreshTimer.cancel();
                    cameraContainer.removeView(cameraPreview);
                    camera.release();
                } else {
                    // showAlert false means AR may open. With no search running, AR opens only
                    // while the tag is not connected; during a search it opens only while the
                    // direct link is not up. Every blocked case shows the warning instead.
                    boolean showAlert = true;
                    if (!isSearching && isSharee) {
                        if (!shareTag.isConnected()) {
                            showAlert = false;
                        } else {
                            String errorMessage = getString(R.string.ar_tag_disconnected);
                            String errorMessageTitle = getString(R.string.dialog_title_warning);
                            DialogManager.showWarningDialog(MapActivity.this, errorMessageTitle, errorMessage, null);
                        }
                    } else if (!isSearching && !isSharee) {
                        if (!tagSession.isConnected()) {
                            showAlert = false;
                        } else {
                            String errorMessage = getString(R.string.ar_tag_disconnected);
                            String errorMessageTitle = getString(R.string.dialog_title_warning);
                            DialogManager.showWarningDialog(MapActivity.this, errorMessageTitle, errorMessage, null);
                        }
                    } else if (isSearching && isTagConnected) {
                        String errorMessage = getString(R.string.ar_tag_disconnected);
                        String errorMessageTitle = getString(R.string.dialog_title_warning);
                        DialogManager.showWarningDialog(MapActivity.this, errorMessageTitle, errorMessage, null);
                    } else {
                        showAlert = false;
                    }
                    if (!showAlert) {

                        arIcon.setImageResource(R.drawable.map_mapview);
                        arActive = true;
                        arLayout.setVisibility(View.VISIBLE);
                        mapLayout.setVisibility(View.GONE);
                        // Same setup as the AR block in onResume: sensors, AR views, heading
                        // reset, location callback, camera and preview.
                        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                        if (rotationSensor == null) {
                            accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                            magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                        }
                        arTargetView = (ARTargetView) findViewById(R.id.drawSurfaceView);
                        leftArrow = findViewById(R.id.left);
                        rightArrow = findViewById(R.id.right);
                        azimuthDegrees = Double.valueOf(0.0);
                        updateDistanceLabel(FoboApplication.instance.getGpsHelper().getLatitude(), FoboApplication.instance.getGpsHelper().getLongitude(), lastLat, lastLng);
                        FoboApplication.instance.getGpsHelper().setLocationCallback(new LocationTracker.LocationCallback() {
                            @Override
                            public void onLocationUpdate(Location loc) {
                                currentLat = loc.getLatitude();
                                currentLng = loc.getLongitude();
                                updateDistanceLabel(currentLat, currentLng, lastLat, lastLng);
                                if (arTargetView != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            arTargetView.setUserLocation(currentLat, currentLng);
                                            arTargetView.invalidate();
                                        }
                                    });
                                }
                                bearingDegrees = computeBearing();
                            }
                        });
                        if (rotationSensor == null) {
                            // sampling period in microseconds
                            sensorManager.registerListener(this, accelerometerSensor, 500000);
                            sensorManager.registerListener(this, magneticSensor, 500000);
                        }
                        sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
                        camera = Camera.open();
                        camera.setDisplayOrientation(90);
                        Camera.Parameters parameters = camera.getParameters();
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        camera.setParameters(parameters);

                        cameraPreview = new CameraPreview(this, camera);
                        cameraContainer = (FrameLayout) findViewById(R.id.camera_preview);
                        cameraContainer.addView(cameraPreview);
                        arRefreshTimer = new Timer();
                        TimerTask arRefreshTimerTask = new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }
                        };

                        arRefreshTimer.schedule(arRefreshTimerTask, 500, 500);
                    }

                }
                break;
            case R.id.ivNavigate:
                // selectedMarker is set by the marker click listener, so this icon only works
                // after a marker was tapped. The tag name is used as the label; a group-search
                // helper without the shared tag has only the search's tag name.
                String uri = "http://maps.google.com/maps?q=loc:" + String.valueOf(selectedMarker.getPosition().latitude) + "," + String.valueOf(selectedMarker.getPosition().longitude) + " (" + (tagSession != null ? tagSession.getProperty("name") : groupSession.getProperty("tagName")) + ")";
                // ACTION_VIEW on the maps URL opens whichever app handles it, with a loc: query of
                // lat,lng and the label in parentheses.
                Intent nav = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(uri));
                startActivity(nav);

                break;

            case R.id.btnBeep:
                // The button's own label holds the beep state: beep means off, so this press turns
                // beeping on with feature 1 and relabels the button to stop.
                if (beepButton.getText().equals(getString(R.string.map_beep))) {
                    // In a group search only bridge tags act: a sharee sets feature 1 on shareTag,
                    // a requester on tagSession, and a helper writes on through the direct link if
                    // one exists. Non-bridge group searches change only the label.
                    if (isGroupSearch) {
                        if (isBridge) {
                            if (isSharee) {
                                shareTag.setFeature(1);
                            } else {
                                if (isRequester) {
                                    tagSession.setFeature(1);
                                } else {
                                    if (gattConnection != null) {
                                        gattConnection.writeOn();
                                    }
                                }
                            }
                        }
                    } else {
                        if (isSharee) {
                            shareTag.setFeature(1);
                        } else {
                            tagSession.setFeature(1);
                        }
                    }
                    beepButton.setText(getString(R.string.map_stop_beep));
                } else {
                    // Stopping mirrors starting: the feature goes back to beepMode, or the direct
                    // link gets the off command.
                    if (isGroupSearch) {
                        if (isBridge) {
                            if (isSharee) {
                                shareTag.setFeature(beepMode);
                            } else {
                                if (isRequester) {
                                    tagSession.setFeature(beepMode);
                                } else {
                                    if (gattConnection != null) {
                                        gattConnection.writeOff();
                                    }
                                }
                            }
                        }
                    } else {
                        if (isSharee) {
                            shareTag.setFeature(beepMode);
                        } else {
                            tagSession.setFeature(beepMode);
                        }
                    }
                    beepButton.setText(getString(R.string.map_beep));
                }
                break;

            case R.id.ivSearch:
                // showCancel is true only for a connected helper; a requester never gets it.
                boolean showCancel = isTagConnected;
                if (isRequester) {
                    showCancel = false;
                }
                actionChooser = DialogManager.showGroupSearchActionPickerDialog(this,
                        getString(R.string.title_choose_action),
                        R.array.search_option, showCancel,
                        new ChoiceDialog.OnOptionSelectedListener() {
                            @Override
                            public void onOptionSelected(int option) {
                                switch (option) {
                                    // Option 0 ends the search as found, option 1 as not found.
                                    // isSearching is cleared first, so the following onBackPressed
                                    // goes straight to the main screen without a second
                                    // confirmation.
                                    case 0: {
                                        FoboApplication.instance.getGroupSearchHelper().updateGroupSearchStatus(airpairId, true, isRequester);
                                        isSearching = false;
                                        cancelIcon.setVisibility(View.GONE);
                                        onBackPressed();
                                        break;
                                    }
                                    case 1: {
                                        FoboApplication.instance.getGroupSearchHelper().updateGroupSearchStatus(airpairId, false, isRequester);
                                        isSearching = false;
                                        cancelIcon.setVisibility(View.GONE);
                                        onBackPressed();
                                        break;
                                    }
                                }
                            }
                        });
                break;
        }
    }

    /**
     * Releases everything tied to the visible screen: status listeners, the direct GATT link, the
     * RSSI timer and, with AR on, sensors, refresh timer and camera. arActive itself is kept so
     * onResume can rebuild AR. The targeted scan started by registerBluetoothScanCallback is
     * stopped, the Bluetooth helper's listener reset and a fresh scan started, and GPS callbacks
     * are detached.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.e(logTag, "onPause Clear");
        if (masterSession != null) {
            masterSession.deregisterStatusUi();
        }
        if (groupSession != null) {
            groupSession.clearUi();
        }
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            // Nulling the reference means a second pause does not disconnect again.
            bluetoothGatt = null;
        }
        if (pollTimer != null) {
            // Cancelled but kept, so the next ready event replaces it with a new Timer.
            pollTimer.cancel();
            pollTimer.purge();
        }
        if (arActive) {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
            arRefreshTimer.cancel();
            cameraContainer.removeView(cameraPreview);
            camera.release();
        }
        FoboApplication.instance.getBluetoothHelper().stopScan();
        FoboApplication.instance.getBluetoothHelper().resetListener();
        FoboApplication.instance.getBluetoothHelper().startFreshScan();
        FoboApplication.instance.getGpsHelper().clearLocationCallback();
        Log.e("GroupSeach", "deregisterBluetoothScanCallback");
    }

    /**
     * With a group search still open, the activity reports it ended unfound: for a requester whose
     * master is still requested, or for a helper whose session is still accepted. The master is
     * checked first, so when both exist only the master's status is considered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isGroupSearch) {
            Log.e(logTag, "onDestroy Clear All");
            if (masterSession != null) {
                if (masterSession.getProperty("status") != null &&
                        (masterSession.getProperty("status").equals("requested"))) {
                    FoboApplication.instance.getGroupSearchHelper().updateGroupSearchStatus(airpairId, false, isRequester);
                }
            } else if (groupSession != null) {
                if (groupSession.getProperty("status") != null &&
                        (groupSession.getProperty("status").equals("accepted"))) {
                    FoboApplication.instance.getGroupSearchHelper().updateGroupSearchStatus(airpairId, false, isRequester);
                }
            }
        }
    }


    /**
     * Turns sensor events into a compass heading in [0, 360) and hands the old and new heading to
     * updateArTarget. Without a rotation-vector sensor it keeps the latest accelerometer and
     * magnetometer arrays and derives the heading from their rotation matrix; otherwise it uses
     * the rotation vector alone. getOrientation gives azimuth in radians from -π to π, so -90
     * degrees becomes 270.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (rotationSensor == null) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                accelerometerValues = sensorEvent.values;
            }

            if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticValues = sensorEvent.values;
            }

            if (accelerometerValues != null && magneticValues != null) {
                float[] outR = new float[9];
                float[] I = new float[9];

                // getRotationMatrix returns false on failure, for instance in free fall, and the
                // heading is then left unchanged.
                boolean success = SensorManager.getRotationMatrix(outR, I, accelerometerValues, magneticValues);

                if (success) {
                    previousAzimuth = azimuthDegrees;
                    float[] orientationValues = new float[3];
                    SensorManager.getOrientation(outR, orientationValues);
                    synchronized (azimuthDegrees) {
                        azimuthDegrees = Math.toDegrees(orientationValues[0]);

                        // fix for negative values...
                        azimuthDegrees = azimuthDegrees < 0 ? azimuthDegrees + 360 : azimuthDegrees;
                        updateArTarget(previousAzimuth, azimuthDegrees);
                    }
                }
                Log.e("AR", "Azimuth Sensor: " + azimuthDegrees + " vs " + previousAzimuth);
            }
        } else {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                previousAzimuth = azimuthDegrees;
                float[] orientation = new float[3];
                float[] R = new float[9];
                SensorManager.getRotationMatrixFromVector(R, sensorEvent.values);
                SensorManager.getOrientation(R, orientation);
                // Adding 360 before the modulo maps -90 to 270 and leaves 45 as 45.
                azimuthDegrees = (Math.toDegrees(orientation[0]) + 360) % 360;
                updateArTarget(previousAzimuth, azimuthDegrees);
            }
        }
    }

    /**
     * Update the AR Target View rotation according to the azimuth.
     */
    public void updateArTarget(double previousAzimuth, final double currentAzimuthDegrees) {

        // The bearing is recomputed on every sensor event, so GPS updates between events are
        // picked up. Example: bearing 90 gives the window 50 to 130; a heading of 100 lies inside
        // it, so the target view is shown and rotated to 100.
        bearingDegrees = computeBearing();

        // computeViewRange is called once per end of the window; both calls return the same pair.
        double minAngle = computeViewRange(bearingDegrees).get(0);
        double maxAngle = computeViewRange(bearingDegrees).get(1);

        Log.e("AR", currentAzimuthDegrees + " (MinAngle: " + minAngle +
                ",MaxAngle:" + maxAngle + ")");

        // update view.
        if (isTargetInView(minAngle, maxAngle, currentAzimuthDegrees)) {
            if (arTargetView != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        arTargetView.setVisibility(View.VISIBLE);
                        arTargetView.setAzimuth((float) currentAzimuthDegrees);
                        arTargetView.invalidate();
                    }
                });

            }
        } else {
            if (arTargetView != null) {
                arTargetView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Check to see if the angle falls within a specific threshold.
     *
     * @param minAngle               minimum angle
     * @param maxAngle               maximum angle
     * @param currentAzimuthDegrees  device direction
     */
    private boolean isTargetInView(double minAngle, double maxAngle, double currentAzimuthDegrees) {
        // When the window crosses north, min is larger than max, so max is moved past 360 to make
        // one continuous range. Example: bearing 10 gives 330 and 50, handled as 330 to 410.
        if (minAngle > maxAngle) {
            maxAngle = maxAngle + 360;
        }

        // compassTarget is the heading minus the window centre. More than 5 degrees positive
        // lights the right arrow, more than 5 negative the left, and differences beyond ±180 are
        // read the short way round. Example: centre 370 with heading 5 gives -365, below -180, so
        // the right arrow lights.
        double avgAngle = (minAngle + maxAngle) / 2;
        double compassTarget = currentAzimuthDegrees - avgAngle;

        // check on which side of the current azimuth the marker lies.
        if ((compassTarget > 5 && compassTarget <= 180) || compassTarget < -180) {
            // highlight the right arrow.
            updateArrowHighlight(-1);
        } else if ((compassTarget < -5 && compassTarget >= -180) || compassTarget > 180) {
            // highlight the left arrow.
            updateArrowHighlight(1);
        }

        // does the current azimuth fall between the min and max angles?
        if (currentAzimuthDegrees > minAngle && currentAzimuthDegrees < maxAngle) {
            // Inside the window both arrows are hidden, overriding the highlight set above; the
            // bounds are exclusive, so a heading exactly on min or max counts as outside.
            updateArrowHighlight(0);
            return true;
        } else if ((currentAzimuthDegrees < minAngle && currentAzimuthDegrees < maxAngle)) {
            // For a window moved past 360, a small heading is tested again with 360 added: heading
            // 5 becomes 365, inside 330 to 410, so the target is in view.
            if ((currentAzimuthDegrees + 360) > minAngle && (currentAzimuthDegrees + 360) < maxAngle) {
                updateArrowHighlight(0);
                return true;
            }

        }

        return false;
    }

    /**
     * Return the min and max angle we want our marker to be
     * between based on the field of view around the given angle.
     *
     * @param centerAngle center angle
     */
    private List<Double> computeViewRange(double centerAngle) {

        // Returns [min, max] as the centre minus and plus fieldOfViewDegrees, each folded into [0,
        // 360). Example: centre 350 gives 310 and 390, and 390 folds to 30, so min 310 exceeds max
        // 30; isTargetInView handles that order.
        double minAngle = centerAngle - MapActivity.fieldOfViewDegrees;
        double maxAngle = centerAngle + MapActivity.fieldOfViewDegrees;

        // ensure that angles are between [0, 360)
        if (minAngle < 0) {
            minAngle = minAngle + 360;
        }

        if (maxAngle >= 360) {
            maxAngle = maxAngle - 360;

        }

        List<Double> response = new ArrayList<>();
        response.clear();
        response.add(minAngle);
        response.add(maxAngle);

        return response;

    }


    /**
     * Bearing in degrees clockwise from north from the current GPS fix to the target, treating the
     * latitude and longitude differences as plain y and x. The signs choose the quadrant: dLat 1,
     * dLng 1 gives 45; dLat -1, dLng 1 gives 135; dLat -1, dLng -1 gives 225; dLat 1, dLng -1
     * gives 315. When both points coincide, 0/0 gives NaN and no branch matches, so NaN is
     * returned.
     */
    public double computeBearing() {
        double x;
        double y;
        x = lastLat - currentLat;
        y = lastLng - currentLng;
        x = Math.abs(x);
        y = Math.abs(y);
        // The absolute differences make this angle lie in 0..90 degrees. Equal latitudes give y/x
        // as infinity, and the result is 90; a target on an axis falls in the quadrant that
        // follows it clockwise (due south 180, due west 270).
        double totalAngle = Math.toDegrees(Math.atan(y / x));
        double angleBearing = totalAngle;

        if (lastLat - currentLat > 0 && lastLng - currentLng > 0) {
            //destination lies in first quadrant
            angleBearing = totalAngle;
        } else if (lastLat - currentLat < 0 && lastLng - currentLng >= 0) {
            //destination lies in second quadrant
            angleBearing = 180.0 - totalAngle;
        } else if (lastLat - currentLat <= 0 && lastLng - currentLng < 0) {
            //destination lies in third quadrant
            angleBearing = 180.0 + totalAngle;
        } else if (lastLat - currentLat > 0 && lastLng - currentLng < 0) {
            //destination lies in fourth quadrant
            angleBearing = 360.0 - totalAngle;
        }

        return angleBearing;
    }

    /**
     * Straight-line distance in metres from Location.distanceTo. Over 1000 m it shows kilometres
     * through the shared format with pattern ##.##, which stays set for later users, and rounding
     * follows whichever mode was last set: 1534.7 m gives 1.53 km under half-up and 1.54 km under
     * ceiling. Up to 1000 m it rounds to whole metres, so 347.6 m shows as 348 m and exactly 1000
     * as 1000 m. Nothing is shown before the AR view exists.
     */
    public void updateDistanceLabel(double locLat, double locLng, double tagLat, double tagLng) {
        Location locationA = new Location("locationA");
        locationA.setLatitude(locLat);
        locationA.setLongitude(locLng);
        Location locationB = new Location("locationB");
        locationB.setLatitude(tagLat);
        locationB.setLongitude(tagLng);
        double distance = locationA.distanceTo(locationB);
        if (arTargetView != null) {
            if (distance > 1000) {
                decimalFormat.applyPattern("##.##");
                arTargetView.setTarget(lastLat, lastLng, decimalFormat.format(distance / 1000) + " km");
            } else {
                double distanceInMeters = Math.round(distance);
                arTargetView.setTarget(lastLat, lastLng, String.valueOf((int) distanceInMeters) + " m");
            }
        }
    }

    /**
     * @param direction 0 hides both arrows, 1 highlights the left arrow, -1 highlights the right arrow
     */
    private void updateArrowHighlight(final int direction) {
        // Runs on the UI thread; the highlighted arrow gets half opacity and the other is hidden,
        // and any other direction, such as 0, hides both.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (direction) {
                    case -1:
                        leftArrow.setAlpha(0f);
                        rightArrow.setAlpha(0.5f);
                        break;
                    case 1:
                        leftArrow.setAlpha(0.5f);
                        rightArrow.setAlpha(0f);
                        break;
                    default:
                        leftArrow.setAlpha(0f);
                        rightArrow.setAlpha(0f);
                        break;
                }
            }
        });
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Surface that shows the camera preview while AR is on. Its callbacks attach the camera, start
     * the preview and schedule an autofocus task that first runs after one second, and stop that
     * work again when the surface changes or goes away. The activity owns the camera and opens and
     * releases it.
     */
    public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

        private SurfaceHolder holder;
        /**
         * The activity's camera; this view never opens or releases it.
         */
        private Camera camera;

        /**
         * Replaced on every start or restart of the preview, since a cancelled Timer cannot be
         * reused.
         */
        private Timer focusTimer;
        private TimerTask focusTask;

        public CameraPreview(Context context, Camera camera) {
            super(context);
            this.camera = camera;
            this.holder = this.getHolder();
            // Registering for the callbacks makes surfaceCreated attach the camera as soon as the
            // surface exists.
            this.holder.addCallback(this);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();

                // Every five seconds the camera will focus automatically.
                focusTimer = new Timer();
                focusTask = new CameraPreview.AutoFocusTask();
                focusTimer.schedule(focusTask, 1000, 5000);

            } catch (IOException e) {
                Log.e("AR", "Error setting camera preview: " + e.getMessage());
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            try {
                focusTimer.cancel();
                camera.cancelAutoFocus();
                camera.stopPreview();
            } catch (Exception e) {
                // ignore: tried to stop a non-existent preview
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // No surface yet, so there is nothing to restart.
            if (this.holder.getSurface() == null) {
                return;
            }

            // Stop preview before making changes
            try {
                focusTimer.cancel();
                camera.cancelAutoFocus();
                camera.stopPreview();
            } catch (Exception e) {
                // ignore: tried to stop a non-existent preview
            }

            // Restart the preview
            try {
                camera.setPreviewDisplay(this.holder);
                camera.startPreview();

                // Every five seconds the camera will focus automatically.
                focusTimer = new Timer();
                focusTask = new CameraPreview.AutoFocusTask();
                focusTimer.schedule(focusTask, 1000, 5000);
            } catch (Exception e) {
                Log.e("AR", "Error starting camera preview: " + e.getMessage());
            }
        }

        /**
         * Runs on the timer's thread and asks the camera to autofocus; the result is only logged.
         */
        class AutoFocusTask extends TimerTask {

            @Override
            public void run() {
                Log.e("AR", "Auto focus task.");
                camera.autoFocus(new Camera.AutoFocusCallback() {

                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        Log.e("AR", "Auto focus " + (success ? "success" : "failed") + ".");
                    }
                });
            }
        }

    }

    /**
     * Custom Adapter for the information window for the MapView.
     */
    private class MarkerInfoWindow implements com.google.android.gms.maps.GoogleMap.InfoWindowAdapter {

        /**
         * A single inflated view is reused for every marker, and getInfoContents refills its
         * fields each time.
         */
        private final View infoWindowView = getLayoutInflater().inflate(R.layout.map_infowindow, null);

        @Override
        public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
            // Finds the stored sighting whose exact position equals the tapped marker and fills
            // coordinates, icon and time from the same index of markerLatLngs, markerLiveFlags and
            // markerTimestamps. The shared decimal format is switched to three decimals with
            // ceiling rounding, so 52.12301 shows as 52.124, and that setting stays for later
            // users of the same format.
            TextView tvLatLong = (TextView) infoWindowView.findViewById(R.id.tvLatLong);
            TextView tvDateTime = (TextView) infoWindowView.findViewById(R.id.tvDateTime);
            ImageView ivInfoIcon = (ImageView) infoWindowView.findViewById(R.id.ivInfoIcon);

            String latLon;
            String dateTime;
            // Every index builds a coordinate string, but only the matching one is written to the
            // view.
            for (int i = 0; i < markerLatLngs.size(); i++) {
                DecimalFormat decimalFormatter = (DecimalFormat) numberFormat;
                decimalFormatter.applyPattern("#.###");
                decimalFormatter.setRoundingMode(RoundingMode.CEILING);
                latLon = getString(R.string.map_latitude) + decimalFormatter.format(markerLatLngs.get(i).latitude) + ", " + getString(R.string.map_longitude) + decimalFormatter.format(markerLatLngs.get(i).longitude);
                if (marker.getPosition().equals(markerLatLngs.get(i))) {
                    //Live sightings get the angel icon, the last disconnect point gets the disconnect icon.
                    if (markerLiveFlags.get(i)) {
                        ivInfoIcon.setImageDrawable(getResources().getDrawable(R.drawable.map_angel));
                        // Timestamps are seconds, so multiplying by 1000 gives the milliseconds
                        // Date expects.
                        dateTime = getString(R.string.map_last_seen) + " " + dateFormat.format(new Date(markerTimestamps.get(i) * 1000));
                    } else {
                        ivInfoIcon.setImageDrawable(getResources().getDrawable(R.drawable.map_disconnect));
                        dateTime = getString(R.string.map_last_disconnect) + " " + dateFormat.format(new Date(markerTimestamps.get(i) * 1000));
                    }
                    tvLatLong.setText(latLon);
                    tvDateTime.setText(dateTime);
                }
            }


            return infoWindowView;
        }

        /**
         * Returning null keeps the map's default window frame and uses getInfoContents for its
         * body.
         */
        @Override
        public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
            return null;
        }

    }
}
