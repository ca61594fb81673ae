/*
 * Lets the user create or edit a named weekly time range, made of a start time, a duration and a
 * set of days held as seven bit flags. Edit mode fills the fields from intent extras, while add
 * mode starts with no time and Monday to Friday selected. The day views and the time view change
 * the fields, and pickTime opens a range dialog. The positive button runs validateName and then
 * saveTimeZone, which stores the range through the safe zone helper under an id built from the
 * account email and the name. Leaving goes through confirmLeave, which compares the fields against
 * the loaded or default values and the static timeChanged flag.
 */
package com.norrarix.fobobridge.activities;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.dialog.TimeRangeDialog;
import com.norrarix.fobobridge.dialogs.DialogManager;
import com.norrarix.fobobridge.documents.AlertDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class ManageTimeZoneActivity extends BaseActivity implements View.OnClickListener{
    private TextView timeView, sunView, monView, tuesView, wedView, thursView, friView, satView;
    private EditText nameEdit;
    private String email;
    private RelativeLayout endTimeNote;
    /**
     * Both are in seconds: showTimeRange divides startTime by 3600 for the hour, so 79200 is
     * 22:00, and duration is added to it to get the end.
     */
    private long startTime, duration;
    private boolean isAdd, sunSelected, monSelected, tuesSelected, wedSelected, thursSelected, friSelected, satSelected;
    private AlertDocument timeZoneDocument;
    /**
     * Day mask with Sunday at 64 down to Saturday at 1. Until saveTimeZone it holds the loaded or
     * default mask, which confirmLeave compares against buildRepeatFlags().
     */
    private int repeatFlags;
    /**
     * Existing names checked by validateName for duplicates; it stays empty when the extra is
     * absent.
     */
    private ArrayList<String> nameList = new ArrayList<>();
    /**
     * The name as loaded, or empty in add mode. It is the baseline for confirmLeave and keys the
     * old document on rename and delete.
     */
    private String name = "";
    /**
     * Airpair values of documents owned by this account; each one gets updateTimeZoneChange on
     * save or delete in edit mode.
     */
    private ArrayList<String> airpairNames = new ArrayList<>();
    /**
     * Static, so it is shared by every instance. It is set when a picked range differs and reset
     * to false only on save, delete or discard.
     */
    private static boolean timeChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_time_zone);
        if(getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            // Only edit mode reads the stored name, start, duration and mask, so in add mode they
            // stay at 0 and the empty string.
            isAdd = bundle.getBoolean("isAdd");
            if(bundle.getStringArrayList("nameList") != null) nameList = bundle.getStringArrayList("nameList");
            if(!isAdd) {
                name = bundle.getString("name");
                startTime = bundle.getLong("startTime");
                duration = bundle.getLong("duration");
                repeatFlags = bundle.getInt("repeat");
            }
        }
        // The account email is both the owner filter for the airpair query and the middle part of
        // the document id.
        email = FoboApplication.instance.getAuthHelper().getDatabase().getProperty("email").toString();

        if(!isAdd) {
            // query airpair
            Query query = FoboApplication.instance.getDatabaseHelper().getUserTagSafezoneView().createQuery();
            // Prefetch loads each row's document with the query, so getDocument can read owner and
            // airpair without a separate fetch.
            query.setPrefetch(true);

            try {
                QueryEnumerator result = query.run();
                for (Iterator<QueryRow> it = result; it.hasNext(); ) {
                    QueryRow row = it.next();
                    Document document = row.getDocument();
                    if(document != null) {
                        Object ownerEmail = document.getProperty("owner");
                        // email.equals returns false for a null owner, so documents without an
                        // owner are skipped.
                        if(email.equals(ownerEmail))
                            airpairNames.add(document.getProperty("airpair").toString());
                    }
                }
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }

        }
        nameEdit = (EditText) findViewById(R.id.etName);
        timeView = (TextView) findViewById(R.id.tvTime);
        Button negativeButton = (Button) findViewById(R.id.btnNegative);
        Button positiveButton = (Button) findViewById(R.id.btnPositive);
        sunView = (TextView) findViewById(R.id.viewSun);
        monView = (TextView) findViewById(R.id.viewMon);
        tuesView = (TextView) findViewById(R.id.viewTues);
        wedView = (TextView) findViewById(R.id.viewWed);
        thursView = (TextView) findViewById(R.id.viewThurs);
        friView = (TextView) findViewById(R.id.viewFri);
        satView = (TextView) findViewById(R.id.viewSat);
        endTimeNote = (RelativeLayout) findViewById(R.id.rlEndTimeNote);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The casts need shape drawables as button backgrounds; any other drawable throws
        // ClassCastException here.
        GradientDrawable negativeBackground = (GradientDrawable) negativeButton.getBackground();
        negativeBackground.setColor(Color.WHITE);
        negativeBackground.setStroke(5,getResources().getColor(R.color.colorAccent));

        GradientDrawable positiveBackground = (GradientDrawable) positiveButton.getBackground();
        positiveBackground.setColor(getResources().getColor(R.color.colorAccent));
        positiveBackground.setStroke(5,getResources().getColor(R.color.colorAccent));

        if(isAdd) {
            getSupportActionBar().setTitle(R.string.label_add_timezone);
            negativeButton.setText(getString(R.string.dialog_button_cancel));
            positiveButton.setText(getString(R.string.button_add));

            // validateName refuses to save while this placeholder is still shown, so a time must
            // be picked in add mode.
            timeView.setText(getString(R.string.label_new_add_time));
            deselectDay(sunView);
            selectDay(monView);
            selectDay(tuesView);
            selectDay(wedView);
            selectDay(thursView);
            selectDay(friView);
            deselectDay(satView);
            sunSelected = false;
            monSelected = true;
            tuesSelected = true;
            wedSelected = true;
            thursSelected = true;
            friSelected = true;
            satSelected = false;
        }
        else {
            getSupportActionBar().setTitle(R.string.label_edit_timezone);
            negativeButton.setText(getString(R.string.button_delete));
            positiveButton.setText(getString(R.string.dialog_button_save));

            nameEdit.setText(name);
            showTimeRange(startTime, duration);
            // 127 is all seven bits set.
            if(repeatFlags == 127) {
                selectAllDays();
            }
            else {
                // Clearing first leaves only the days whose bit is set as selected; for example 34
                // = 32 + 2 selects Monday and Friday.
                clearDays();
                if((repeatFlags & 64) == 64) {
                    selectDay(sunView);
                    sunSelected = true;
                }

                if((repeatFlags & 32) == 32) {
                    selectDay(monView);
                    monSelected = true;
                }

                if((repeatFlags & 16) == 16) {
                    selectDay(tuesView);
                    tuesSelected = true;
                }

                if((repeatFlags & 8) == 8) {
                    selectDay(wedView);
                    wedSelected = true;
                }

                if((repeatFlags & 4) == 4) {
                    selectDay(thursView);
                    thursSelected = true;
                }

                if((repeatFlags & 2) == 2) {
                    selectDay(friView);
                    friSelected = true;
                }

                if((repeatFlags & 1) == 1) {
                    selectDay(satView);
                    satSelected = true;
                }
            }
        }
        // Puts the cursor at the end of the name, by the length of the trimmed text.
        nameEdit.setSelection(nameEdit.getText().toString().trim().length());

        timeView.setOnClickListener(this);
        sunView.setOnClickListener(this);
        monView.setOnClickListener(this);
        tuesView.setOnClickListener(this);
        wedView.setOnClickListener(this);
        thursView.setOnClickListener(this);
        friView.setOnClickListener(this);
        satView.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation goes through the same unsaved-changes check as Back.
        if (id == android.R.id.home)
            confirmLeave();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        confirmLeave();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.tvTime:
                pickTime();
                break;

            // Each day toggle follows one rule: a selected day is cleared only when another day is
            // still selected, so a click never clears the last day, and an unselected day is
            // always selected.
            case R.id.viewSun:
                if(sunSelected) {
                    if(monSelected || tuesSelected || wedSelected || thursSelected || friSelected || satSelected) {
                        deselectDay(sunView);
                        sunSelected = false;
                    }
                }
                else {
                    selectDay(sunView);
                    sunSelected = true;
                }
                break;

            case R.id.viewMon:
                if(monSelected) {
                    if(sunSelected || tuesSelected || wedSelected || thursSelected || friSelected || satSelected) {
                        deselectDay(monView);
                        monSelected = false;
                    }
                }
                else {
                    selectDay(monView);
                    monSelected = true;
                }
                break;

            case R.id.viewTues:
                if(tuesSelected) {
                    if(sunSelected || monSelected || wedSelected || thursSelected || friSelected || satSelected) {
                        deselectDay(tuesView);
                        tuesSelected = false;
                    }
                }
                else {
                    selectDay(tuesView);
                    tuesSelected = true;
                }
                break;

            case R.id.viewWed:
                if(wedSelected) {
                    if(sunSelected || monSelected || tuesSelected || thursSelected || friSelected || satSelected) {
                        deselectDay(wedView);
                        wedSelected = false;
                    }
                }
                else {
                    selectDay(wedView);
                    wedSelected = true;
                }
                break;

            case R.id.viewThurs:
                if(thursSelected) {
                    if(sunSelected || monSelected || tuesSelected || wedSelected || friSelected || satSelected) {
                        deselectDay(thursView);
                        thursSelected = false;
                    }
                }
                else {
                    selectDay(thursView);
                    thursSelected = true;
                }
                break;

            case R.id.viewFri:
                if(friSelected) {
                    if(sunSelected || monSelected || tuesSelected || wedSelected || thursSelected || satSelected) {
                        deselectDay(friView);
                        friSelected = false;
                    }
                }
                else {
                    selectDay(friView);
                    friSelected = true;
                }
                break;

            case R.id.viewSat:
                if(satSelected) {
                    if(sunSelected || monSelected || tuesSelected || wedSelected || thursSelected || friSelected) {
                        deselectDay(satView);
                        satSelected = false;
                    }
                }
                else {
                    selectDay(satView);
                    satSelected = true;
                }
                break;

            case R.id.btnNegative:
                // In add mode the negative button is Cancel; in edit mode it is Delete.
                if(isAdd)
                    confirmLeave();
                else
                    confirmDelete();
                break;

            case R.id.btnPositive:
                // validateName shows its own warning dialog before returning false.
                if(!validateName())
                    return;
                saveTimeZone();
                break;
        }
    }

    private void saveTimeZone() {
        // The mask is rebuilt from the current toggles, overwriting the loaded one.
        repeatFlags = buildRepeatFlags();
        String newName = nameEdit.getText().toString().trim();
        timeZoneDocument = new AlertDocument("TZ::" + email + "::" + newName);
        // A negative duration is wrapped by one day of seconds: for example -72000 becomes 86400 -
        // 72000 = 14400, four hours.
        if(duration < 0) duration = 86400L + duration;
        try {
            // The last argument is the current time in whole seconds since the epoch.
            if (FoboApplication.instance.getSafeZoneHelper().saveTimeZone(timeZoneDocument, newName, startTime, duration, repeatFlags, new Date().getTime() / 1000)){
                if(isAdd)
                    Toast.makeText(this, getString(R.string.new_timezone), Toast.LENGTH_SHORT).show();
                else {
                    // Documents are keyed by "TZ::email::name", so a rename writes a new document
                    // and the one under the old name is deleted once that save succeeded, or both
                    // would remain.
                    if(!name.equals(newName))
                        new AlertDocument("TZ::" + email + "::" + name).deleteLeafRevisions();
                    // Each owned airpair is told the old and new names with true; if the name is
                    // unchanged, both arguments are the same.
                    for(int i = 0; i< airpairNames.size(); i++) {
                        FoboApplication.instance.getSafeZoneHelper().updateTimeZoneChange(email, airpairNames.get(i), this.name, newName, true);
                    }
                    Toast.makeText(this, getString(R.string.timezone_saved), Toast.LENGTH_SHORT).show();
                }
                timeChanged = false;
                finish();
                // super.onBackPressed skips this class's override, so no unsaved-changes prompt
                // appears after a save.
                super.onBackPressed();
            }
            else
                Toast.makeText(this, getString(R.string.timezone_saved_error), Toast.LENGTH_SHORT).show();
        }
        catch (CouchbaseLiteException | IOException e) {
            // A Couchbase or IO failure shows the same error toast as a false return, and the
            // screen stays open.
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.timezone_saved_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmDelete() {
        DialogManager.showConfirmDialog(this,
                getString(R.string.dialog_button_confirm_lower),
                getString(R.string.dialog_button_cancel),
                String.format(getString(R.string.confirm_delete), this.name),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete tells each airpair with the current name passed twice and false,
                        // then removes the document keyed by that name.
                        for (int i = 0; i < airpairNames.size(); i++) {
                            FoboApplication.instance.getSafeZoneHelper().updateTimeZoneChange(email, airpairNames.get(i), name, name, false);
                        }
                        timeChanged = false;
                        timeZoneDocument = new AlertDocument("TZ::" + email + "::" + name);
                        timeZoneDocument.deleteLeafRevisions();
                        finish();
                        // The inner listener reaches BaseActivity's onBackPressed through the
                        // qualified super, bypassing confirmLeave.
                        ManageTimeZoneActivity.super.onBackPressed();
                    }
                }, null);
    }

    private void pickTime() {
        int startHour, startMinute, endHour, endMinute;
        // In add mode the dialog opens at now and one hour later, for example 14:35 to 15:35; at
        // 23:10 the end reads 00:10 because HOUR_OF_DAY wraps. isAdd never changes, so reopening
        // the picker in add mode starts from the clock again.
        if(isAdd) {
            final Calendar start = Calendar.getInstance();
            final Calendar end = Calendar.getInstance();
            start.setTime(new Date());
            end.setTime(new Date());
            end.add(Calendar.HOUR, 1);
            startHour = start.get(Calendar.HOUR_OF_DAY);
            startMinute = start.get(Calendar.MINUTE);
            endHour = end.get(Calendar.HOUR_OF_DAY);
            endMinute = end.get(Calendar.MINUTE);
        }
        else {
            // Parses the "HH:MM - HH:MM" text written by showTimeRange: characters 0-2 and 3-5
            // give the start, 8-10 and 11-13 give the end.
            startHour = Integer.parseInt(timeView.getText().toString().substring(0, 2));
            startMinute = Integer.parseInt(timeView.getText().toString().substring(3, 5));
            endHour = Integer.parseInt(timeView.getText().toString().substring(8, 10));
            endMinute = Integer.parseInt(timeView.getText().toString().substring(11, 13));
        }
        DialogManager.showTimeZoneDialog(this, startHour, startMinute, endHour, endMinute,
                null, new TimeRangeDialog.TimeRangeListener() {
                    @Override
                    public void onRangeSelected(long start, long duration) {
                        // A new start or duration marks the time as changed, so confirmLeave prompts.
                        if(ManageTimeZoneActivity.this.startTime != start || ManageTimeZoneActivity.this.duration != duration) ManageTimeZoneActivity.timeChanged = true;
                        ManageTimeZoneActivity.this.startTime = start;
                        ManageTimeZoneActivity.this.duration = duration;
                        showTimeRange(ManageTimeZoneActivity.this.startTime, ManageTimeZoneActivity.this.duration);
                        // A zero or negative duration means the end is at or before the start, and
                        // only then is the end-time note shown.
                        if(duration <= 0) {
                            endTimeNote.setVisibility(View.VISIBLE);
                        }
                        else {
                            endTimeNote.setVisibility(View.GONE);
                        }
                    }
                });
    }

    private void selectDay(final TextView view) {
        // runOnUiThread runs at once when called on the UI thread, as from onCreate and onClick,
        // and otherwise posts to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GradientDrawable drawable = ((GradientDrawable) view.getBackground());
                drawable.setStroke(2, getResources().getColor(R.color.colorAccent));
                drawable.setColor(getResources().getColor(R.color.colorAccent));
                view.setTextColor(Color.WHITE);
            }
        });
    }

    private void deselectDay(final TextView view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GradientDrawable drawable = ((GradientDrawable) view.getBackground());
                drawable.setStroke(2, getResources().getColor(R.color.colorAccent));
                drawable.setColor(Color.WHITE);
                view.setTextColor(getResources().getColor(R.color.colorAccent));
            }
        });
    }

    private void selectAllDays() {
        selectDay(sunView);
        selectDay(monView);
        selectDay(tuesView);
        selectDay(wedView);
        selectDay(thursView);
        selectDay(friView);
        selectDay(satView);
        sunSelected = true;
        monSelected = true;
        tuesSelected = true;
        wedSelected = true;
        thursSelected = true;
        friSelected = true;
        satSelected = true;
    }

    private void clearDays() {
        deselectDay(sunView);
        deselectDay(monView);
        deselectDay(tuesView);
        deselectDay(wedView);
        deselectDay(thursView);
        deselectDay(friView);
        deselectDay(satView);
        sunSelected = false;
        monSelected = false;
        tuesSelected = false;
        wedSelected = false;
        thursSelected = false;
        friSelected = false;
        satSelected = false;
    }

    /**
     * Runs three checks in order, each showing a warning and returning false on failure: a
     * non-blank name not already in nameList, only allowed characters, and a picked time.
     */
    private boolean validateName() {
        String currentName = nameEdit.getText().toString();
        if (!currentName.trim().equals("")) {//check if empty
            if (nameList.size() != 0) {
                //check for same names
                for (int i = 0; i < nameList.size(); i++) {
                    Log.e("nameList",nameList.get(i));
                    if (currentName.trim().toLowerCase().equals(nameList.get(i).trim().toLowerCase())) {
                        // A case-insensitive match passes only if it equals the edited name
                        // exactly. Editing "Home" and keeping "Home" passes, but changing it to
                        // "home" matches the list entry and is refused.
                        if(!name.equals(currentName.trim())) {
                            DialogManager.showWarningDialog(this, getString(R.string.dialog_title_warning), getString(R.string.error_duplicate_timezone_name), null);
                            return false;
                        }
                    }
                }
            }
        }
        else {
            DialogManager.showWarningDialog(this, getString(R.string.dialog_title_warning), getString(R.string.error_name_invalid), null);
            return false;
        }
        // Only letters, digits, underscore and hyphen are accepted, and the contains check also
        // rejects inner spaces: "my zone" fails while "my_zone" passes.
        if (!(currentName.trim().equals("")) && currentName.replaceAll("\\s+","").trim().matches("[a-zA-Z0-9_-]+") && !currentName.trim().contains(" ")) {
        } else {
            DialogManager.showWarningDialog(this, getString(R.string.dialog_title_warning), getString(R.string.error_name_invalid), null);
            return false;
        }
        if(timeView.getText().toString().equals(getString(R.string.label_new_add_time))) {
            DialogManager.showWarningDialog(this, getString(R.string.dialog_title_warning), getString(R.string.error_empty_timezone_time), null);
            return false;
        }
        return true;
    }

    private void showTimeRange(long startTime, long duration) {
        // get startTime hours and minutes
        int startHours = (int) (startTime / 3600);
        if(startHours > 24) startHours -= 24;
        int startMinutes = (int) (startTime % 3600) / 60;

        // get end time
        long endTime = startTime + duration;
        int endHours = (int) (endTime / 3600);
        // The end hour is reduced once when it passes midnight, so ends on the next day read as
        // early hours.
        if(endHours >= 24) endHours -= 24;
        int endMinutes = (int) (endTime % 3600) / 60;

        String startHourText  = String.format("%02d", startHours);
        String startMinuteText  = String.format("%02d", startMinutes);
        String endHourText = String.format("%02d", endHours);
        String endMinuteText = String.format("%02d", endMinutes);
        timeView.setText(startHourText + ":"+ startMinuteText + " - " + endHourText + ":" + endMinuteText);
    }

    // Sunday is the highest bit (64), Saturday the lowest (1)
    private int buildRepeatFlags() {
        // For example, Monday to Friday gives 32 + 16 + 8 + 4 + 2 = 62, which is the add-mode
        // baseline in confirmLeave.
        int flags = 0;
        if(sunSelected) flags |= 64;
        if(monSelected) flags |= 32;
        if(tuesSelected) flags |= 16;
        if(wedSelected) flags |= 8;
        if(thursSelected) flags |= 4;
        if(friSelected) flags |= 2;
        if(satSelected) flags |= 1;
        return flags;
    }

    private void confirmLeave() {
        // In add mode the baseline is reset to the screen's defaults, so only edits made since
        // opening count as changes.
        if(isAdd) {
            // default selection: Monday to Friday
            repeatFlags = 62;
            this.name = "";
        }
        // With the same mask, no time change and the same trimmed name, the screen is left with no
        // prompt.
        if(buildRepeatFlags() == repeatFlags && !timeChanged && name.equals(nameEdit.getText().toString().trim()))
        {
            super.onBackPressed();
            return;
        }
        // The confirm button discards changes, clearing timeChanged and leaving; the cancel button
        // has no listener, so it just closes the dialog and editing continues.
        DialogManager.showConfirmDialog(this, getString(R.string.dialog_button_dont_save),
                getString(R.string.dialog_button_cancel_upperCase), getString(R.string.dialog_changes_made),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        timeChanged = false;
                        ManageTimeZoneActivity.super.onBackPressed();
                    }
                }, null);
    }
}
