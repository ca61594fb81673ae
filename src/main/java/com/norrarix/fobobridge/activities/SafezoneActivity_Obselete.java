/*
 * Shows the signed-in owner's saved safe zones on a Google map and lets the user pick one, rename
 * it, change its radius, and save or delete it. onCreate loads each matching document into
 * parallel lists that share one index per zone. onMapReady then runs initMarkers, which turns
 * those lists into clustered markers and selects the zone at the device's rounded location, or
 * otherwise starts a new draft zone there. Save and delete act on the selected index, on zoneModel
 * and on the form values that updateRadius stores. A static edited flag, set by the name watcher
 * and the seek bar, makes back, home and marker taps ask before leaving a changed form. The nested
 * renderer, item and adapter classes draw the markers, the selected zone's circle and the zone's
 * time windows.
 */
package com.norrarix.fobobridge.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryRow;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.dialogs.DialogManager;
import com.norrarix.fobobridge.documents.SettingsDocument;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SafezoneActivity_Obselete extends BaseActivity implements OnMapReadyCallback {
    /**
     * zones, names, radii, lats, lngs, timezones, positions and items are parallel lists, so index
     * i in each describes the same zone. Any add or remove must touch all of them at the same
     * index, or later lookups by selectedIndex read another zone's data.
     */
    private List<SettingsDocument> zones = new ArrayList<>();
    private List<String> names = new ArrayList<>();
    private List<Float> radii = new ArrayList<>();
    private List<Double> lats = new ArrayList<>();
    private List<Double> lngs = new ArrayList<>();
    /**
     * Raw stored time windows per zone, each a map whose "start" and "duration" entries
     * TimeZoneAdapter reads.
     */
    private List<ArrayList<Map>> timezones = new ArrayList<>();
    /**
     * Filled by the TimeZoneAdapter constructor, which replaces both lists, so they always hold
     * the windows of the most recently built adapter plus one leading placeholder.
     */
    private ArrayList<Long> starts = new ArrayList<>();
    private ArrayList<Long> durations = new ArrayList<>();

    private String ownerEmail;
    /**
     * Device location taken from the intent extras; it decides which zone is preselected and where
     * a new draft zone is placed.
     */
    private double latitude, longitude;
    /**
     * Only checked for being positive, which with no stored zones decides whether a draft zone is
     * created at all.
     */
    private float accuracy;
    private String zoneName;
    /**
     * Values that saveSafeZoneOnClick writes; they change only through updateRadius, so the form,
     * seek bar and saved values stay in step.
     */
    private double lat, lng;
    private int radius;
    /**
     * Index into the parallel lists of the zone shown in the form; delete removes this index and
     * the renderer redraws its circle.
     */
    private int selectedIndex = 0;
    /**
     * Static, so the flag is shared by every instance of this activity and keeps its value from
     * one instance to the next.
     */
    private static boolean edited = false;
    private TimeZoneAdapter timeZoneAdapter;
    private GoogleMap map;
    private ClusterManager<SafeZoneItem> clusterManager;
    /**
     * Coordinates rounded to three decimals, used to match a zone to the device location and to a
     * tapped marker.
     */
    private List<LatLng> positions = new ArrayList<>();
    /**
     * Document that save and delete act on; it stays null when there is no stored zone and no
     * usable location.
     */
    private SettingsDocument zoneModel;
    private List<SafeZoneItem> items = new ArrayList<>();
    private List<Marker> circles = new ArrayList<>();
    private SeekBar radiusSeekBar;
    private EditText nameEditText;
    private Button saveButton;
    private Button deleteButton;
    private TextView radiusText;
    private RecyclerView timeZoneList;
    /**
     * Zone whose circle the seek bar resizes while it is dragged.
     */
    private SafeZoneItem selectedItem;
    private CircleOptions selectedCircleOptions;

    /**
     * Any text change while the watcher is attached marks the form edited, including setText calls
     * made by code, so code that fills the box detaches it first or attaches it only afterwards.
     */
    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            edited = true;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * Reads the owner and location, loads this owner's zones into the parallel lists, and asks for
     * the map; the markers are built later, in onMapReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_zone_obselete);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.label_title_safeZone);

        // Zones belong to the signed-in owner (the settings entry names no tag), so the owner's
        // email filters the documents below and names new zones.
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            ownerEmail = FoboApplication.instance.getAuthHelper().getEmail();
            // Bundle.getDouble and getFloat return 0 for a missing key, so a missing location
            // becomes 0,0 with accuracy 0.
            latitude = bundle.getDouble("latitude");
            longitude = bundle.getDouble("longitude");
            accuracy = bundle.getFloat("accuracy");
        }

        saveButton = (Button) findViewById(R.id.btSave);
        deleteButton = (Button) findViewById(R.id.btDelete);
        radiusText = (TextView) findViewById(R.id.tvRadius);
        // The form starts at the 100 m minimum until a zone is selected.
        radiusText.setText(String.format(getString(R.string.label_radius), "100m"));
        nameEditText = (EditText) findViewById(R.id.etName);
        radiusSeekBar = (SeekBar) findViewById(R.id.sbMeter);
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress values 0 to 99 all give the 100 m minimum; for example, progress 40
                // shows 100m.
                int meter = 100;
                if (progress < 100) {
                    meter = 100;
                    radiusText.setText(String.format(getString(R.string.label_radius), String.valueOf(meter) + "m"));
                } else {
                    // radius snaps to steps of 100 m, starting at 100 m
                    meter = 100 + progress / 100 * 100;
                    radiusText.setText(String.format(getString(R.string.label_radius), String.valueOf(meter) + "m"));
                    // For progress 250 the radius is 100 + 2 * 100 = 300 m; the secondary bar
                    // shows 300 while updateRadius sets the thumb to 200. That 200 triggers this
                    // listener again, gives 300 m again and sets the same progress, so the thumb
                    // settles on a multiple of 100.
                    seekBar.setSecondaryProgress(meter);
                }
                // Resizes the drawn circle while dragging by changing the item's own CircleOptions
                // and drawing it again.
                if (selectedItem != null) {
                    selectedItem.setCircle(selectedItem.getCircleOptions().radius(meter));
                }
                // Passes on the current name and coordinates unchanged, so only the radius changes
                // in the values that save will use.
                updateRadius(zoneName, meter, lat, lng);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                edited = true;
            }
        });
        // Rounds to three decimals with HALF_UP, and uses the US locale so the decimal separator
        // is always "." and Double.parseDouble can read the result; for example, 52.37649 becomes
        // 52.376.
        DecimalFormat coordinateFormat = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
        coordinateFormat.setRoundingMode(RoundingMode.HALF_UP);
        Query query = FoboApplication.instance.getDatabaseHelper().getSafeZoneView().createQuery();
        // Prefetch makes each row carry its document, which row.getDocument then returns.
        query.setPrefetch(true);
        try {
            // Scans the "safezone" documents and keeps only those whose "owner" is this user.
            for (QueryRow row : query.run()) {
                Document doc = row.getDocument();
                if (doc != null) {
                    if (ownerEmail.equals(doc.getProperty("owner"))) {
                        zones.add(new SettingsDocument(doc.getId()));
                        // Going through the string form parses numbers stored either as integers
                        // or as decimals.
                        float radius = new BigDecimal(doc.getProperty("radius").toString()).floatValue();
                        double lat = new BigDecimal(doc.getProperty("lat").toString()).doubleValue();
                        double lng = new BigDecimal(doc.getProperty("lng").toString()).doubleValue();
                        // The rounded position is the matching key; lats and lngs keep the exact
                        // values for drawing.
                        LatLng latlng = new LatLng(Double.parseDouble(coordinateFormat.format(lat)), Double.parseDouble(coordinateFormat.format(lng)));
                        positions.add(latlng);
                        String name = doc.getProperty("name").toString();
                        // Cast fails if the stored "timezones" is not a list of maps; a zone saved
                        // without any gets an empty list.
                        List<Map> timezones = (List<Map>) doc.getProperty("timezones");
                        this.timezones.add(timezones != null ? (ArrayList<Map>) timezones : new ArrayList<Map>());
                        radii.add(radius);
                        lats.add(lat);
                        lngs.add(lng);
                        names.add(name);
                    }
                }

            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        timeZoneList = (RecyclerView) findViewById(R.id.rVtimeZone);
        // Time windows scroll sideways in a single row.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        timeZoneList.setLayoutManager(layoutManager);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Every map-dependent step waits for onMapReady; until then map is null and
        // SafeZoneItem.setCircle cannot draw.
        mapFragment.getMapAsync(this);
    }

    /**
     * Single path for changing the form's radius: it updates the label, moves the thumb to meter -
     * 100 (100 m gives progress 0) and stores the name, radius and coordinates that save will use.
     */
    public void updateRadius(String name, int meter, double lat, double lng) {
        radiusText.setText(String.format(getString(R.string.label_radius), meter + "m"));
        radiusSeekBar.setProgress(meter - 100);
        radius = meter;
        zoneName = name;
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The lats list passed here is the same object initMarkers appends to, so its size in the
        // click listener includes any draft zone.
        initMarkers(lats);
    }

    /**
     * Builds the cluster manager and its click handling, creates one marker item per zone, and
     * chooses the initial selection and camera position.
     */
    private void initMarkers(final List<Double> lats) {
        clusterManager = new ClusterManager<>(this, map);
        clusterManager.setRenderer(new SafeZoneRenderer(this, map, clusterManager));
        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<SafeZoneItem>() {
            @Override
            public boolean onClusterItemClick(SafeZoneItem item) {
                Log.e("Edit?", "" + edited);
                // With a single zone there is nothing else to switch to, so the tap only gets the
                // map's default marker handling.
                if (lats.size() > 1) {
                    // Detached so selectItem's setText does not set edited; selectItem attaches it
                    // again, and so does staying on the edited zone.
                    nameEditText.removeTextChangedListener(nameWatcher);
                    if (edited) {
                        // Cleared before the dialog so a second tap does not prompt again. The
                        // form switches to the tapped zone only if the edits are not to be saved.
                        edited = false;
                        DialogManager.showConfirmDialog(SafezoneActivity_Obselete.this, getString(R.string.dialog_button_save_upperCase), getString(R.string.dialog_button_dont_save),
                                getString(R.string.dialog_save_setting),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        clearEdited();
                                        nameEditText.addTextChangedListener(nameWatcher);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        selectItem(item);
                                    }
                                });

                    } else {
                        selectItem(item);
                    }
                }
                // Returning false lets the map's default marker handling, such as showing the
                // title, run after this listener.
                return false;
            }
        });
        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<SafeZoneItem>() {
            @Override
            public boolean onClusterClick(Cluster<SafeZoneItem> cluster) {
                // Zooms to fit every zone inside the tapped cluster, with 10 percent of the screen
                // width as padding.
                LatLngBounds.Builder builder = LatLngBounds.builder();
                for (ClusterItem item : cluster.getItems()) {
                    builder.include(item.getPosition());
                }
                int padding = (int) (getResources().getDisplayMetrics().widthPixels * 0.1); // offset from edges of the map 10% of screen
                final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                map.moveCamera(cu);

                // Returning true stops the map's default handling of the cluster marker.
                return true;
            }
        });
        DecimalFormat coordinateFormat = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
        coordinateFormat.setRoundingMode(RoundingMode.HALF_UP);
        // Device location rounded the same way as the stored positions, so equals can match a zone
        // saved near the same spot.
        double currentLat = Double.parseDouble(coordinateFormat.format(latitude));
        double currentLng = Double.parseDouble(coordinateFormat.format(longitude));
        LatLng currentPosition = new LatLng(currentLat, currentLng);
        if (lats.size() > 0) {
            boolean found = false;
            for (int i = 0; i < lats.size(); i++) {
                double lat = lats.get(i);
                double lng = lngs.get(i);
                // The item gets the exact coordinates for clustering and drawing, the rounded one
                // for matching, and the name as both title and snippet.
                SafeZoneItem item = new SafeZoneItem(lat, lng, positions.get(i), names.get(i), names.get(i));
                items.add(item);
                clusterManager.addItem(item);
                Log.e("Draw", names.get(i) + "Lat: " + String.valueOf(lats.get(i)) + "Lng: " + String.valueOf(lngs.get(i)));
                // For example, a device at 52.37649 and a zone stored at 52.3761 both round to
                // 52.376 and match, making that zone the selection.
                if (currentPosition.equals(positions.get(i))) {
                    selectedItem = items.get(i);
                    zoneModel = zones.get(i);
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    selectedIndex = i;
                    nameEditText.setText(names.get(i));
                    nameEditText.addTextChangedListener(nameWatcher);
                    timeZoneAdapter = new TimeZoneAdapter(timezones.get(i), ownerEmail);
                    saveButton.setText(getString(R.string.dialog_button_save_upperCase));
                    deleteButton.setText(getString(R.string.dialog_button_delete));
                    deleteButton.setTag("delete");
                    // The selected zone is the only one drawn with a circle: green outline and
                    // half-transparent red fill, sized by its stored radius.
                    selectedCircleOptions = new CircleOptions().center(new LatLng(lats.get(i), lngs.get(i)))
                            .radius(radii.get(i).intValue()) // In meters
                            .strokeWidth(5)
                            .strokeColor(Color.GREEN)
                            .fillColor(Color.argb(128, 255, 0, 0))
                            .visible(true);

                    item.setCircle(selectedCircleOptions);
                    // Seeds the form values that save will write with the matched zone's name,
                    // radius and exact coordinates.
                    updateRadius(names.get(i), radii.get(i).intValue(), lats.get(i), lngs.get(i));
                    found = true;
                }
            }
            // Stored zones exist but none is at the device location, so a draft zone is appended
            // after them at the device location.
            if (!found) {
                LatLng defaultPosition = new LatLng(latitude, longitude);
                LatLng roundedPosition = new LatLng(Double.parseDouble(coordinateFormat.format(latitude)), Double.parseDouble(coordinateFormat.format(longitude)));
                // Appending to positions, and below to every other list, keeps the draft at the
                // same last index in all of them.
                positions.add(roundedPosition);
                map.moveCamera(CameraUpdateFactory.newLatLng(defaultPosition));
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // The document id embeds the rounded coordinates, e.g.
                // "SAFEZONE::<ownerEmail>::52.376,4.894".
                zoneModel = new SettingsDocument("SAFEZONE::" + ownerEmail + "::" + currentLat + "," + currentLng);
                zones.add(zoneModel);
                names.add("");
                // The draft starts at 100 m, the seek bar minimum.
                radii.add(100f);
                lats.add(latitude);
                lngs.add(longitude);
                timezones.add(new ArrayList<Map>());
                SafeZoneItem item = new SafeZoneItem(latitude, longitude, roundedPosition, names.get(zones.size() - 1), names.get(zones.size() - 1));
                items.add(item);
                clusterManager.addItem(item);
                selectedItem = item;
                selectedIndex = zones.size() - 1;
                nameEditText.setText("");
                nameEditText.addTextChangedListener(nameWatcher);
                // A draft shows Add and Cancel; the "cancel" tag makes the delete button act like
                // back.
                saveButton.setText(getString(R.string.dialog_button_add));
                deleteButton.setText(getString(R.string.dialog_button_cancel_upperCase));
                deleteButton.setTag("cancel");
                timeZoneAdapter = new TimeZoneAdapter(timezones.get(zones.size() - 1), ownerEmail);
                selectedCircleOptions = new CircleOptions().center(new LatLng(latitude, longitude))
                        .radius(100) // In meters
                        .strokeWidth(5)
                        .strokeColor(Color.GREEN)
                        .fillColor(Color.argb(128, 255, 0, 0))
                        .visible(true);

                item.setCircle(selectedCircleOptions);
                updateRadius("", 100, latitude, longitude);
            } else {
                // The camera is only moved here when a stored zone matched; several zones are all
                // fitted in view, a single one is centred.
                if (items.size() > 1) {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (SafeZoneItem item : items) {
                        builder.include(item.getPosition());
                    }
                    int padding = (int) (getResources().getDisplayMetrics().widthPixels * 0.1); // offset from edges of the map 10% of screen
                    final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                    // The bounds update waits for the map to finish loading, because a
                    // bounds-based camera move needs the map's laid-out size.
                    map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            map.moveCamera(cu);
                        }
                    });
                } else {
                    map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lats.get(0), lngs.get(0))));
                }

            }
        } else if (accuracy > 0) {
            zoneModel = new SettingsDocument("SAFEZONE::" + ownerEmail + "::" + currentLat + "," + currentLng);
            zones.add(zoneModel);
            LatLng defaultPosition = new LatLng(latitude, longitude);
            LatLng roundedPosition = new LatLng(Double.parseDouble(coordinateFormat.format(latitude)), Double.parseDouble(coordinateFormat.format(longitude)));
            positions.add(roundedPosition);
            map.moveCamera(CameraUpdateFactory.newLatLng(defaultPosition));
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            selectedIndex = 0;
            names.add("");
            radii.add(100f);
            lats.add(latitude);
            lngs.add(longitude);
            timezones.add(new ArrayList<Map>());
            SafeZoneItem item = new SafeZoneItem(latitude, longitude, roundedPosition, names.get(zones.size() - 1), names.get(zones.size() - 1));
            items.add(item);
            clusterManager.addItem(item);
            selectedItem = item;
            nameEditText.setText("");
            nameEditText.addTextChangedListener(nameWatcher);
            saveButton.setText(getString(R.string.dialog_button_add));
            deleteButton.setText(getString(R.string.dialog_button_cancel_upperCase));
            deleteButton.setTag("cancel");
            // positions holds only the draft here, so positions.size() - 1 is index 0.
            timeZoneAdapter = new TimeZoneAdapter(timezones.get(positions.size() - 1), ownerEmail);
            selectedCircleOptions = new CircleOptions().center(new LatLng(latitude, longitude))
                    .radius(100) // In meters
                    .strokeWidth(5)
                    .strokeColor(Color.GREEN)
                    .fillColor(Color.argb(128, 255, 0, 0))
                    .visible(true);

            item.setCircle(selectedCircleOptions);
            updateRadius("", 100, latitude, longitude);
        }
        // The cluster manager reclusters when the camera stops and receives marker taps, passing
        // them on to the cluster and item listeners set above.
        map.setOnCameraIdleListener(clusterManager);
        map.setOnMarkerClickListener(clusterManager);

        // timeZoneAdapter was set by one of the branches above, unless there is no zone and no
        // location.
        if (timeZoneAdapter == null) return;
        timeZoneList.setAdapter(timeZoneAdapter);
        // The click listener is given a body that does nothing.
        timeZoneAdapter.setOnItemClickListener(new OnTimeZoneClickListener() {
            @Override
            public void onItemClick(int position, View v) {

            }
        });
    }

    /**
     * Switches the form to the zone whose rounded location equals the tapped item's, and removes
     * the circles of every other zone so only the selected one stays drawn.
     */
    public void selectItem(SafeZoneItem item) {

        for (int i = 0; i < positions.size(); i++) {
            if (item.getLocation().equals(positions.get(i))) {
                // An empty name marks a draft that has not been saved, so the buttons become Add
                // and Cancel instead of Save and Delete.
                if (!names.get(i).equals("")) {
                    saveButton.setText(getString(R.string.dialog_button_save_upperCase));
                    deleteButton.setText(getString(R.string.dialog_button_delete));
                    deleteButton.setTag("delete");
                } else {
                    saveButton.setText(getString(R.string.dialog_button_add));
                    deleteButton.setText(getString(R.string.dialog_button_cancel_upperCase));
                    deleteButton.setTag("cancel");
                }
                selectedIndex = i;
                nameEditText.setText(names.get(i));
                // The watcher is attached again only after setText, so filling the box from code
                // does not mark the form edited.
                nameEditText.addTextChangedListener(nameWatcher);
                selectedCircleOptions = new CircleOptions().center(new LatLng(lats.get(i), lngs.get(i)))
                        .radius(radii.get(i).intValue()) // In meters
                        .strokeWidth(5)
                        .strokeColor(Color.GREEN)
                        .fillColor(Color.argb(128, 255, 0, 0))
                        .visible(true);

                items.get(i).setCircle(selectedCircleOptions);
                selectedItem = items.get(i);
                updateRadius(names.get(i), radii.get(i).intValue(), lats.get(i), lngs.get(i));
                // A new adapter also replaces the shared starts and durations lists with this
                // zone's windows.
                timeZoneAdapter = new TimeZoneAdapter(timezones.get(i), ownerEmail);
                timeZoneList.setAdapter(timeZoneAdapter);
                timeZoneAdapter.setOnItemClickListener(new OnTimeZoneClickListener() {
                    @Override
                    public void onItemClick(int position, View v) {

                    }
                });
                zoneModel = zones.get(i);
            } else {
                // For each non-selected index, the circle that item currently holds is removed
                // from the map.
                if (items.get(i) != null) {
                    item.removeCircle(items.get(i).getCircle());
                }
            }
        }
    }

    /**
     * Saves zoneModel with the typed name and the lat, lng and radius stored by updateRadius, and
     * the fixed type "Home". The activity clears edited and finishes whatever the outcome; a false
     * result from the helper shows no toast.
     */
    public void saveSafeZoneOnClick(View v) {
        try {
            // With no stored zone and no location there is no zone to save.
            if (zoneModel == null)
                Toast.makeText(this, getString(R.string.safezone_save_error), Toast.LENGTH_SHORT).show();
            else if (FoboApplication.instance.getSafeZoneHelper().saveSafeZone(zoneModel, nameEditText.getText().toString(), lat, lng, radius, "Home")) {
                Toast.makeText(this, getString(R.string.safezone_save), Toast.LENGTH_SHORT).show();
            }
        } catch (CouchbaseLiteException | FileNotFoundException e) {
            Toast.makeText(this, getString(R.string.safezone_save_error), Toast.LENGTH_SHORT).show();
        }
        clearEdited();
        finish();
    }

    /**
     * Also used by the dialogs' save-labelled choice, which only clears the flag and keeps the
     * screen open.
     */
    public void clearEdited() {
        edited = false;
    }

    /**
     * The button's tag picks the action: "delete" for a stored zone, anything else, the "cancel"
     * tag set for drafts, behaves like back.
     */
    public void deleteSafeZoneOnClick(View v) {
        if ("delete".equals(deleteButton.getTag())) {
            DialogManager.showConfirmDialog(this, getString(R.string.dialog_button_confirm),
                    getString(R.string.dialog_button_cancel_upperCase), String.format(getString(R.string.confirm_delete), zoneName),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The same selectedIndex is removed from every parallel list, and the
                            // cluster item is removed before its list entry, because items.get
                            // needs the index still valid.
                            radii.remove(selectedIndex);
                            lats.remove(selectedIndex);
                            lngs.remove(selectedIndex);
                            names.remove(selectedIndex);
                            timezones.remove(selectedIndex);
                            clusterManager.removeItem(items.get(selectedIndex));
                            items.remove(selectedIndex);
                            positions.remove(selectedIndex);
                            zones.remove(selectedIndex);
                            timeZoneAdapter.notifyDataSetChanged();
                            // Removes the stored document through zoneModel, the document chosen
                            // by the last selection.
                            zoneModel.deleteLeafRevisions();
                            edited = true;
                            finish();
                        }
                    }, null);
        } else {
            // Cancelling a draft runs the back path, which asks first if the form was edited.
            onBackPressed();
        }
    }

    /**
     * An edited form shows a dialog: the save-labelled choice clears the flag and stays, the other
     * choice leaves.
     */
    @Override
    public void onBackPressed() {
        if (edited) {
            // Cleared before the dialog, so a second back press leaves without asking again.
            edited = false;
            DialogManager.showConfirmDialog(this, getString(R.string.dialog_button_save_upperCase), getString(R.string.dialog_button_dont_save),
                    getString(R.string.dialog_save_setting),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearEdited();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SafezoneActivity_Obselete.super.onBackPressed();
                        }
                    });
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The toolbar's up arrow follows the same confirm-or-leave rule as back and returns true so no
     * other handler runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Log.e("back", "" + edited);
            if (edited) {
                edited = false;
                DialogManager.showConfirmDialog(this, getString(R.string.dialog_button_save_upperCase), getString(R.string.dialog_button_dont_save),
                        getString(R.string.dialog_save_setting),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearEdited();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SafezoneActivity_Obselete.super.onBackPressed();
                            }
                        });
            } else {
                super.onBackPressed();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Draws the zone markers; when a group of zones becomes a cluster it hides their circles, and
     * when zones are shown singly it redraws the selected zone's circle.
     */
    class SafeZoneRenderer extends DefaultClusterRenderer<SafeZoneItem> {
        public SafeZoneRenderer(Context context, GoogleMap map,
                                ClusterManager<SafeZoneItem> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(SafeZoneItem item, MarkerOptions markerOptions) {
            // A draft's empty name is shown with a placeholder title instead of a blank one.
            if (item.getTitle().equals("")) {
                markerOptions.title(getString(R.string.title_new_safezone));
            } else {
                markerOptions.title(item.getTitle());
            }
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_marker));
            super.onBeforeClusterItemRendered(item, markerOptions);
        }

        @Override
        protected void onClusterItemRendered(SafeZoneItem clusterItem, Marker marker) {

            super.onClusterItemRendered(clusterItem, marker);
        }

        /**
         * Circle changes are posted to the main looper, because map objects must be changed on the
         * main thread and this callback may run elsewhere.
         */
        @Override
        protected boolean shouldRenderAsCluster(final Cluster<SafeZoneItem> cluster) {

            if (cluster.getSize() > 1) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (final SafeZoneItem item : cluster.getItems()) {
                            item.removeCircle(item.getCircle());
                        }
                    }
                });
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (final SafeZoneItem item : cluster.getItems()) {
                            // Matches on the exact coordinates kept in lats and lngs, which are
                            // the same values used to build the item's position.
                            if (item.getPosition().equals(new LatLng(lats.get(selectedIndex), lngs.get(selectedIndex)))) {
                                Log.e("Cluster Item:", item.getPosition() + " vs " + new LatLng(lats.get(selectedIndex), lngs.get(selectedIndex)));
                                selectedCircleOptions = new CircleOptions().center(new LatLng(lats.get(selectedIndex), lngs.get(selectedIndex)))
                                        .radius(radii.get(selectedIndex).intValue()) // In meters
                                        .strokeWidth(5)
                                        .strokeColor(Color.GREEN)
                                        .fillColor(Color.argb(128, 255, 0, 0))
                                        .visible(true);
                                items.get(selectedIndex).setCircle(selectedCircleOptions);
                                break;
                            }
                        }
                    }
                });
            }
            // Only groups of two or more zones are drawn as a cluster; a single zone keeps its own
            // marker.
            return cluster.getSize() > 1;
        }

    }

    /**
     * Marker entry for one zone; it also owns that zone's drawn circle, so at most one circle per
     * item is on the map.
     */
    public class SafeZoneItem implements ClusterItem {
        /**
         * Exact coordinates, used by clustering and the renderer.
         */
        private LatLng position;
        /**
         * Rounded coordinates, compared against the positions list to find this item's index.
         */
        private LatLng location;
        private String title;
        private String snippet;
        private Circle circle;
        private CircleOptions circleOptions;

        public SafeZoneItem(double lat, double lng, LatLng location, String title, String snippet) {
            position = new LatLng(lat, lng);
            this.location = location;
            this.title = title;
            this.snippet = snippet;
            circleOptions = new CircleOptions();
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        public LatLng getLocation() {
            return location;
        }

        public Circle getCircle() {
            return circle;
        }

        /**
         * Removes the circle passed in, which may belong to another item; null is ignored.
         */
        public void removeCircle(Circle circle) {
            if (circle != null) {
                circle.remove();
            }
        }

        /**
         * Removes this item's previous circle before drawing the new one, and needs map to be set,
         * so it is only called after onMapReady.
         */
        public void setCircle(CircleOptions circleOptions) {
            if (circle != null) {
                circle.remove();
            }
            this.circleOptions = circleOptions;
            circle = map.addCircle(circleOptions);
        }

        /**
         * Returns the live options object, so a caller can change it, as the seek bar does with
         * the radius, and pass it back to setCircle.
         */
        public CircleOptions getCircleOptions() {
            return circleOptions;
        }

        public String getTitle() {
            return title;
        }
    }


    // Interface Class for item click listener
    public interface OnTimeZoneClickListener {
        /**
         * Receives the adapter position, where 0 is the add tile and position k is stored window k
         * - 1, together with the clicked view.
         */
        void onItemClick(int position, View v);
    }

    /**
     * Lists one zone's time windows as tiles behind a leading add tile, reading times from the
     * activity's shared starts and durations lists.
     */
    public class TimeZoneAdapter extends RecyclerView.Adapter<TimeZoneAdapter.TimeZoneViewHolder> {
        /**
         * Scratch values that onBindViewHolder overwrites on every bind.
         */
        private int startHour = 0;
        private int endHour = 0;
        private int startMinute = 0;
        private int endMinute = 0;
        private Calendar startCalendar = Calendar.getInstance();
        private Calendar endCalendar = Calendar.getInstance();
        private List<Map> timezones;
        private OnTimeZoneClickListener listener;
        private String ownerEmail;

        public void setOnItemClickListener(OnTimeZoneClickListener listener) {
            this.listener = listener;
        }

        /**
         * Rebuilds the shared lists with a 0 placeholder first, so position k shows stored window
         * k - 1; two stored windows give three tiles.
         */
        public TimeZoneAdapter(List<Map> timezones, String ownerEmail) {
            this.timezones = timezones;
            this.ownerEmail = ownerEmail;
            starts = new ArrayList<>();
            durations = new ArrayList<>();
            starts.add(0L);
            durations.add(0L);
            for (int i = 0; i < timezones.size(); i++) {
                Map timezone = timezones.get(i);
                // Parsed through the string form, so integer or decimal stored numbers both work;
                // fractional parts are dropped by longValue.
                durations.add(new BigDecimal(timezone.get("duration").toString()).longValue());
                starts.add(new BigDecimal(timezone.get("start").toString()).longValue());
            }
        }

        @Override
        public TimeZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_time_zone, parent, false);
            return new TimeZoneViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TimeZoneViewHolder holder, final int position) {
            // Position 0 is the add tile: white fill, accent outline and accent text.
            if (position == 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.add(Calendar.HOUR, 1);
                holder.label.setText(getString(R.string.add_time_zone));
                GradientDrawable gradientDrawable = (GradientDrawable) holder.label.getBackground();
                gradientDrawable.setColor(ContextCompat.getColor(SafezoneActivity_Obselete.this, R.color.colorwhite));
                gradientDrawable.setStroke(1, ContextCompat.getColor(SafezoneActivity_Obselete.this, R.color.colorAccent));
                holder.label.setTextColor(ContextCompat.getColor(SafezoneActivity_Obselete.this, R.color.colorAccent));
            } else {
                // Times are counted in seconds: a start of 27000 gives 07:30, and adding a
                // duration of 5400 gives 32400, shown as "07:30 - 09:00".
                startHour = (int) (starts.get(position) / 3600);
                if (startHour > 24) {
                    startHour -= 24;
                }
                startMinute = (int) (starts.get(position) % 3600) / 60;
                endHour = ((starts.get(position).intValue() + durations.get(position).intValue()) / 3600);
                // An end past midnight wraps: a start of 82800 plus 7200 is 90000 seconds, hour
                // 25, shown as 01:00.
                if (endHour >= 24) {
                    endHour -= 24;
                }
                endMinute = (int) (((starts.get(position) + durations.get(position)) % 3600) / 60);
                String startH = String.format("%02d", startHour);
                String startM = String.format("%02d", startMinute);
                String endH = String.format("%02d", endHour);
                String endM = String.format("%02d", endMinute);
                holder.label.setText(startH + ":" + startM + " - " + endH + ":" + endM);

                GradientDrawable gradientDrawable = (GradientDrawable) holder.label.getBackground();
                gradientDrawable.setColor(ContextCompat.getColor(SafezoneActivity_Obselete.this, R.color.colorAccent));
                holder.label.setTextColor(ContextCompat.getColor(SafezoneActivity_Obselete.this, R.color.colorwhite));
            }
        }

        @Override
        public int getItemCount() {
            // One more than the number of stored windows, because of the placeholder at index 0.
            return starts.size();
        }


        /**
         * Every tile forwards its click to the adapter's listener.
         */
        public class TimeZoneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView label;


            public TimeZoneViewHolder(View v) {
                super(v);
                label = (TextView) v.findViewById(R.id.tvTimeZone);
                v.setOnClickListener(this);

            }

            @Override
            public void onClick(View v) {
                // Clicks before a listener is set are ignored; the position passed is the tile's
                // current adapter position.
                if (listener != null) {
                    listener.onItemClick(this.getAdapterPosition(), v);
                }
            }
        }
    }


}
