/*
 * Shows one row each for location, camera, storage, audio and notification-policy access. Each row
 * is either an active Enable button or a disabled Enabled badge, and Continue is enabled only when
 * all five are held. refreshPermissionState rebuilds this on resume and after every permission
 * result, so grants from the system dialog or from the settings screen show up on return. If every
 * check already passes in onCreate, it initializes the Bluetooth helper and opens the main
 * activity at once, which is also what Continue does.
 */
package com.norrarix.fobobridge.activities;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;

public class PermissionActivity extends BaseActivity implements View.OnClickListener {
    TextView cameraText, locationText, storageText, audioText, ringerText;
    Button continueButton;
    /**
     * Each array is used both for the check and for the request, so a group counts as granted only
     * when all of its entries are.
     */
    String[] locationPermissions, cameraPermissions, storagePermissions, audioPermissions;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 1 is location, judged granted by its first result (coarse location).
        // Location updates are stopped and restarted so the GPS helper starts locating now that it
        // has access.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        { // Check for location permission is enabled
            FoboApplication.instance.getGpsHelper().stopLocationUpdates();
            FoboApplication.instance.getGpsHelper().startLocating();
        }
        // The rows are refreshed after every result, whether granted or denied.
        refreshPermissionState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.label_text_Permission);
        locationPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};
        cameraPermissions = new String[]{Manifest.permission.CAMERA};
        storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        audioPermissions = new String[]{Manifest.permission.RECORD_AUDIO};

        cameraText = (TextView)findViewById(R.id.tvEnableCamera);
        locationText = (TextView)findViewById(R.id.tvEnableLocation);
        storageText = (TextView)findViewById(R.id.tvEnableStorage);
        audioText = (TextView)findViewById(R.id.tvEnableAudio);
        ringerText = (TextView)findViewById(R.id.tvEnableRinger);
        continueButton = (Button)findViewById(R.id.bt_Continue);
        cameraText.setOnClickListener(this);
        locationText.setOnClickListener(this);
        storageText.setOnClickListener(this);
        audioText.setOnClickListener(this);
        ringerText.setOnClickListener(this);

        // When everything is already granted, the screen is skipped and the same steps as Continue
        // run.
        if(hasCameraPermission() && hasLocationPermission() && hasStoragePermission() && hasAudioPermission() && hasRingerPermission()){
            FoboApplication.instance.getBluetoothHelper().initialize();
            openActivity(FoboMainActivity.class);
        }
    }

    /**
     * Repeats the start-up step from onCreate. It takes a View like a click handler, but no
     * listener for it is set in this class.
     */
    public void btContinueOnClick(View v){
        FoboApplication.instance.getBluetoothHelper().initialize();
        openActivity(FoboMainActivity.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Notification-policy access is granted in a settings screen with no result callback, so
        // the refresh on return is what picks it up.
        refreshPermissionState();
    }

    public void refreshPermissionState(){
        // Continue stays grey and disabled until all five checks pass.
        if(hasLocationPermission() && hasCameraPermission() && hasStoragePermission() && hasAudioPermission() && hasRingerPermission()){
            GradientDrawable drawable = (GradientDrawable) continueButton.getBackground();
            drawable.setColor(getResources().getColor(R.color.colorAccent));
            continueButton.setEnabled(true);
        }
        else{
            GradientDrawable drawable = (GradientDrawable) continueButton.getBackground();
            drawable.setColor(Color.GRAY);
            continueButton.setEnabled(false);
        }
        if(!hasLocationPermission()){
            showEnableButton(locationText);
        }
        else{
            showEnabledButton(locationText);
        }

        if(!hasCameraPermission()){
            showEnableButton(cameraText);
        }
        else{
            showEnabledButton(cameraText);
        }

        if(!hasStoragePermission()){
            showEnableButton(storageText);
        }
        else{
            showEnabledButton(storageText);
        }

        if(!hasAudioPermission()){
            showEnableButton(audioText);
        }
        else{
            showEnabledButton(audioText);
        }

        if(!hasRingerPermission()){
            showEnableButton(ringerText);
        }
        else{
            showEnabledButton(ringerText);
        }
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // Below API 23 (no runtime permissions), or with a null context or array, it returns true.
        // Otherwise it returns false at the first permission not granted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public void showEnableButton(TextView v){
        v.setBackground(getResources().getDrawable(R.drawable.rec_button_small_transparent));
        v.setEnabled(true);
        v.setText(getText(R.string.label_text_enable));
        v.setTextColor(getResources().getColor(R.color.colorAccent));
    }

    public void showEnabledButton(TextView v){
        v.setBackground(getResources().getDrawable(R.drawable.rec_button_small_color));
        // A granted row is disabled, so it can't fire another request.
        v.setEnabled(false);
        v.setText(getText(R.string.label_text_enabled));
        v.setTextColor(Color.WHITE);
    }

    public boolean hasLocationPermission(){
        if(!PermissionActivity.hasPermissions(this,locationPermissions)) {
            return false;
        }
        return true;
    }
    public boolean hasCameraPermission(){
        if(!PermissionActivity.hasPermissions(this,cameraPermissions)) {
            return false;
        }
        return true;
    }
    public boolean hasStoragePermission(){
        if(!PermissionActivity.hasPermissions(this,storagePermissions)) {
            return false;
        }
        return true;
    }
    public boolean hasAudioPermission(){
        if(!PermissionActivity.hasPermissions(this,audioPermissions)) {
            return false;
        }
        return true;
    }
    public boolean hasRingerPermission(){
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Below API 24 this access is not checked and counts as granted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if(!notificationManager.isNotificationPolicyAccessGranted()) { //check rights for notification
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.tvEnableCamera:
                // Request codes are 3 camera, 4 audio, 1 location and 2 storage; only code 1 gets
                // extra handling in onRequestPermissionsResult.
                if(!hasCameraPermission()){
                    ActivityCompat.requestPermissions(this, cameraPermissions, 3);
                }
                break;
            case R.id.tvEnableAudio:
                if(!hasAudioPermission()){
                    ActivityCompat.requestPermissions(this, audioPermissions, 4);
                }
                break;
            case R.id.tvEnableLocation:
                if(!hasLocationPermission()){
                    ActivityCompat.requestPermissions(this, locationPermissions, 1);
                }
                break;
            case R.id.tvEnableStorage:
                if(!hasStoragePermission()){
                    ActivityCompat.requestPermissions(this, storagePermissions, 2);
                }
                break;
            case R.id.tvEnableRinger:
                if(!hasRingerPermission()){
                    // Opens the system screen for Do Not Disturb access instead of a runtime
                    // request; the result is seen in onResume.
                    startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                }
                break;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home acts like Back and consumes the event.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
