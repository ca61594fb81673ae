/*
 * Edits which of the user's safe zones apply to one tag, identified by the "airpair" intent extra,
 * and which timezones each zone uses. onCreate runs three owner-filtered queries: schedule
 * documents, the user's zone documents (names and categories), and the per-tag safe-zone document,
 * whose "safezone" map gives each zone's inUse flag and timezone list. From these it builds
 * parallel lists indexed by zone position, plus copies that confirmExit uses to detect edits.
 * ZoneAdapter shares those lists and changes them in place through a checkbox and a timezone
 * picker dialog. Saving rebuilds the map, stores it through the safe-zone helper, and sets the
 * tag's safezoneStatus to 0 when no zone is left in use.
 */
package com.norrarix.fobobridge.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryRow;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.dialog.TimeZoneListDialogFragment;
import com.norrarix.fobobridge.dialogs.DialogManager;
import com.norrarix.fobobridge.documents.ContactDocument;
import com.norrarix.fobobridge.documents.ShareeTag;
import com.norrarix.fobobridge.documents.TagListDocument;
import com.norrarix.fobobridge.documents.TagModel;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class SafeZoneActivity extends BaseActivity{
    private RecyclerView recyclerView;
    private ZoneAdapter adapter;
    /**
     * zoneNames, zoneTimezones, zoneCategories, zoneInUse and the two original lists are parallel:
     * index i in each describes the same zone, in the order the zone query returned it.
     */
    private ArrayList<String> zoneNames = new ArrayList<>();
    private ArrayList<String> zoneTimezones = new ArrayList<>();
    private ArrayList<String> zoneCategories = new ArrayList<>();
    /**
     * originalTimezones and originalInUse are snapshots taken in onCreate and never edited
     * afterwards, so comparing against them shows unsaved changes.
     */
    private ArrayList<String> originalTimezones = new ArrayList<>();
    private ArrayList<Boolean> originalInUse = new ArrayList<>();
    private ArrayList<Boolean> zoneInUse = new ArrayList<>();
    private ArrayList<Long> startTimes = new ArrayList<>();
    private ArrayList<Long> durations = new ArrayList<>();
    private ArrayList<Integer> repeats = new ArrayList<>();
    /**
     * Taken from the "isShareeTag" extra; on save it chooses between the sharee tag document and
     * the owner's tag for the status update.
     */
    private Boolean shareeTag;
    /**
     * Filters the per-tag safe-zone document and forms part of the saved document id.
     */
    private String airPair;
    private String userEmail;

    NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);

    /**
     * Maps a zone name to a map holding "inUse" (Boolean) and "timezone" (a list of strings). It
     * starts empty and is replaced by the stored map when a matching document is found.
     */
    private Map<String, Map<String, Object>> safeZones = new TreeMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_zone);
        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            airPair = extras.getString("airpair");
            shareeTag = extras.getBoolean("isShareeTag");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.label_title_safeZone);

        // The account email; every query below keeps only documents whose "owner" equals it.
        userEmail = FoboApplication.instance.getAuthHelper().getDatabase().getProperty("email").toString();

        Query scheduleQuery = FoboApplication.instance.getDatabaseHelper().getTimeZoneView().createQuery();
        scheduleQuery.setPrefetch(true);

        try {
            for (QueryRow row : scheduleQuery.run()) {
                Document scheduleDoc = row.getDocument();
                if (scheduleDoc != null) {
                    if (userEmail.equals(scheduleDoc.getProperty("owner"))) {
                        long startTime = 0, duration = 0;
                        int repeat;
                        try {
                            // Values are parsed with the US number format, so grouping commas are
                            // accepted, e.g. "1,200" gives 1200. They pass through BigDecimal, so
                            // a fraction is truncated: "12.7" gives 12. The three lists grow
                            // together only after all three values parse; a ParseException skips
                            // that document.
                            startTime = new BigDecimal(numberFormat.parse(scheduleDoc.getProperty("startTime").toString()).toString()).longValue();
                            duration = new BigDecimal(numberFormat.parse(scheduleDoc.getProperty("duration").toString()).toString()).longValue();
                            repeat = new BigDecimal(numberFormat.parse(scheduleDoc.getProperty("repeat").toString()).toString()).intValue();
                            startTimes.add(startTime);
                            durations.add(duration);
                            repeats.add(repeat);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        Query zoneQuery = FoboApplication.instance.getDatabaseHelper().getSafeZoneView().createQuery();
        zoneQuery.setPrefetch(true);
        try {
            for (QueryRow zoneRow : zoneQuery.run()) {
                Document zoneDoc = zoneRow.getDocument();
                if (zoneDoc != null) {
                    if (userEmail.equals(zoneDoc.getProperty("owner"))) {
                        String zoneName = zoneDoc.getProperty("name").toString();
                        // Zones stored without a category are shown as "Home".
                        String zoneCategory = "Home";
                        if (zoneDoc.getProperty("category") != null) {
                            zoneCategory = zoneDoc.getProperty("category").toString();
                        }
                        zoneNames.add(zoneName);
                        zoneCategories.add(zoneCategory);
                    }
                }
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        // When several documents match owner and airpair, the last one returned supplies the map.
        Query airPairQuery = FoboApplication.instance.getDatabaseHelper().getUserTagSafezoneView().createQuery();
        airPairQuery.setPrefetch(true);

        try {
            for (QueryRow row : airPairQuery.run()) {
                Document airPairDoc = row.getDocument();
                if (airPairDoc != null) {
                    if (userEmail.equals(airPairDoc.getProperty("owner"))) {
                        if(airPair.equals(airPairDoc.getProperty("airpair"))){
                            safeZones = (Map<String, Map<String, Object>>) airPairDoc.getProperty("safezone");

                        }
                    }
                }
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        // Each zone name gets one entry in every list, so the lists stay aligned with zoneNames. A
        // zone missing from the map is not in use and has no timezone. A stored list such as
        // ["A","B"] is shown as "A, B", and a missing or empty list is shown as the
        // no_timezone_chosen text.
        for(int i=0; i<zoneNames.size() ; i++){
            if(safeZones.get(zoneNames.get(i))!=null) {
                Map<String, Object> safeZone = safeZones.get(zoneNames.get(i));
                // A stored entry must hold a Boolean "inUse", because the cast and unboxing depend
                // on it.
                if((Boolean)safeZone.get("inUse")){
                    zoneInUse.add(true);
                    originalInUse.add(true);
                }
                else{
                    zoneInUse.add(false);
                    originalInUse.add(false);
                }
                if(safeZone.get("timezone")!=null && ((ArrayList<String>) safeZone.get("timezone")).size()>0){
                    zoneTimezones.add(TextUtils.join(", ", (ArrayList<String>) safeZone.get("timezone")));
                    originalTimezones.add(TextUtils.join(", ", (ArrayList<String>) safeZone.get("timezone")));
                }
                else{
                    zoneTimezones.add(getString(R.string.no_timezone_chosen));
                    originalTimezones.add(getString(R.string.no_timezone_chosen));
                }
            }
            else{
                zoneInUse.add(false);
                originalInUse.add(false);
                zoneTimezones.add(getString(R.string.no_timezone_chosen));
                originalTimezones.add(getString(R.string.no_timezone_chosen));
            }
        }

        recyclerView = (RecyclerView) findViewById(R.id.rvSafeZone);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives these same list objects, so edits made in rows are visible to the
        // save and change checks.
        adapter = new ZoneAdapter(zoneNames, zoneCategories, zoneTimezones);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // Back goes through confirmExit, which prompts when there are unsaved edits.
        confirmExit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Counts zones left unchecked; the status reset below compares this count with the number
        // of zones.
        int inActiveZone=0;
        switch (item.getItemId()) {
            case R.id.main_save:
                for(int i=0; i<zoneNames.size(); i++) {
                    Map<String, Object> safeZone = new HashMap<String, Object>();
                    safeZone.put("inUse", zoneInUse.get(i));
                    if(!zoneInUse.get(i)){
                        inActiveZone++;
                    }
                    // Reverses the join done when loading: "A, B" splits on commas and the
                    // whitespace around them into ["A","B"], and the placeholder text becomes an
                    // empty list.
                    if(!zoneTimezones.get(i).equals(getString(R.string.no_timezone_chosen))){
                        safeZone.put("timezone", new ArrayList<>(Arrays.asList(zoneTimezones.get(i).split("\\s*,\\s*"))));
                    }
                    else{
                        safeZone.put("timezone", new ArrayList<String>());
                    }
                    // put replaces entries by zone name, so stored entries whose names are not in
                    // zoneNames stay in the saved map.
                    safeZones.put(zoneNames.get(i), safeZone);
                }
                // The document id joins the "UTSZ::" prefix, the user's email and the airpair.
                ContactDocument contactDocument = new ContactDocument("UTSZ::"+userEmail+"::"+airPair);
                try {
                    // The success toast appears only when the helper returns true; an exception
                    // shows the error toast instead.
                    if(FoboApplication.instance.getSafeZoneHelper().saveUserTagSafeZone(contactDocument, airPair, safeZones)){
                        Toast.makeText(this, getString(R.string.safezone_save), Toast.LENGTH_SHORT).show();
                    }
                } catch (CouchbaseLiteException | IOException e) {
                    Toast.makeText(this, getString(R.string.safezone_save_error), Toast.LENGTH_SHORT).show();
                }

                // when no zone is in use, the tag's safe zone status is switched off
                if(inActiveZone==zoneNames.size()){
                    if(shareeTag) {
                        Log.e("CHECK", "SHARE::" + airPair + "::" + userEmail);
                        // A sharee tag is found by an id built from "SHARE::", the airpair and the
                        // email; otherwise the owner's tag is taken from the TagListDocument.
                        ShareeTag shareeTagModel = ShareeTag.obtainTag("SHARE::" + airPair + "::" + userEmail);
                        shareeTagModel.setProperty("safezoneStatus", 0);
                        try {
                            shareeTagModel.save();
                        } catch (CouchbaseLiteException | IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    else {
                        TagListDocument tagListDocument = FoboApplication.instance.getAuthHelper().getDatabase();
                        TagModel ownerTag = tagListDocument.getTag(airPair, false);
                        ownerTag.setProperty("safezoneStatus", 0);
                        try {
                            ownerTag.save();
                        } catch (CouchbaseLiteException | IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Calls the superclass directly, skipping confirmExit, so no unsaved-changes
                // prompt appears after saving.
                super.onBackPressed();
                break;
            case android.R.id.home:
                confirmExit();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void confirmExit(){
        // With no edits the activity closes at once. Otherwise a dialog is shown, and only its
        // positive button, labelled "don't save", has an action: it closes without saving. The
        // other button is given no listener.
        if(timezonesChanged() || inUseChanged()) {
            DialogManager.showConfirmDialog(this, getString(R.string.dialog_button_dont_save),
                    getString(R.string.dialog_button_cancel_upperCase),
                    getString(R.string.dialog_changes_made), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SafeZoneActivity.super.onBackPressed();
                        }
                    }, null);
        }
        else{
            super.onBackPressed();
        }
    }

    /**
     * Compares the timezone strings position by position and reports true at the first difference;
     * lists of unequal size count as unchanged.
     */
    private boolean timezonesChanged(){
        if(originalTimezones.size()!=zoneTimezones.size()){
            return false;
        }
        for(int ind=0; ind<originalTimezones.size(); ind++){
            if(!originalTimezones.get(ind).equals(zoneTimezones.get(ind))){
                return true;
            }
        }
        return false;
    }

    /**
     * Same position-by-position comparison for the inUse flags, again treating unequal sizes as
     * unchanged.
     */
    private boolean inUseChanged(){
        if(originalInUse.size()!=zoneInUse.size()){
            return false;
        }
        for(int ind=0; ind<originalInUse.size(); ind++){
            if(!originalInUse.get(ind).equals(zoneInUse.get(ind))){
                return true;
            }
        }
        return false;
    }

    /**
     * Shows one row per zone. It reads and writes the activity's zoneInUse list directly, and its
     * name, category and timezone lists are the activity's own objects. selectedTimezones holds
     * the preselection handed to the picker dialog.
     */
    class ZoneAdapter extends RecyclerView.Adapter<ZoneAdapter.ZoneViewHolder>{
        private ArrayList<String> zoneNames;
        private ArrayList<String> zoneTimezones;
        private ArrayList<String> zoneCategories;
        private ArrayList<String> selectedTimezones;

        public ZoneAdapter(ArrayList<String> zoneNames, ArrayList<String> zoneCategories, ArrayList<String> zoneTimezones) {
            this.zoneNames = zoneNames;
            this.zoneCategories= zoneCategories;
            this.zoneTimezones = zoneTimezones;
            selectedTimezones = new ArrayList<>();
        }

        @Override
        public ZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ZoneViewHolder holder, int position) {
            bindItem(holder, position);
        }

        public ZoneViewHolder createHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_safezone_setting, parent, false);
            return new ZoneViewHolder(v);
        }

        /**
         * Text colors follow the checkbox: dark for a zone in use, light grey otherwise. A
         * category other than the three listed leaves the icon unchanged. The click listeners
         * capture the row position at bind time.
         */
        public void bindItem(final ZoneViewHolder holder, final int position) {
            holder.nameText.setText(zoneNames.get(position));
            holder.timezoneText.setText(zoneTimezones.get(position));
            holder.selectCheckBox.setChecked(zoneInUse.get(position));
            String category = zoneCategories.get(position);
            switch (category){
                case "Home":
                    holder.categoryIcon.setImageResource(R.drawable.categoryhome);
                    break;
                case "Work":
                    holder.categoryIcon.setImageResource(R.drawable.categorywork);
                    break;
                case "Others":
                    holder.categoryIcon.setImageResource(R.drawable.categoryothers);
                    break;
            }

            if(holder.selectCheckBox.isChecked()){
                holder.nameText.setTextColor(getResources().getColor(R.color.colorblack));
                holder.timezoneText.setTextColor(getResources().getColor(R.color.color_grey));
            }
            else{
                holder.nameText.setTextColor(getResources().getColor(R.color.color_lightgrey));
                holder.timezoneText.setTextColor(getResources().getColor(R.color.color_lightgrey));
            }

            // Tapping a row opens the timezone picker for that zone.
            holder.zoneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTimezonePicker(holder,position);
                }
            });


            // The checkbox is already toggled when this runs, so its new state recolors the row
            // and is stored in zoneInUse.
            holder.selectCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(holder.selectCheckBox.isChecked()){
                        holder.nameText.setTextColor(getResources().getColor(R.color.colorblack));
                        holder.timezoneText.setTextColor(getResources().getColor(R.color.color_grey));
                    }
                    else{
                        holder.nameText.setTextColor(getResources().getColor(R.color.color_lightgrey));
                        holder.timezoneText.setTextColor(getResources().getColor(R.color.color_lightgrey));
                    }
                    zoneInUse.set(position, holder.selectCheckBox.isChecked());
                }
            });
        }

        /**
         * Preselects the timezones shown in the row by splitting the displayed text back into a
         * list; the placeholder text leaves the preselection empty.
         */
        private void showTimezonePicker(final ZoneViewHolder holder, final int position) {
            selectedTimezones.clear();
            if(!holder.timezoneText.getText().toString().equals(getString(R.string.no_timezone_chosen))){
                String timezoneString = holder.timezoneText.getText().toString().trim();
                selectedTimezones = new ArrayList<>(Arrays.asList(timezoneString.split("\\s*,\\s*")));
            }
            DialogManager.showTimeZoneListDialog(SafeZoneActivity.this, airPair, new TimeZoneListDialogFragment.TimeZoneListListener() {
                @Override
                public void onTimeZonesChosen(ArrayList<String> sTimezones) {
                    // Confirming the dialog always marks the zone as in use, even when no timezone
                    // was chosen.
                    if(!holder.selectCheckBox.isChecked()){
                        holder.selectCheckBox.setChecked(true);
                        zoneInUse.set(position, true);
                    }
                    selectedTimezones = sTimezones;
                    // An empty choice is stored as the placeholder text, matching how onCreate and
                    // the save code handle zones without a timezone.
                    if(selectedTimezones.size()!=0){
                        String timezoneString = TextUtils.join(", ", selectedTimezones);
                        zoneTimezones.set(position, timezoneString);
                    }
                    else{
                        zoneTimezones.set(position, getString(R.string.no_timezone_chosen));
                    }
                    // Rebinding all rows refreshes the row's text and the colors tied to the
                    // checkbox.
                    adapter.notifyDataSetChanged();
                }
            }, selectedTimezones);
        }

        @Override
        public int getItemCount() {
            return zoneNames.size();
        }

        /**
         * Holds the views of one list_item_safezone_setting row, looked up once when the row is
         * inflated.
         */
        public class ZoneViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            LinearLayout zoneLayout;
            TextView nameText, timezoneText;
            CheckBox selectCheckBox;
            ImageView categoryIcon;

            ZoneViewHolder(View v) {
                super(v);
                rootView = v;
                nameText =  v.findViewById(R.id.tvName);
                timezoneText  =  v.findViewById(R.id.tvTimeZoneName);
                categoryIcon = v.findViewById(R.id.ivCategory);
                zoneLayout = v.findViewById(R.id.llSafeZone);
                selectCheckBox  = v.findViewById(R.id.cbSelect);

            }
        }
    }
}
