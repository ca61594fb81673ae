/*
 * Lets the user choose one action for the bridge's button (camera, ringer mode, open an app, SOS
 * or none) and stores it as the "foboButton" map on either a sharee document or the owner's tag
 * document, chosen by the isShareeTag extra. onCreate first lists the installed non-system apps,
 * then reads the stored map, and applySavedAction turns that map into the selected icon and the
 * status text. Clicks in onClick change only currentAction, appName and appPackage. Saving copies
 * these fields into the map and writes the document. savedAction and originalAppName hold the
 * loaded state, and back or up navigation compares them with the current fields before it lets
 * changes be dropped.
 */
package com.norrarix.fobobridge.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.dialog.AppPickerDialog;
import com.norrarix.fobobridge.dialogs.DialogManager;
import com.norrarix.fobobridge.documents.ShareeTag;
import com.norrarix.fobobridge.documents.TagListDocument;
import com.norrarix.fobobridge.documents.TagModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Each of the four actions has a plain icon and a selected icon, and swapVisibility shows one of
 * each pair and hides the other. A click on a plain icon chooses that action, and a click on a
 * selected icon clears the choice.
 */
public class FoboButtonActivity extends BaseActivity implements View.OnClickListener {

    private ImageView cameraIcon,sosIcon,openAppsIcon,silentIcon,cameraSelectedIcon,sosSelectedIcon,openAppsSelectedIcon,silentSelectedIcon;
    private TextView currentActionText;
    private String airpairId,ownerEmail;
    /**
     * Loaded only when isSharee is false, while sharedDocument is loaded only when it is true, so
     * saveSettings writes to the document that matches isSharee.
     */
    private TagModel document;
    private Boolean isSharee;
    private ShareeTag sharedDocument;
    private Camera camera;
    private PackageManager packageManager = null;
    /**
     * appLabels and installedApps are filled in step in onCreate, so at first the label at index i
     * belongs to installedApps at index i. onClick sorts appLabels in place, which breaks that
     * pairing, so appPackageNames is rebuilt by matching labels.
     */
    private ArrayList<String> appLabels= new ArrayList<>();
    private ArrayList<String> appPackageNames= new ArrayList<>();
    private ArrayList<PackageInfo> installedApps= new ArrayList<>();
    /**
     * currentAction is the choice shown on screen and savedAction is the one loaded from the
     * document; both take "none", "camera", "ringerMode", "openApp" or "sos".
     */
    private String currentAction="none";
    private String savedAction="none";
    /**
     * Holds a stored key such as "googleMap" for the known apps or the plain label for any other
     * app, and is emptied when another action is chosen.
     */
    private String appName="";
    /**
     * This is the app name loaded from the stored settings. It is compared with appName to spot
     * an unsaved change of app while the action stays "openApp".
     */
    private String originalAppName="";
    private String  appPackage="";
    /**
     * Stored settings with the keys "action", "appName" and "appPackage"; onCreate replaces this
     * map with the one read from the document when one exists.
     */
    private Map<String, String> actions = new TreeMap<String, String>();
    /**
     * Installed apps keyed by package name, handed to the app picker together with the labels.
     */
    private Map<String,PackageInfo> packageInfoMap = new HashMap<String, PackageInfo>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fobo_button);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.label_fobo_button);
        // The "airpair" and "airpairNotification" launches differ in which extra holds the pair
        // id, and only the second reads ownerEmail. isShareeTag defaults to true when it is
        // absent, which selects the sharee document.
        if(getIntent().getStringExtra("airpair")!=null) {
            airpairId = getIntent().getStringExtra("airpair");
            isSharee = getIntent().getBooleanExtra("isShareeTag", true);
        }
        else {
            airpairId = getIntent().getStringExtra("airpairNotification");
            isSharee = getIntent().getBooleanExtra("isShareeTag", true);
            ownerEmail=getIntent().getStringExtra("ownerEmail");
        }
        TagListDocument tagListDocument =FoboApplication.instance.getAuthHelper().getDatabase();

        sosIcon = (ImageView) findViewById(R.id.ivSos);
        cameraIcon = (ImageView) findViewById(R.id.ivCamera);
        openAppsIcon = (ImageView) findViewById(R.id.ivOpenApps);
        silentIcon = (ImageView) findViewById(R.id.ivSilent);

        sosSelectedIcon = (ImageView) findViewById(R.id.ivSosSelected);
        cameraSelectedIcon = (ImageView) findViewById(R.id.ivCameraSelected);
        openAppsSelectedIcon = (ImageView) findViewById(R.id.ivOpenAppsSelected);
        silentSelectedIcon = (ImageView) findViewById(R.id.ivSilentSelected);


        currentActionText = (TextView) findViewById(R.id.tvCurrentAction);


        cameraIcon.setOnClickListener(this);
        sosIcon.setOnClickListener(this);
        openAppsIcon.setOnClickListener(this);
        silentIcon.setOnClickListener(this);
        cameraSelectedIcon.setOnClickListener(this);
        sosSelectedIcon.setOnClickListener(this);
        openAppsSelectedIcon.setOnClickListener(this);
        silentSelectedIcon.setOnClickListener(this);

        // The app list is built before the stored settings are read, because applySavedAction
        // checks a stored app's label against appLabels.
        packageManager = this.getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        // The catch sits outside the loop, so a NameNotFoundException for one package ends the
        // scan and keeps only the apps listed up to that point.
        try
        {
            for (int i = 0; i < packages.size(); i++) {
                PackageInfo p = packages.get(i);
                ApplicationInfo a = packageManager.getApplicationInfo(p.packageName, 0);
                // Skips system apps that were never updated. FLAG_SYSTEM has the bit value 1, so
                // the first test holds when that bit is set, and a system app with
                // FLAG_UPDATED_SYSTEM_APP set is still listed.
                if ((a.flags & ApplicationInfo.FLAG_SYSTEM) == 1
                        & (a.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                    continue;
                } else {
                    appLabels.add(packageManager.getApplicationLabel(p.applicationInfo).toString());
                    installedApps.add(p);
                    packageInfoMap.put(a.packageName,p);
                }

            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Error",e.toString());
        }
        Log.e("AppsList",""+appLabels.size());
        if (isSharee){

            String userEmail = FoboApplication.instance.getAuthHelper().getEmail();
            // Sharee settings live in a per-user document whose id has the form SHARE::<pair
            // id>::<signed-in email>.
            sharedDocument= ShareeTag.obtainTag("SHARE::" + airpairId + "::" +userEmail);
            // if document exists,update UI
            if (sharedDocument.getProperty("foboButton")!=null) {
                actions = (HashMap) sharedDocument.getProperty("foboButton");
                applySavedAction();
            }
            // if not, a 'none' action is set
            else {
                // With no stored map the actions map stays empty, so a later save writes only the
                // three current fields.
                currentActionText.setText(getString(R.string.fobo_button_noaction));
                currentAction="none";
                savedAction="none";
            }
        }
        else{
            document = tagListDocument.getTag(airpairId, true);

            // if document exists,update UI
            if (document.getProperty("foboButton")!=null) {
                actions = (Map<String, String>) document.getProperty("foboButton");
                applySavedAction();
            }
            // if not, set initial values
            else{

                currentActionText.setText(getString(R.string.fobo_button_noaction));
                currentAction="none";
                savedAction="none";
            }

        }
    }


    /**
     * Writes the JPEG bytes into a new file under DCIM. The preview restarts before the file is
     * opened, and the camera is stopped, released and cleared only after the bytes are written and
     * the stream is closed.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            File pictureFile = createPhotoFile();
            FoboButtonActivity.this.camera.startPreview();
            if (pictureFile == null) {
                return;
            }
            try {
                FileOutputStream fos = new FileOutputStream(pictureFile);
                fos.write(data);
                fos.close();
                FoboButtonActivity.this.camera.stopPreview();
                FoboButtonActivity.this.camera.release();
                FoboButtonActivity.this.camera = null;

            } catch (IOException e) {
            }
        }
    };

    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            Log.i("Log", "onShutter'd");
        }
    };

    /**
     * Turns the stored map into the on-screen state and sets currentAction and savedAction to the
     * same value, so a freshly loaded screen does not count as changed.
     */
    private void applySavedAction() {
        // A stored action outside these five cases matches no branch and leaves both fields at
        // their initial "none".
        switch (actions.get("action")) {

            case "camera":
                swapVisibility(cameraSelectedIcon, cameraIcon);
                currentActionText.setText(getString(R.string.fobo_button_camera));
                currentAction="camera";
                savedAction="camera";
                break;

            case "ringerMode":
                swapVisibility(silentSelectedIcon, silentIcon);
                currentActionText.setText(getString(R.string.fobo_button_silent_title));
                currentAction="ringerMode";
                savedAction="ringerMode";
                break;

            case "openApp":
                // The first switch maps the stored key to a case number, and the second maps that
                // number to the label the picker shows. For example, "waze" gives 2 and then
                // "Waze", and "googleMap" and "appleMap" both become "Maps". A key outside the
                // list gives -1 and leaves appLabel as the stored name, which still matches
                // because the picker stores other apps by their label.
                String appLabel=actions.get("appName");
                int actionCase;
                switch (appLabel){
                    case "googleMap":
                        actionCase=0;
                        break;
                    case "appleMap":
                        actionCase=1;
                        break;
                    case "waze":
                        actionCase=2;
                        break;
                    case "spotify":
                        actionCase=3;
                        break;
                    case "foboTire":
                        actionCase=4;
                        break;
                    case "foboBike":
                        actionCase=5;
                        break;
                    case "foboUltra":
                        actionCase=6;
                        break;
                    default:
                        actionCase=-1;
                        break;
                }
                switch (actionCase){
                    case 0:
                        appLabel="Maps";break;
                    case 1:
                        appLabel="Maps";break;
                    case 2:
                        appLabel="Waze";break;
                    case 3:
                        appLabel="Spotify";break;
                    case 4:
                        appLabel="FoboTire";break;
                    case 5:
                        appLabel="FoboBike";break;
                    case 6:
                        appLabel="Fobo Ultra";break;
                }
                appName = actions.get("appName");
                originalAppName=appName;
                // A stored app that is no longer installed, judged by its label, falls back to no
                // action. appName and originalAppName still keep the stale app name.
                if (appLabels.contains(appLabel)){
                    swapVisibility(openAppsSelectedIcon, openAppsIcon);
                    // The stored package is used as saved, with surrounding whitespace trimmed;
                    // the label check above does not compare it with the installed packages.
                    appPackage=actions.get("appPackage").trim();
                    currentActionText.setText(String.format(getString(R.string.fobo_button_open_app_title), appLabel));
                    currentAction="openApp";
                    savedAction="openApp";
                }
                else  {
                    currentActionText.setText(getString(R.string.fobo_button_noaction));
                    currentAction="none";
                    savedAction="none";
                }
                break;
            case "sos":
                swapVisibility(sosSelectedIcon, sosIcon);
                currentActionText.setText(getString(R.string.fobo_button_sos));
                currentAction="sos";
                savedAction="sos";
                break;
            // Only this case hides every selected icon; the other cases show their own selected
            // icon and leave the rest as they are.
            case "none":
                swapVisibility(cameraIcon,cameraSelectedIcon);
                swapVisibility(openAppsIcon,openAppsSelectedIcon);
                swapVisibility(silentIcon,silentSelectedIcon);
                swapVisibility(sosIcon,sosSelectedIcon);
                currentActionText.setText(getString(R.string.fobo_button_noaction));
                currentAction="none";
                savedAction="none";
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            // Copies the on-screen choice into the map before saving. This overwrites those three
            // keys of a loaded map and keeps any other keys it holds.
            case R.id.main_save:
                actions.put("action", currentAction);
                actions.put("appName", appName);
                actions.put("appPackage", appPackage);
                saveSettings();
                break;

            // Up runs the same unsaved-change test as navigateBack, but when nothing changed it
            // always opens SettingActivity, without checking for the "button" extra.
            case android.R.id.home:
                if (!savedAction.equals(currentAction))
                    showUnsavedDialog();
                else if (!originalAppName.equals(appName)){
                    showUnsavedDialog();
                }
                else {
                    Bundle arguments = new Bundle(1);
                    arguments.putString("airpair",airpairId );
                    arguments.putBoolean("isNew", false);
                    arguments.putString("type", "bridge");
                    arguments.putBoolean("isShareeTag", isSharee);
                    openActivityWithExtras(SettingActivity.class, arguments);
                }

                return true;

        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // Sends the back key through the unsaved-change check instead of finishing at once.
        navigateBack();
    }

    /**
     * Writes the map into the document that matches isSharee and, only when the save succeeds,
     * returns to SettingActivity with the pair id and the sharee flag. If the save fails, the
     * stack trace is printed and the screen stays open.
     */
    private void saveSettings() {

        if (isSharee) {
            sharedDocument.setProperty("foboButton", actions);

            try {

                sharedDocument.save();
                Bundle arguments = new Bundle(1);
                arguments.putString("airpair",airpairId );
                arguments.putBoolean("isNew", false);
                arguments.putString("type", "bridge");
                arguments.putBoolean("isShareeTag", isSharee);
                openActivityWithExtras(SettingActivity.class, arguments);

            } catch (CouchbaseLiteException | IOException e) {
                e.printStackTrace();
            }
        } else {
            document.setProperty("foboButton", actions);

            try {
                document.save();
                Bundle arguments = new Bundle(1);
                arguments.putString("airpair",airpairId );
                arguments.putBoolean("isNew", false);
                arguments.putString("type", "bridge");
                arguments.putBoolean("isShareeTag", isSharee);
                openActivityWithExtras(SettingActivity.class, arguments);

            } catch (CouchbaseLiteException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Once both unsaved-change tests pass, back calls finish() if the launching intent carried a
     * "button" extra and opens SettingActivity otherwise.
     */
    private void navigateBack() {
        if (!savedAction.equals(currentAction)){
            showUnsavedDialog();
        }
        else if (!originalAppName.equals(appName)){
            showUnsavedDialog();
        }
        else {
            Intent intent=getIntent();
            if (intent.getStringExtra("button")!=null){
                finish();
            }
            else {
                Bundle arguments = new Bundle(1);
                arguments.putString("airpair",airpairId );
                arguments.putBoolean("isNew", false);
                arguments.putString("type", "bridge");
                arguments.putBoolean("isShareeTag", isSharee);
                openActivityWithExtras(SettingActivity.class, arguments);
            }

        }
    }
    /**
     * Confirming "don't save" calls the base class onBackPressed directly, which skips
     * navigateBack so the check does not run again; the cancel choice passes a null listener.
     */
    private void showUnsavedDialog()
    {
        DialogManager.showConfirmDialog(this,
                getString(R.string.dialog_button_dont_save),getString(R.string.dialog_button_cancel_upperCase),
                getString(R.string.dialog_changes_made), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { FoboButtonActivity.super.onBackPressed(); }
                }, null);
    }



    /**
     * The first view is shown and the second is removed from layout (GONE), so callers pass the
     * icon to show first.
     */
    private void swapVisibility(View visibleView, View hiddenView) {
        visibleView.setVisibility(View.VISIBLE);
        hiddenView.setVisibility(View.GONE);
    }
    /**
     * Builds the path DCIM/Camera/<yyyyMMdd_HHmmss>.jpg on public external storage, an eight-digit
     * date, an underscore and a six-digit time. The file itself is created only when
     * pictureCallback opens a stream on it.
     */
    private static File createPhotoFile() {
        File mediaStorageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                mediaStorageDir.mkdirs();
            }
        }
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());

        return new File(mediaStorageDir.getPath() + File.separator
                + "Camera" + File.separator + timeStamp + ".jpg");
    }

    @Override
    public void onClick(final View view) {


        switch (view.getId()){
            case R.id.ivCamera:
                swapVisibility(cameraSelectedIcon,cameraIcon);
                swapVisibility(openAppsIcon,openAppsSelectedIcon);
                swapVisibility(silentIcon,silentSelectedIcon);
                swapVisibility(sosIcon,sosSelectedIcon);
                currentActionText.setText(getString(R.string.fobo_button_camera));
                currentAction="camera";
                appName="";
                appPackage="";
                break;

            case R.id.ivSos:
                // SOS needs at least one accepted helper: the helper documents the SOS alert is sent
                // to (rows that have a "helper" property and the status "accepted").
                int acceptedHelperCount=0;
                // The local document inside the loop hides the field of the same name and holds
                // one helper row.
                Query activeHelpersQuery=FoboApplication.instance.getDatabaseHelper().getActiveHelpersView().createQuery();
                try {
                    QueryEnumerator rows = activeHelpersQuery.run();
                    for (Iterator<QueryRow> it = rows; it.hasNext(); ) {
                        QueryRow helperRow =  it.next();
                        Document document=helperRow.getDocument();
                        if (document.getProperty("helper")!=null){

                            if (document.getProperty("status").equals("accepted")){
                                acceptedHelperCount ++ ;
                            }

                        }
                    }
                } catch (CouchbaseLiteException e) {
                    // If the query fails the count stays 0, which leads to the add-helper dialog.
                    e.printStackTrace();
                }

                // With no helper, the dialog offers to add one. Declining clears the selection to
                // none and the app fields; adding a helper keeps the current action.
                if (acceptedHelperCount==0){
                    DialogManager.showConfirmDialog(this,
                            getString(R.string.sos__add_helper),getString(R.string.dialog_button_ok),
                            getString(R.string.sos_no_helper), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openActivity(HelperActivity.class);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    swapVisibility(cameraIcon,cameraSelectedIcon);
                                    swapVisibility(openAppsIcon,openAppsSelectedIcon);
                                    swapVisibility(silentIcon,silentSelectedIcon);
                                    swapVisibility(sosIcon,sosSelectedIcon);
                                    currentActionText.setText(getString(R.string.fobo_button_noaction));
                                    currentAction="none";
                                    appName="";
                                    appPackage="";
                                }
                            });
                }
                else {


                    // With at least one accepted helper, SOS is selected at once.
                    swapVisibility(sosSelectedIcon, sosIcon);
                    swapVisibility(cameraIcon, cameraSelectedIcon);
                    swapVisibility(openAppsIcon, openAppsSelectedIcon);
                    swapVisibility(silentIcon, silentSelectedIcon);
                    currentActionText.setText(getString(R.string.fobo_button_sos));
                    currentAction = "sos";
                    appName="";
                    appPackage="";
                }
                break;

            case R.id.ivCameraSelected:
                clearSelection();
                break;

            case R.id.ivSilent:
                swapVisibility(silentSelectedIcon,silentIcon);
                swapVisibility(sosIcon,sosSelectedIcon);
                swapVisibility(cameraIcon,cameraSelectedIcon);
                swapVisibility(openAppsIcon,openAppsSelectedIcon);
                currentActionText.setText(getString(R.string.fobo_button_silent_title));
                currentAction="ringerMode";
                appName="";
                appPackage="";
                break;

            case R.id.ivSosSelected:
                clearSelection();
                break;

            case R.id.ivSilentSelected:
                clearSelection();
                break;

            case R.id.ivOpenApps:
                swapVisibility(openAppsSelectedIcon, openAppsIcon);
                swapVisibility(silentIcon, silentSelectedIcon);
                swapVisibility(sosIcon, sosSelectedIcon);
                swapVisibility(cameraIcon, cameraSelectedIcon);
                // Rebuilt on each open so that it lines up with the freshly sorted labels.
                appPackageNames.clear();

                DialogManager.showLoadingDialog(this, getString(R.string.fobo_button_loading_app), null);
                // The sort, the label-to-package matching and the picker run 1300 ms later through
                // a Handler on this thread, while the loading dialog is shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Sorts appLabels in place, ignoring case; for example "waze", "Maps",
                        // "Spotify" become "Maps", "Spotify", "waze".
                        Collections.sort(appLabels, new Comparator() {
                            @Override
                            public int compare(Object lhs, Object rhs) {
                                return compareLabels((String) lhs, (String) rhs);
                            }

                            public int compareLabels(String left, String right) {
                                return left.compareToIgnoreCase(right);
                            }

                        });

                        try {
                            // For each sorted label, the first installed app with an equal label
                            // supplies the package, so appPackageNames[i] belongs to appLabels[i].
                            // Two apps that share a label both get the package of the first one
                            // found.
                            for (int i = 0; i < appLabels.size(); i++) {
                                for (int j = 0; j < packageInfoMap.size(); j++) {
                                    PackageInfo p = installedApps.get(j);
                                    ApplicationInfo a = packageManager.getApplicationInfo(p.packageName, 0);
                                    if (appLabels.get(i).equals(packageManager.getApplicationLabel(p.applicationInfo).toString())) {
                                        appPackageNames.add(a.packageName);
                                        break;
                                    }

                                }

                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.e("Error",e.toString());
                        }
                        DialogManager.showInstalledAppsDialog(FoboButtonActivity.this,appLabels,packageInfoMap,appPackageNames, new AppPickerDialog.OnAppSelectedListener() {
                            @Override
                            public void onAppSelected(String appLabel, String packageName) {
                                // The picker reports a cancel as the label "Cancel", which resets
                                // the icons and sets the action to none.
                                if (appLabel.equals("Cancel")){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            swapVisibility(cameraIcon,cameraSelectedIcon);
                                            swapVisibility(openAppsIcon,openAppsSelectedIcon);
                                            swapVisibility(silentIcon,silentSelectedIcon);
                                            swapVisibility(sosIcon,sosSelectedIcon);
                                            currentActionText.setText(getString(R.string.fobo_button_noaction));
                                            currentAction="none";
                                        }
                                    });
                                }
                                else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // store app name instead of label
                                        switch (appLabel){
                                            // This reverses the mapping in applySavedAction:
                                            // "Maps" always becomes "googleMap", and any other
                                            // label is stored as it is, so "Notes" stays "Notes".
                                            case "Maps":
                                                appName="googleMap";
                                                break;
                                            case "Waze":
                                                appName="waze";
                                                break;
                                            case "Spotify":
                                                appName="spotify";
                                                break;
                                            case "FoboTire":
                                                appName="foboTire";
                                                break;
                                            case "FoboBike":
                                                appName="foboBike";
                                                break;
                                            case "Fobo Ultra":
                                                appName="foboUltra";
                                                break;
                                            default:
                                                appName = appLabel;
                                        }
                                        appPackage = packageName;
                                        swapVisibility(openAppsSelectedIcon, openAppsIcon);
                                        swapVisibility(silentIcon, silentSelectedIcon);
                                        swapVisibility(sosIcon, sosSelectedIcon);
                                        swapVisibility(cameraIcon, cameraSelectedIcon);
                                        currentActionText.setText(String.format(getString(R.string.fobo_button_open_app_title), appLabel));
                                        currentAction = "openApp";
                                    }
                                });
                                }
                            }
                        });
                    }
                }, 1300);

                break;

            case R.id.ivOpenAppsSelected:
                clearSelection();
                break;

        }

    }
    /**
     * Resets to no action by showing all plain icons and emptying the app fields, so a save stores
     * "none" with an empty app name and package.
     */
    private void clearSelection(){
        swapVisibility(cameraIcon,cameraSelectedIcon);
        swapVisibility(openAppsIcon,openAppsSelectedIcon);
        swapVisibility(silentIcon,silentSelectedIcon);
        swapVisibility(sosIcon,sosSelectedIcon);
        currentActionText.setText(getString(R.string.fobo_button_noaction));
        currentAction="none";
        appName="";
        appPackage="";
    }

}
