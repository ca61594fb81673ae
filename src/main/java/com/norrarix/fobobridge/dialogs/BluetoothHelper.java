/*
 * Runs Bluetooth LE scanning for devices advertising as FOBOMax or FBBDG, using the newer scanner
 * API where available and the older adapter callback otherwise. Every advertisement goes through
 * handleScanResult, which matches markers in its hex form. Some matches save a location report as
 * a message document, limited to one per device every five minutes. Others are handed to a
 * ScanListener, whose default connects owned tags from the tag registry or shared tags from
 * ShareeTag. The scanning flag and the stored callback fields must stay in step, because stopScan
 * can only stop the scan registered with the callback it holds.
 */
package com.norrarix.fobobridge.dialogs;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.documents.MessageDocument;
import com.norrarix.fobobridge.documents.ShareeTag;
import com.norrarix.fobobridge.documents.TagListDocument;
import com.norrarix.fobobridge.documents.TagModel;
import com.norrarix.fobobridge.services.FoboService;
import com.norrarix.fobobridge.services.FoboServiceExtra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BluetoothHelper implements FoboApplication.ActivityListener {
    private BluetoothAdapter bluetoothAdapter;
    private ScanListener listener;
    private Activity activity;
    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private List<ScanFilter> scanFilters;
    private ScanSettings.Builder scanSettings;
    /**
     * Cache from a colon-separated address to the same address without colons; filled by
     * stripColons.
     */
    private Map<String, String> addressKeys;
    /**
     * Cache of truncateId results, keyed only by the address argument.
     */
    private Map<String, String> shortIdKeys;
    private FoboApplication app;
    private ScanListener defaultListener;
    private TagListDocument tagRegistry;
    private StringBuilder hexBuilder;
    private boolean scanRequested = false;
    private Handler handler = new Handler();
    /**
     * True while a scan started by this class is believed active; every start method checks it and
     * stopScan clears it.
     */
    private boolean scanning = false;

    @Override
    public void onActivityChanged(Activity activity) {
        // Keeps the helper's activity reference current as the app's foreground activity changes.
        this.activity = activity;
    }

    /**
     * Receives matched advertisements; name is the device address, and canConnect and isFlagged
     * depend on which advertisement marker matched.
     */
    public interface ScanListener {
        void onDeviceDetected(BluetoothDevice device, String name, String fobState, int rssi, boolean canConnect, boolean isOwnTag, boolean isFlagged);
    }

    /**
     * On the newer API, the two name filters make the system drop other devices before they reach
     * the callback.
     */
    public BluetoothHelper(Activity activity) {
        this.activity = activity;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.listener = getDeviceListener();
        app = FoboApplication.instance;

        addressKeys = new HashMap<>();
        shortIdKeys = new HashMap<>();
        hexBuilder = new StringBuilder();
        if (FoboApplication.instance.isLollipopOrLater()) {
            scanFilters = new ArrayList<>();
            ScanFilter scanFilter = new ScanFilter.Builder().setDeviceName("FBBDG").build();
            ScanFilter scanFilter1 = new ScanFilter.Builder().setDeviceName("FOBOMax").build();
            scanFilters.add(scanFilter);
            scanFilters.add(scanFilter1);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanSettings = new ScanSettings.Builder();
            scanSettings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            scanCallback = new ScanCallback() {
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
                    handleScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                }
            };
        } else {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    handleScanResult(device, rssi, scanRecord);
                }
            };
        }
    }

    /**
     * Lookup table indexed by a 4-bit value, so index 10 gives 'A'.
     */
    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * Convert bytes to Hex String
     *
     * @param bytes Bytes to convert to hex string
     * @return A HEX string representation of the byte array
     */
    public String toHex(byte[] bytes) {
        // The shared builder is cleared on each call, and toString returns a separate string, so
        // earlier results are not affected.
        hexBuilder.setLength(0);
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns a signed byte into 0..255; for example -85 becomes 171, whose high
            // nibble 10 gives 'A' and low nibble 11 gives 'B'.
            int c = bytes[i] & 0xFF;
            hexBuilder.append(HEX_CHARS[c >>> 4]);
            hexBuilder.append(HEX_CHARS[c & 0x0f]);
        }
        return hexBuilder.toString();
    }

    /**
     * Brings back the default listener after setListener swapped in a different one.
     */
    public void resetListener() {
        this.listener = getDeviceListener();
    }

    public void initialize() {
        Log.e("BluetoothHelper", "Init()");
        List<BluetoothDevice> conDevices = ((BluetoothManager) FoboApplication.instance.getSystemService(Context.BLUETOOTH_SERVICE)).getConnectedDevices(BluetoothProfile.GATT);
        conDevices.size();
        // Scanning starts only when the auth helper supplies a registry, since scan results are
        // matched against it.
        tagRegistry = FoboApplication.instance.getAuthHelper().getDatabase();
        if (tagRegistry != null) {
            startScan();
        }
    }

    /**
     * Builds the default listener once and returns the same instance on later calls.
     */
    private ScanListener getDeviceListener() {
        if (defaultListener == null) {
            defaultListener = new ScanListener() {
                @Override
                public void onDeviceDetected(BluetoothDevice device, String name, String hexScanRecord, int rssi, boolean canConnect, boolean isOwnTag, boolean isFlagged) {
                    if (isOwnTag) {
                        Log.e("State", "Found is Mine" + device.getName() + ", " + name);
                        // The address passed as name is the registry key; a tag without an airpair
                        // property is ignored.
                        TagModel tagModel = tagRegistry.getTag(name, false);
                        if (tagModel != null) {
                            if (tagModel.getProperty("airpair") != null) {
                                // Restarts the disconnect timer before connecting, except on the
                                // tag's first connect.
                                if (!tagModel.getFirstConnect()) {
                                    tagModel.stopDisconnectTimer();
                                    Log.i("BtHelper", "startDCTimer");
                                    tagModel.startDisconnectTimer();
                                }
                                tagModel.connect(device, name, canConnect);
                            }
                        }
                    } else if (!isFlagged) {
                        String ownerId = FoboApplication.instance.getAuthHelper().getEmail();
                        // Holds the lock of the list returned by getTags while walking it, so
                        // other holders of that lock cannot change it during the loop.
                        synchronized (ShareeTag.getTags()) {
                            ArrayList<ShareeTag> ownerTags = ShareeTag.getTags();
                            for (int i = 0; i < ownerTags.size(); i++) {
                                // Stored bda values have no colons, so the address is stripped
                                // before comparing.
                                if (ownerTags.get(i) != null && ownerTags.get(i).getProperty("bda") != null && ownerTags.get(i).getProperty("bda").toString().equals(name.replace(":", ""))) {
                                    String airPairTag = (String) ownerTags.get(i).getProperty("airpair");
                                    // The shared tag is looked up by a key built from the owner's
                                    // airpair and the signed-in user's email.
                                    ShareeTag foundShareeTag = ShareeTag.obtainTag("SHARE::" + airPairTag + "::" + ownerId);
                                    Log.e("Sharee Connect", airPairTag);
                                    if (foundShareeTag != null) {
                                        foundShareeTag.connect(device, name, false);
                                    }
                                }
                            }
                        }
                    }
                }
            };
        }
        return defaultListener;
    }

    //Handles when Bluetooth turns on and off.
    public void onBluetoothStateChanged(int state) {
        if (state == BluetoothAdapter.STATE_ON) {
            Log.i("BluetoothState", "ON");
            FoboApplication app = FoboApplication.instance;
            // Signed out there is no tag list for the scan results to be matched against.
            if ((app.getCurrentActivity() != null || FoboService.instance != null) && tagRegistry != null) {
                scanning = false;
                startScan();
            }
        } else if (state == BluetoothAdapter.STATE_OFF) {
            Log.i("BluetoothState", "OFF");
            // When no registry exists, neither owned nor shared tags are reset.
            if (tagRegistry != null) {
                Iterator<TagModel> tagIterator = tagRegistry.getTags().iterator();
                TagModel tag;
                while (tagIterator.hasNext()) {
                    tag = tagIterator.next();
                    Log.e("Service", "Closing tag " + tag.getTagId());
                    if (tag.isConnected()) {
                        tag.resetConnecting();
                    }
                }
                Iterator<ShareeTag> shareeTagIterator = ShareeTag.getTags().iterator();
                ShareeTag shareeTag;
                while (shareeTagIterator.hasNext()) {
                    shareeTag = shareeTagIterator.next();
                    Log.e("Service", "Closing tag " + shareeTag.getAirpair());
                    if (shareeTag.isConnected()) {
                        shareeTag.resetConnecting();
                    }
                }
            }
            stopScan();
        }
    }

    private void handleScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        //Dont show non fobo device
        String currentDeviceName = device.getName();
        // Also needed on the older API path, which has no scan filters.
        if (!"FOBOMax".equals(currentDeviceName) && !"FBBDG".equals(device.getName())) {
            return;
        }

        if (device.getAddress().equals("00:15:88:07:AE:A8")) {
        } else if (device.getAddress().equals("00:15:88:07:B0:4B")) {
        } else if (device.getAddress().equals("00:15:88:07:AE:A3")) {
        }

        String airPair;

        stripColons(device.getAddress());
        String hex = toHex(scanRecord);


        // The markers are checked in this order and only the first match is handled, so a record
        // containing several markers takes the earliest branch.
        if (hex.contains("001588011B0142CC9A1325009BEDC65E")) {
            if (app.getBooleanPreference("preference_angel_mode", true)) {
                // Takes bytes 25 to 28 of the raw record as a 4-character id, decoded with the
                // platform charset.
                airPair = new String(scanRecord, 25, 4);
                int nowSeconds = (int) (new Date().getTime() / 1000);
                Log.i("BeaconFound", device.getName() + ", " + airPair);
                int lastReport = app.getIntPreference(airPair + "LASTREPORT", 0);
                // Rate limit per id in epoch seconds: if the last report was at 1000, an
                // advertisement at 1250 is skipped and one at 1300 is reported.
                if ((nowSeconds - lastReport) >= 5 * 60) {
                    float lastAccuracy = app.getGpsHelper().getAccuracy();

                    // The timestamp is stored only when a report is saved, so a poor or missing
                    // fix does not start the five-minute wait.
                    if (lastAccuracy > 0 && lastAccuracy < 200) {
                        app.putIntPreference(airPair + "LASTREPORT", nowSeconds);
                        // The document id contains the id and the second of the report, so reports
                        // for the same device never share an id.
                        MessageDocument msgDoc = new MessageDocument("WEB::" + airPair + "::" + nowSeconds);
                        msgDoc.setProperty("lastAccuracy", lastAccuracy);
                        msgDoc.setProperty("lastLat", app.getGpsHelper().getLatitude());
                        msgDoc.setProperty("lastLng", app.getGpsHelper().getLongitude());
                        msgDoc.setProperty("lastSeen", nowSeconds);
                        msgDoc.setProperty("partialAirpair", airPair);
                        msgDoc.setProperty("type", "websearchme");
                        try {
                            msgDoc.save();
                        } catch (CouchbaseLiteException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else if (hex.contains("001588011B0142CC9A1325009BEDC640")) {
            if (app.getBooleanPreference("preference_angel_mode", true)) {
                airPair = stripColons(device.getAddress());
                // An address "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF" and then "CCDDEEFF" after
                // the first four characters are dropped.
                airPair = truncateId(airPair, "", true);
                int nowSeconds = (int) (new Date().getTime() / 1000);

                int lastReport = app.getIntPreference(airPair + "LASTREPORT", 0);
                if ((nowSeconds - lastReport) >= 5 * 60) {
                    float lastAccuracy = app.getGpsHelper().getAccuracy();
                    if (lastAccuracy > 0 && lastAccuracy < 200) {
                        app.putIntPreference(airPair + "LASTREPORT", nowSeconds);
                        MessageDocument msgDoc = new MessageDocument("WEB::" + airPair + "::" + nowSeconds);
                        msgDoc.setProperty("lastAccuracy", lastAccuracy);
                        msgDoc.setProperty("lastLat", app.getGpsHelper().getLatitude());
                        msgDoc.setProperty("lastLng", app.getGpsHelper().getLongitude());
                        msgDoc.setProperty("lastSeen", nowSeconds);
                        msgDoc.setProperty("partialAirpair", airPair);
                        msgDoc.setProperty("type", "websearchme");
                        try {
                            msgDoc.save();
                        } catch (CouchbaseLiteException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else if (hex.contains("E0FB")) {
            // isFlagged is always passed as true here, so the default listener acts on this
            // advertisement only for an owned tag.
            boolean isOwnTag = tagRegistry != null && tagRegistry.hasBda(stripColons(device.getAddress()));
            // Bytes 20 to 25 of the record are passed on as the state string.
            airPair = new String(scanRecord, 20, 6);
            listener.onDeviceDetected(device, device.getAddress(), airPair, rssi, true, isOwnTag, true);
        } else if (hex.contains("0416")) {
            // Hex characters 28 and 29 are byte 14 of the record; the device counts as flagged
            // only when that byte is 01.
            boolean isFlagged = hex.substring(28, 30).equals("01");
            boolean isOwnTag = tagRegistry != null && tagRegistry.hasBda(stripColons(device.getAddress()));
            listener.onDeviceDetected(device, device.getAddress(), "", rssi, false, isOwnTag, isFlagged);
        }

    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the cached form when present; otherwise removes colons, caches and returns it, for
     * example "AA:BB" to "AABB".
     */
    public String stripColons(String longMac) {
        String lm;
        if ((lm = addressKeys.get(longMac)) == null) {
            addressKeys.put(longMac, longMac.replace(":", ""));
            return addressKeys.get(longMac);
        } else {
            return lm;
        }
    }

    /**
     * The first result for an address is reused on every later call, whatever ownerId or forBda
     * are passed then. forBda drops the first four characters. Otherwise a 20-character ownerId
     * keeps its last 8 characters (from index 12), and an ownerId shorter than 16 characters is
     * kept whole.
     */
    public String truncateId(String longMac, String ownerId, boolean forBda) {
        String lm;
        if ((lm = shortIdKeys.get(longMac)) == null) {
            if (forBda) {
                shortIdKeys.put(longMac, longMac.substring(4, longMac.length()));
            } else {
                if (ownerId.length() >= 16) {
                    shortIdKeys.put(longMac, ownerId.substring(12, ownerId.length()));
                } else {
                    shortIdKeys.put(longMac, ownerId);
                }
            }
            return shortIdKeys.get(longMac);
        } else {
            return lm;
        }
    }


    /**
     * Stops scanning and closes tag connections before stopping both services.
     */
    public void shutdown() {
        stopScan();
        disconnect();
        FoboApplication.instance.stopService(new Intent(FoboApplication.instance, FoboServiceExtra.class));
        FoboApplication.instance.stopService(new Intent(FoboApplication.instance, FoboService.class));
    }

    /**
     * Closes the connections of the owned and the shared tags.
     */
    public void disconnect() {
        // Shared tags are skipped too when no registry is loaded.
        if (tagRegistry != null) {
            Iterator<TagModel> tagIterator = tagRegistry.getTags().iterator();
            TagModel tag;
            while (tagIterator.hasNext()) {
                tag = tagIterator.next();
                Log.e("Service", "Closing tag " + tag.getTagId());
                if (tag.isConnected()) {
                    tag.disconnectSilently();
                }
            }
            Iterator<ShareeTag> shareeTagIterator = ShareeTag.getTags().iterator();
            ShareeTag shareeTag;
            while (shareeTagIterator.hasNext()) {
                shareeTag = shareeTagIterator.next();
                Log.e("Service", "Closing tag " + shareeTag.getAirpair());
                if (shareeTag.isConnected()) {
                    shareeTag.disconnectSilently();
                }
            }
        }
    }


    /**
     * Restarts scanning with the current callbacks if Bluetooth is enabled.
     */
    public void startScan() {

        // Calling stopScan first clears scanning, so the check below passes whenever the adapter
        // is enabled, and a running scan is always replaced.
        scanRequested = true;
        stopScan();
        // The adapter is fetched again on each call instead of reusing the one from the
        // constructor.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Log.e("BluetoothHelper", "Is scanning? " + scanning + " and Is enable? " + bluetoothAdapter.isEnabled());
        if (!scanning && bluetoothAdapter.isEnabled()) {
            scanning = true;
            if (FoboApplication.instance.isLollipopOrLater()) {
                bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, scanSettings.build(), scanCallback);
            } else {
                bluetoothAdapter.startLeScan(leScanCallback);
            }
        } else {
            Log.i("Bluetooth scan", "Already started.");
        }
    }


    /**
     * Unlike startScan, registers a new callback object; stopScan must run first because it stops
     * using the callback the old scan was started with.
     */
    public void startFreshScan() {

        stopScan();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!scanning && bluetoothAdapter.isEnabled()) {
            scanning = true;
            if (FoboApplication.instance.isLollipopOrLater()) {
                scanCallback = new ScanCallback() {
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
                        handleScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                    }
                };
                bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, scanSettings.build(), scanCallback);
            } else {
                leScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        handleScanResult(device, rssi, scanRecord);
                    }
                };
                bluetoothAdapter.startLeScan(leScanCallback);
            }


        } else {
            Log.i("Bluetooth scan", "Already started.");
        }
    }


    /**
     * Does not stop an earlier scan; returns false if one is marked as running or Bluetooth is
     * off. The caller's callback is stored so that stopScan can stop this scan.
     */
    public boolean startLeScan(BluetoothAdapter.LeScanCallback scanCallback) {
        if (!scanning && bluetoothAdapter.isEnabled()) {
            scanning = true;

            this.leScanCallback = scanCallback;
            bluetoothAdapter.startLeScan(scanCallback);

            return true;
        } else {
            Log.i("Bluetooth scan", "Already started.");
        }
        return false;
    }

    /**
     * Uses the scan filters and settings built in the constructor, so it is usable only when the
     * newer API branch ran there.
     */
    public boolean startScanWithCallback(ScanCallback scanCallback) {
        if (!scanning && bluetoothAdapter.isEnabled()) {
            scanning = true;

            this.scanCallback = scanCallback;
            bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, scanSettings.build(), scanCallback);
            return true;
        } else {
            Log.i("Bluetooth scan", "Already started.");
        }
        return false;
    }


    /**
     * Uses the callback currently stored, which must be the one the running scan was started with.
     */
    public void stopScan() {
        if (scanning) {
            scanning = false;
            if (FoboApplication.instance.isLollipopOrLater()) {
                // The Android LE scanner is null while Bluetooth is off; the flag is cleared in
                // that case as well.
                if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                    bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                }
            } else {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        } else {
            Log.i("Bluetooth scan", "Already stopped.");
        }
    }


}
