/*
 * Shows one tag's settings or, when started with isNew, runs the add-tag flow. In the settings
 * path, onCreate looks up the tag by the airpair extra in the user's tag-list database. It then
 * wires entries that open the share, safe-zone and button-action screens, and a button that saves
 * a new name. In the pairing path, startPairing puts a scan listener on the shared
 * BluetoothHelper, connects to the first matching device and gives it an InstallGattCallback. That
 * callback reports back through onInstalled, which writes and saves the new tag record, or through
 * onError, which clears pairingDevice and shows the error.
 */
package com.norrarix.fobobridge.activities;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.ble.InstallGattCallback;
import com.norrarix.fobobridge.dialogs.BluetoothHelper;
import com.norrarix.fobobridge.dialogs.DialogManager;
import com.norrarix.fobobridge.documents.TagListDocument;
import com.norrarix.fobobridge.documents.TagModel;

import java.io.FileNotFoundException;

/**
 * Settings of one tag (name, sharing, safe zones, button action), and the add-tag screen: with
 * "isNew" it pairs the first tag found in pairing mode and adds it to the user's tag list.
 */
public class SettingActivity extends BaseActivity implements InstallGattCallback.ResultListener {

    /**
     * Tag id from the intent; it keys database lookups and sub-screen extras, and in pairing mode
     * it goes to InstallGattCallback.
     */
    private String airpair;
    /**
     * Tag kind, "bridge" by default; pairing accepts only devices whose canConnect flag equals
     * whether this is "max", and onInstalled stores it and derives the default name from it.
     */
    private String type;
    /**
     * True for a tag shared with the user; such a tag gets no share entry and a read-only name.
     */
    private boolean isShareeTag;
    private EditText nameText;
    private TextView statusText;
    /**
     * Device taken during pairing; once it is set, later detections are ignored, and onInstalled
     * reads its address.
     */
    private BluetoothDevice pairingDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.label_tag_settings);

        Bundle extras = getIntent().getExtras();
        // Callers must start this screen with extras; the defaults cover only missing keys.
        airpair = extras.getString("airpair", "");
        type = extras.getString("type", "bridge");
        isShareeTag = extras.getBoolean("isShareeTag", false);

        nameText = (EditText) findViewById(R.id.etTagName);
        statusText = (TextView) findViewById(R.id.tvPairingStatus);

        // In pairing mode the settings block is hidden, and the return skips the rest of onCreate,
        // which works on an existing tag.
        if (extras.getBoolean("isNew", false)) {
            findViewById(R.id.llTagSettings).setVisibility(View.GONE);
            statusText.setText(R.string.label_pairing_searching);
            startPairing();
            return;
        }
        statusText.setVisibility(View.GONE);
        // The lookup can yield null for an unknown airpair, which the next check handles like a
        // sharee tag.
        final TagModel tag = FoboApplication.instance.getAuthHelper().getDatabase().getTag(airpair, false);
        // Sharee and unknown tags cannot be shared or renamed: the share entry is hidden and the
        // name field disabled.
        if (isShareeTag || tag == null) {
            findViewById(R.id.tvShare).setVisibility(View.GONE);
            nameText.setEnabled(false);
        } else if (tag.getProperty("name") != null) {
            nameText.setText(tag.getProperty("name").toString());
        }

        findViewById(R.id.tvShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("airpair", airpair);
                // The bda comes from the tag read in onCreate, captured as final for this
                // listener.
                bundle.putString("bda", tag.getBda());
                openActivityWithExtras(FoboShareActivity.class, bundle);
            }
        });
        findViewById(R.id.tvSafeZone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivityWithExtras(SafeZoneActivity.class, tagExtras());
            }
        });
        findViewById(R.id.tvButtonAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivityWithExtras(FoboButtonActivity.class, tagExtras());
            }
        });
        findViewById(R.id.btSaveTag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveName();
            }
        });
    }

    /**
     * Extras for the safe-zone and button-action screens, which also get the sharee flag.
     */
    private Bundle tagExtras() {
        Bundle bundle = new Bundle();
        bundle.putString("airpair", airpair);
        bundle.putBoolean("isShareeTag", isShareeTag);
        return bundle;
    }

    /**
     * Trims the typed name and rejects a blank one with an inline error; otherwise it writes the
     * name into the tag record and saves the whole list. Example: "  Keys " is stored as "Keys",
     * while "   " keeps the user on this screen.
     */
    private void saveName() {
        String name = nameText.getText().toString().trim();
        if (name.isEmpty()) {
            nameText.setError(getString(R.string.error_tag_name_empty));
            return;
        }
        TagListDocument tagList = FoboApplication.instance.getAuthHelper().getDatabase();
        tagList.getTag(airpair, false).setProperty("name", name);
        try {
            tagList.save();
        } catch (CouchbaseLiteException | FileNotFoundException e) {
            // A failed save is only logged, and the screen still returns to the main screen.
            e.printStackTrace();
        }
        // Opens the main screen, then finishes so this screen leaves the back stack.
        openActivity(FoboMainActivity.class);
        finish();
    }

    // Connects to the first tag of the chosen type (the scan reports canConnect for a Max) that is
    // not ours yet; the tag itself refuses a scanned airpair that is not its own.
    private void startPairing() {
        // The listener goes on the application-wide helper; onInstalled and onError both call
        // resetListener when pairing ends.
        final BluetoothHelper bluetoothHelper = FoboApplication.instance.getBluetoothHelper();
        bluetoothHelper.setListener(new BluetoothHelper.ScanListener() {
            @Override
            public void onDeviceDetected(BluetoothDevice device, String name, String fobState, int rssi, boolean canConnect, boolean isOwnTag, boolean isFlagged) {
                // Example: with type "max" only detections with canConnect true pass, and with
                // type "bridge" only those with it false. The pairingDevice null check lets only
                // the first match through.
                if (pairingDevice == null && canConnect == type.equals("max") && !isOwnTag) {
                    pairingDevice = device;
                    bluetoothHelper.stopScan();
                    // The status view is changed through runOnUiThread, since this listener's
                    // thread is not assumed to be the main one.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusText.setText(R.string.label_pairing_connecting);
                        }
                    });
                    // autoConnect false makes this a direct connection attempt; the callback
                    // answers through onInstalled or onError.
                    device.connectGatt(FoboApplication.instance, false, new InstallGattCallback(airpair,
                            TagModel.PASSWORD, false, SettingActivity.this));
                }
            }
        });
        // Scanning starts only after the listener is in place.
        bluetoothHelper.startScan();
    }

    /**
     * Creates the record for tagId and fills in the device, type, owner, a type-based default
     * name, firmware and a black color. It saves the list, then on the UI thread resets the
     * helper's listener, restarts scanning and goes to the main screen.
     */
    @Override
    public void onInstalled(final String tagId, String firmwareVersion) {
        TagListDocument tagList = FoboApplication.instance.getAuthHelper().getDatabase();
        TagModel tag = tagList.getTag(tagId, true);
        tag.setProperty("airpair", tagId);
        // pairingDevice was set before connectGatt, so it is non-null here; its address is stored
        // without colons.
        tag.setProperty("bda", FoboApplication.instance.getBluetoothHelper().stripColons(pairingDevice.getAddress()));
        tag.setProperty("type", type);
        tag.setProperty("owner", FoboApplication.instance.getAuthHelper().getEmail());
        // Default name: "FOBO Bridge" for type bridge, "FOBO Max" for any other type.
        tag.setProperty("name", type.equals("bridge") ? "FOBO Bridge" : "FOBO Max");
        tag.setProperty("firmware", firmwareVersion);
        tag.setProperty("color", "black");
        // The tag page shows the last connection; pairing was one, and its link has closed.
        long now = System.currentTimeMillis() / 1000;
        // Both times hold the same value, in seconds because of the division by 1000.
        tag.setProperty("lastConnected", now);
        tag.setProperty("lastConnectionUpdated", now);
        tag.setProperty("connectionStatus", 0);
        try {
            tagList.save();
        } catch (CouchbaseLiteException | FileNotFoundException e) {
            e.printStackTrace();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FoboApplication.instance.getBluetoothHelper().resetListener();
                FoboApplication.instance.getBluetoothHelper().startScan();
                openActivity(FoboMainActivity.class);
                finish();
            }
        });
    }

    @Override
    public void onError(final int errorMessage, boolean recreate) {
        // Clearing pairingDevice reopens the first-match check in startPairing.
        pairingDevice = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FoboApplication.instance.getBluetoothHelper().resetListener();
                // errorMessage is a string resource id, used for both the status line and the
                // warning dialog.
                statusText.setText(errorMessage);
                DialogManager.showWarningDialog(SettingActivity.this, getString(R.string.dialog_title_warning),
                        getString(errorMessage), null);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The main screen is opened before the default handling finishes this one, so back leads
        // there.
        openActivity(FoboMainActivity.class);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow is treated as back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
