/*
 * Lets the user pick an alarm ringtone and an alarm duration. Both choices are written to the
 * "foboBridgePreference" shared preferences as soon as they are tapped, and a tapped ringtone is
 * also played. Radio buttons are built at runtime from a string array, and the button whose label
 * matches the stored ringtone starts checked. The four duration views behave as one exclusive
 * group through selectDuration, which always resets the view held in selectedTextView before
 * highlighting the new one. On back or Up, saveAndFinish writes a "notificationSound" property to
 * the TagListDocument, but only when the ringtone differs from the one loaded at start.
 */
package com.norrarix.fobobridge.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.dialogs.RingtonePlayer;
import com.norrarix.fobobridge.documents.TagListDocument;

import java.io.IOException;

public class RingtoneSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Labels from R.array.alarmTonePicker; each label's index is also used as its radio button's
     * id.
     */
    private String[] tones;
    private String selectedRingtone;
    /**
     * Ringtone loaded in onCreate; saveAndFinish compares against it to decide whether the
     * document needs writing.
     */
    private String originalRingtone;
    /**
     * selectedTextView is the duration view currently highlighted; selectDuration resets it and
     * then points it at the new choice.
     */
    private TextView thirtyMinuteView,tenMinuteView,twentyMinuteView,nonStopView,selectedTextView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.label_title_ringtone);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.ringtoneRadioGroup);
        tones = getResources().getStringArray(R.array.alarmTonePicker);
        RadioButton[] rb = new RadioButton[tones.length];
        tenMinuteView = (TextView)findViewById(R.id.tv10);
        twentyMinuteView = (TextView)findViewById(R.id.tv20);
        thirtyMinuteView = (TextView)findViewById(R.id.tv30);
        nonStopView = (TextView)findViewById(R.id.tvNonStop);

        tenMinuteView.setOnClickListener(this);
        twentyMinuteView.setOnClickListener(this);
        thirtyMinuteView.setOnClickListener(this);
        nonStopView.setOnClickListener(this);

        // Passing the same view twice gives selectedTextView a starting value, because the reset
        // is followed by a highlight of that same view; the stored duration is applied further
        // down.
        selectedTextView = tenMinuteView;
        selectDuration(selectedTextView,selectedTextView);
        LinearLayout.LayoutParams radioParams;
        radioParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        radioParams.setMargins(16, 10, 16, 0);

        // These calls return every duration view, including the ten-minute one highlighted just
        // above, to the outlined look; the switch on the stored duration then sets the visible
        // selection.
        applyAccentBorder(tenMinuteView);
        applyAccentBorder(twentyMinuteView);
        applyAccentBorder(thirtyMinuteView);
        applyAccentBorder(nonStopView);

        // Falls back to "Future" when no ringtone has been stored.
        selectedRingtone = FoboApplication.instance.getStringPreference("ringtone",
                "Future");
        originalRingtone = selectedRingtone;
        for(int i=0; i<tones.length; i++){
            rb[i]  = new RadioButton(this);
            rb[i].setLayoutParams(radioParams);
            rb[i].setText(tones[i]);
            rb[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
            // The index becomes the view id, so ids run from 0 to tones.length - 1.
            rb[i].setId(i);
            rb[i].setGravity(Gravity.START);
            rb[i].setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            // Right-to-left direction draws the radio circle on the right, while the gravity and
            // text alignment above keep the label at its start.
            rb[i].setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            rb[i].setOnClickListener(ringtoneClickListener);
            // A stored name that matches no label leaves every button unchecked.
            if(selectedRingtone.equals(tones[i])){
                rb[i].setChecked(true);
            }
            radioGroup.addView(rb[i]);
        }

        // The duration is stored in minutes, and the non-stop button stores -1; any value other
        // than 10, 20 or 30, including -1, falls to the default and highlights non-stop.
        int duration = FoboApplication.instance.getIntPreference("duration", 10);
        switch (duration) {
            case 10:
                selectDuration(tenMinuteView,selectedTextView);
                break;
            case 20:
                selectDuration(twentyMinuteView,selectedTextView);
                break;
            case 30:
                selectDuration(thirtyMinuteView,selectedTextView);
                break;
            default:
                selectDuration(nonStopView,selectedTextView);
        }
    }

    /**
     * The view's background must be a GradientDrawable, because the cast depends on it; the
     * drawable is changed in place to an accent stroke on a transparent fill.
     */
    public void applyAccentBorder(TextView btn){
        btn.setTextColor(getResources().getColor(R.color.colorAccent));
        GradientDrawable drawable = (GradientDrawable) btn.getBackground();
        drawable.setStroke(1, getResources().getColor(R.color.colorAccent));
        drawable.setColor(getResources().getColor(android.R.color.transparent));
    }

    @Override
    public void onBackPressed(){
        // Back and the toolbar Up button both close through saveAndFinish.
        saveAndFinish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                saveAndFinish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The property value is built by removing whitespace and lowercasing the label after "fobo_",
     * e.g. "Future" becomes "fobo_future". Save exceptions are only printed, and the activity
     * closes either way.
     */
    private void saveAndFinish(){
        // update ringtone if selection is changed
        if(!originalRingtone.equals(selectedRingtone)){
            TagListDocument tagListDocument = FoboApplication.instance.getAuthHelper().getDatabase();
            tagListDocument.setProperty("notificationSound", "fobo_" + selectedRingtone.replaceAll("\\s+", "").toLowerCase());
            try {
                tagListDocument.save();
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // finish() marks the activity to close, and super.onBackPressed() then runs the default
        // back handling.
        finish();
        super.onBackPressed();
    }

    //functionality after selecting radiobutton
    private View.OnClickListener ringtoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectedRingtone = ((RadioButton)v).getText().toString();
            SharedPreferences.Editor editor = getSharedPreferences("foboBridgePreference", Context.MODE_PRIVATE).edit();
            editor.putString("ringtone", selectedRingtone);
            editor.commit();

            int sound_file_id = getResources().getIdentifier("fobo_"+selectedRingtone.replaceAll("\\s+", "").toLowerCase(), "raw", getPackageName());
            RingtonePlayer.playSound(sound_file_id);
        }
    };

    @Override
    public void onClick(View v) {
        SharedPreferences.Editor editor = getSharedPreferences("foboBridgePreference", Context.MODE_PRIVATE).edit();
        switch (v.getId()){
            case R.id.tv10:
                editor.putInt("duration", 10);
                selectDuration(tenMinuteView,selectedTextView);
                break;
            case R.id.tv20:
                editor.putInt("duration", 20);
                selectDuration(twentyMinuteView,selectedTextView);
                break;
            case R.id.tv30:
                editor.putInt("duration", 30);
                selectDuration(thirtyMinuteView,selectedTextView);
                break;
            case R.id.tvNonStop:
                editor.putInt("duration", -1);
                selectDuration(nonStopView,selectedTextView);
                break;
        }
        editor.commit();
    }

    // resets the previously selected view and highlights the newly chosen one
    public void selectDuration(TextView view, TextView selectedView){
        GradientDrawable drawable;
        drawable = (GradientDrawable) selectedView.getBackground();
        drawable.setStroke(1, getResources().getColor(R.color.colorAccent));
        drawable.setColor(getResources().getColor(android.R.color.transparent));
        selectedView.setTextColor(getResources().getColor(R.color.colorAccent));
        selectedView.setEnabled(true);

        drawable = (GradientDrawable) view.getBackground();
        drawable.setStroke(1, getResources().getColor(R.color.colorAccent));
        drawable.setColor(getResources().getColor(R.color.colorAccent));
        view.setEnabled(false);
        view.setTextColor(Color.WHITE);
        selectedTextView  = view;
    }
}
