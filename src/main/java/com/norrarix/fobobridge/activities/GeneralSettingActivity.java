/*
 * Shows the general settings screen. The activity sets up the toolbar and places SettingsFragment
 * in R.id.content, and the fragment wires each preference to an action. Those actions include
 * logging out, opening the safe zone, time zone, helper and ringtone screens, editing the SOS
 * profile in a dialog, confirming when angel mode is turned off, and showing the app version. The
 * feedback preference zips every .csv file under the app's external files directory into a
 * timestamped archive and deletes the csv files once the archive is written. It then starts a send
 * chooser with the zip files attached through a FileProvider and a body of account, device and
 * version details.
 */
package com.norrarix.fobobridge.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.internal.database.util.TextUtils;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.documents.TagListDocument;
import com.norrarix.fobobridge.dialogs.DialogManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Settings screen hosting the preference fragment below; appVersion and ringtone are static and
 * shared by the fragment.
 */
public class GeneralSettingActivity extends BaseActivity {

    /**
     * Set from the package versionName when the fragment is created and read again when the
     * feedback body is built. Being static, it outlives any one fragment.
     */
    public static String appVersion;
    /**
     * Refreshed from shared preferences on every onResume and shown as the alarm tone summary.
     */
    private static String ringtone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.label_title_general);

        // replace puts a new SettingsFragment into R.id.content on every onCreate, including when
        // the activity is recreated.
        getFragmentManager().beginTransaction()
                .replace(R.id.content, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up finishes this screen and then calls openActivity with FoboMainActivity;
                // returning true consumes the event.
                finish();
                openActivity(FoboMainActivity.class);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference);

            Preference emailPref = findPreference("preference_email");
            // The summary shows the signed-in account email.
            emailPref.setSummary(FoboApplication.instance.getAuthHelper().getEmail());

            findPreference("preference_logout").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {

                    // Logout runs only when the network is available; otherwise a warning dialog
                    // shows and nothing else changes. A CouchbaseLiteException from logout is
                    // printed, and the login screen opens anyway.
                    if (isNetworkAvailable(getActivity())) {
                        try {
                            FoboApplication.instance.getAuthHelper().logout();
                        } catch (CouchbaseLiteException e) {
                            e.printStackTrace();
                        }

                        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(loginIntent);
                    } else {

                        DialogManager.showWarningDialog(getActivity(),
                                getString(R.string.dialog_title_warning),
                                getString(R.string.error_message_network_connection), null);
                    }

                    return true;
                }

            });

            // Turning the switch on needs no confirmation. Turning it off shows a confirm dialog:
            // the first listener sets the switch back on and the second leaves it off.
            final SwitchPreference angelModePreference = (SwitchPreference) findPreference("preference_angel_mode");
            angelModePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    boolean angelModeValue = (boolean) newValue;

                    if(!angelModeValue) {

                        DialogManager.showConfirmDialog(getActivity(),
                                getString(R.string.dialog_button_yes_upperCase),
                                getString(R.string.dialog_button_no_upperCase),
                                getString(R.string.preference_angel_off_message),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        angelModePreference.setChecked(true);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        angelModePreference.setChecked(false);
                                    }
                                });

                    }

                    // Returning true accepts the new value at once, so the switch is already off
                    // while the dialog is open.
                    return true;
                }
            });

            findPreference("preference_safezone").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // The capacity of 1 is only an initial size; the bundle grows to hold
                    // latitude, longitude and accuracy of the current GPS fix.
                    Bundle bundle = new Bundle(1);
                    bundle.putDouble("latitude",
                            FoboApplication.instance.getGpsHelper().getLatitude());
                    bundle.putDouble("longitude",
                            FoboApplication.instance.getGpsHelper().getLongitude());
                    bundle.putFloat("accuracy",
                            FoboApplication.instance.getGpsHelper().getAccuracy());

                    Intent manageSafeZoneIntent = new Intent(getActivity(),
                            SafezoneActivity_Obselete.class);
                    manageSafeZoneIntent.putExtras(bundle);

                    startActivity(manageSafeZoneIntent);

                    return true;
                }

            });

            findPreference("preference_timezone").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent timezoneActivity = new Intent(getActivity(),
                            TimeZoneActivity.class);
                    startActivity(timezoneActivity);
                    return true;
                }
            });
            // Fetched once when the fragment is created; the listeners below read its name and
            // sosMessage properties at click time.
            final TagListDocument tagListDocument = FoboApplication.instance.getAuthHelper().getDatabase();
            findPreference("preference_sos_profile").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A missing name or sosMessage is passed as an empty string.
                    DialogManager.showHelperDialog(getActivity(), false,
                            tagListDocument.getProperty("name")!=null?tagListDocument.getProperty("name").toString():"",
                            FoboApplication.instance.getAuthHelper().getEmail(),
                            tagListDocument.getProperty("sosMessage")!=null?tagListDocument.getProperty("sosMessage").toString():"", null);


                    return true;
                }

            });

            findPreference("preference_sos_helper_helpee").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    String msg = tagListDocument.getProperty("sosMessage")!=null?tagListDocument.getProperty("sosMessage").toString():"";
                    // The helper screen opens only when both the profile name and the SOS message
                    // are non-empty. Otherwise a confirm dialog offers to open the profile dialog,
                    // and its cancel button has no listener.
                    if(tagListDocument.getProperty("name")!=null &&
                            !TextUtils.isEmpty(tagListDocument.getProperty("name").toString()) && !TextUtils.isEmpty(msg)) {
                         Intent helperIntent = new Intent(getActivity(), HelperActivity.class);
                        startActivity(helperIntent);
                    }
                    else {

                        DialogManager.showConfirmDialog(getActivity(),
                                getString(R.string.dialog_button_ok),
                                getString(R.string.dialog_button_cancel_upperCase),
                                getString(R.string.error_blank_sos_profile),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DialogManager.showHelperDialog(getActivity(), false,
                                                tagListDocument.getProperty("name")!=null?tagListDocument.getProperty("name").toString():"",
                                                FoboApplication.instance.getAuthHelper().getEmail(),
                                                tagListDocument.getProperty("sosMessage")!=null?tagListDocument.getProperty("sosMessage").toString():"", null);
                                    }
                                },
                                null);
                    }
                    return true;
                }

            });

            final Preference buildVersionPreference=findPreference("preference_build_version");
            PackageInfo pInfo = null;
            try {
                // On failure appVersion keeps any earlier value or stays null, so the summary is
                // left unset below and the feedback text reads "null".
                pInfo = FoboApplication.instance.getPackageManager().getPackageInfo(FoboApplication.instance.getPackageName(), 0);
                appVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }



            if (appVersion!=null){

                // The summary is lower-cased and trimmed; for example, " Beta " shows as "beta".
                buildVersionPreference.setSummary(appVersion.toLowerCase().trim());
            }

            findPreference("preference_feedback").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {


                    // Collects .csv files from the external files directory and from all of its
                    // subdirectories.
                    List<File> csvFiles = listCsvFiles(new File(FoboApplication.instance.getExternalFilesDir(null).getPath()));

                    // The name is the current time in milliseconds plus .zip, so each tap creates
                    // a new archive next to the logs.
                    String logFilename = FoboApplication.instance.getExternalFilesDir(null).getPath() + File.separator + new Date().getTime() + ".zip";

                    // With no csv files a toast appears, but the email is still prepared and
                    // attaches any archives left from earlier taps.
                    if (csvFiles.size() > 0) {
                        File file = new File(logFilename);
                        // The csv files are deleted only when compression succeeded, so a failed
                        // archive loses no log.
                        if (compressFiles(csvFiles, file.getAbsolutePath()))
                            deleteFiles(csvFiles);
                    } else {

                        Toast.makeText(getActivity(), getString(R.string.error_log_file), Toast.LENGTH_SHORT).show();
                    }
                    String[] TO = {"feedback@mail.example"};

                    Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

                    // The URI grant flags let the app that handles the send open the attached
                    // content URIs.
                    emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "FOBO TAG 3 Log File - Android");



                    // Every .zip file in the top of that directory is attached, including archives
                    // from earlier taps.
                    List<File> csvZip= listZipFiles(new File(FoboApplication.instance.getExternalFilesDir(null).getPath()));

                    if(csvZip!=null){

                        ArrayList<Uri> uris= new ArrayList<Uri>();

                        for(File file : csvZip){
                            // getUriForFile needs a FileProvider registered under this authority
                            // whose paths cover the file; otherwise it throws
                            // IllegalArgumentException.
                            uris.add(FileProvider.getUriForFile(FoboApplication.instance, "com.norrarix.fobobridge.provider", file));
                        }

                        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    }

                    // The body lists email, device model, Android release and app version, then
                    // leaves an empty comment line for the user to fill in.
                    StringBuffer sb = new StringBuffer();
                    sb.append("Email: "+FoboApplication.instance.getAuthHelper().getEmail()+"\n");
                    sb.append("Model: "+getDeviceModel()+"\n");
                    sb.append("Os version: Android "+Build.VERSION.RELEASE+"\n");
                    sb.append("App version: "+appVersion+"\n");
                    sb.append("Comment: \n");
                    sb.append("------------------------------------------\n");

                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
                    // The message/rfc822 type steers the chooser toward email apps.
                    emailIntent.setType("message/rfc822");
                    startActivity(Intent.createChooser(emailIntent, "Send feedback"));

                    return true;
                }
            });
        }

        /**
         * Walks depth-first and appends matches in listFiles order. The suffix test is
         * case-sensitive, so "LOG.CSV" is skipped.
         */
        private List<File> listCsvFiles(File root) {
            ArrayList<File> inFiles = new ArrayList<File>();
            File[] files = root.listFiles();

            for (File file : files) {
                if (file.isDirectory()) {
                    Log.e("File 1", file.getPath());
                    inFiles.addAll(listCsvFiles(file));
                } else {
                    if (file.getName().endsWith(".csv")) {
                        Log.e("File 2", file.getPath());
                        inFiles.add(file);
                    }
                }
            }
            return inFiles;
        }

        /**
         * Keeps files directly in root whose names end in .zip; the test is case-sensitive.
         */
        private List<File> listZipFiles(File root) {
            ArrayList<File> inFiles = new ArrayList<File>();
            File[] files = root.listFiles();

            for (File file : files) {
                if (file.isDirectory()) {
                    Log.e("File 1", file.getPath());
                    inFiles.addAll(listCsvFiles(file));
                } else {
                    if (file.getName().endsWith(".zip")) {
                        Log.e("File 2", file.getPath());
                        inFiles.add(file);
                    }
                }
            }
            return inFiles;
        }

        /**
         * Writes each file as a flat entry named by its last path segment; two inputs with the
         * same name give a duplicate entry, the exception is printed, false is returned and the
         * archive is left partial.
         */
        public boolean compressFiles(List<File> files, String zipFile) {
            BufferedInputStream origin = null;
            ZipOutputStream out = null;
            try {
                FileOutputStream dest = new FileOutputStream(zipFile);
                out = new ZipOutputStream(new BufferedOutputStream(dest));
                // Files are copied in 2048-byte chunks, and count is the number of bytes actually
                // read. For a 5000-byte file this writes 2048, 2048 and then 904 bytes.
                byte data[] = new byte[2048];

                for (int i = 0; i < files.size(); i++) {
                    Log.v("Compress", "Adding: " + files.get(i).getPath());
                    FileInputStream fi = new FileInputStream(files.get(i).getPath());
                    origin = new BufferedInputStream(fi, 2048);

                    ZipEntry entry = new ZipEntry(files.get(i).getPath().substring(files.get(i).getPath().lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, 2048)) != -1) {
                        out.write(data, 0, count);
                    }

                    // Each input is closed before the next file is opened. The finally block
                    // closes the last one again, which does nothing on a closed stream.
                    origin.close();
                }
                // Closing the zip stream writes the archive's central directory, and true is
                // returned only after that succeeds.
                out.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                // Runs after both returns; closing already closed streams does nothing, and errors
                // here are only printed.
                try {
                    if (origin != null) origin.close();
                    if (out != null) out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private void deleteFiles(List<File> files){

            for(File file : files){
                // The result of delete is ignored, so a file that cannot be deleted stays and is
                // zipped again on the next tap.
                file.delete();
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {

        }

        @Override
        public void onResume() {
            super.onResume();
            // Reads "ringtone" from the private foboBridgePreference file, defaulting to "Future".
            // Reading it on each resume shows a value changed while another screen was open.
            SharedPreferences sp = getActivity().getSharedPreferences("foboBridgePreference", Context.MODE_PRIVATE);
            ringtone = sp.getString("ringtone", "Future");
            final Preference myPreference = findPreference("preference_alarm_tone");
            myPreference.setSummary(ringtone);

            // The listener is set again on each resume, replacing the previous one.
            myPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent ringtoneIntent = new Intent(getActivity(), RingtoneSettingActivity.class);
                    startActivity(ringtoneIntent);
                    return true;
                }
            });
        }
        /**
         * The prefix test is case-sensitive. Manufacturer "acme" with model "X1" gives "Acme X1",
         * and model "acme X1" starts with the manufacturer, so it gives "Acme X1" with no repeat.
         */
        public static String getDeviceModel() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                return capitalize(model);
            } else {
                return capitalize(manufacturer) + " " + model;
            }
        }


        /**
         * Upper-cases only the first character and returns an empty string for null or empty
         * input. For example, "acme" becomes "Acme".
         */
        private static String capitalize(String s) {
            if (s == null || s.length() == 0) {
                return "";
            }
            char first = s.charAt(0);
            if (Character.isUpperCase(first)) {
                return s;
            } else {
                return Character.toUpperCase(first) + s.substring(1);
            }
        }
    }
}
