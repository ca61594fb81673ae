/*
 * Lists the signed-in user's time zone documents from the local Couchbase Lite database and opens
 * ManageTimeZoneActivity to add or edit one. Each onResume re-queries the time zone view and keeps
 * rows whose owner equals the current email. It fills four parallel lists that the inner adapter
 * reads by position. The adapter holds the same list objects, so the lists are cleared and
 * refilled before a fresh adapter is attached. Both the add button and each row pass the full name
 * list along, so the next screen can see which names are already taken.
 */
package com.norrarix.fobobridge.activities;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 *
 * This activity shows the added time zones for quick reference.
 * Each one can be opened in ManageTimeZoneActivity.
 */
public class TimeZoneActivity extends BaseActivity {
    /**
     * Parallel lists: index i in each holds the name, start second, duration in seconds and day
     * bitmask of the same document, so entries must always be added to all four together.
     */
    private ArrayList<String> names = new ArrayList<String>();
    private ArrayList<Long> startTimes = new ArrayList<Long>();
    private ArrayList<Long> durations = new ArrayList<Long>();
    private ArrayList<Integer> repeats = new ArrayList<Integer>();

    private String userEmail;
    /**
     * Fixed to Locale.US so stored numbers parse with a dot decimal and comma grouping whatever
     * the device locale is.
     */
    NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);

    private TimeZoneAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_zone);

        // set toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.label_title_timeZone);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read on every resume so a change of signed-in account is picked up before documents are
        // filtered by owner.
        userEmail = FoboApplication.instance.getAuthHelper().getEmail().toString();

        // Cleared before the query so that returning from ManageTimeZoneActivity does not
        // duplicate entries.
        names.clear();
        startTimes.clear();
        durations.clear();
        repeats.clear();

        Query query = FoboApplication.instance.getDatabaseHelper().getTimeZoneView().createQuery();
        // Prefetch makes each row carry its document, which getDocument reads below.
        query.setPrefetch(true);
        try {
            QueryEnumerator result = query.run();

            for (Iterator<QueryRow> it = result; it.hasNext(); ) {
                QueryRow row = it.next();
                Document doc = row.getDocument();
                if (doc != null) {
                    // Rows without a document, or owned by another email, are skipped.
                    if (userEmail.equals(doc.getProperty("owner"))) {
                        try {
                            String name      = doc.getProperty("name").toString();
                            // Each number goes stored value to string to NumberFormat to
                            // BigDecimal to long, so 3600, 3600.0 and "3,600" all give 3600;
                            // longValue drops any fractional part.
                            long   startTime = new BigDecimal(numberFormat.parse(doc.getProperty("startTime").toString()).toString()).longValue();
                            long   duration  = new BigDecimal(numberFormat.parse(doc.getProperty("duration").toString()).toString()).longValue();
                            int    repeat    = new BigDecimal(numberFormat.parse(doc.getProperty("repeat").toString()).toString()).intValue();

                            // Adding happens only after all four values have parsed, which keeps
                            // the parallel lists aligned.
                            names.add(name);
                            startTimes.add(startTime);
                            durations.add(duration);
                            repeats.add(repeat);
                        } catch (java.text.ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        // init rv
        RecyclerView rvTimeZones = (RecyclerView) findViewById(R.id.rvTimeZone);
        rvTimeZones.setLayoutManager(new LinearLayoutManager(this));
        // A new adapter on each resume, sharing the lists above rather than copies of them.
        adapter = new TimeZoneAdapter(names, startTimes, durations, repeats);
        rvTimeZones.setAdapter(adapter);

        // add fab listener
        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle(1);
                bundle.putBoolean("isAdd", true);
                // nameList is left out when no time zones exist, so the receiving screen gets no
                // list at all in that case.
                if (names.size() != 0)
                    bundle.putStringArrayList("nameList", names);
                openActivityWithExtras(ManageTimeZoneActivity.class, bundle);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int iId = item.getItemId();

        // The toolbar up arrow closes this screen and returns to whatever started it.
        if (iId == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    // This class handles rv adapter.
    class TimeZoneAdapter  extends RecyclerView.Adapter<TimeZoneAdapter.TimeZoneViewHolder>{
        private ArrayList<String> names;
        private ArrayList<Long>  startTimes;
        private ArrayList<Long> durations;
        private ArrayList<Integer> repeats;

        /**
         * Looks up the row's views once per inflated item, so binding only sets text and
         * listeners.
         */
        public class TimeZoneViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            TextView nameView;
            TextView timeView;
            TextView dayView;
            LinearLayout timeZoneLayout;

            TimeZoneViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                nameView = (TextView) itemView.findViewById(R.id.tvName);
                timeView = (TextView) itemView.findViewById(R.id.tvTime);
                dayView  = (TextView) itemView.findViewById(R.id.tvDay);
                timeZoneLayout = (LinearLayout) itemView.findViewById(R.id.llTimeZone);
            }
        }

        public TimeZoneAdapter(ArrayList<String> names, ArrayList<Long> startTimes, ArrayList<Long> durations, ArrayList<Integer> repeats) {
            this.names = names;
            this.startTimes = startTimes;
            this.durations = durations;
            this.repeats = repeats;
        }

        @Override
        public TimeZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view  = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_general_timezone, parent, false);
            return new TimeZoneViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TimeZoneViewHolder holder, int position) {
            holder.nameView.setText(names.get(position));

            long startTime = startTimes.get(position);
            long duration = durations.get(position);

            // Times are seconds from midnight. Hours from 24 up wrap once, so 90000 s gives 25,
            // shown as 01, and an end at midnight shows 00.
            int startHour = (int)(startTime / 3600);
            if (startHour > 24) startHour = startHour - 24;
            int startMin  = (int) ((startTime % 3600) / 60);
            // Worked example: start 79200 s and duration 11700 s give startHour 22, startMin 0,
            // endTime 90900, endHour 25 wrapped to 1 and endMin 15, so the row reads 22:00 -
            // 01:15.
            long endTime  = startTime + duration;
            int endHour   = (int)(endTime / 3600);
            if (endHour >= 24) endHour = endHour - 24;
            int endMin    = (int) ((endTime % (3600)) / 60);

            String sHour  = String.format("%02d", startHour);
            String sMinute = String.format("%02d", startMin);
            String eHour  = String.format("%02d", endHour);
            String eMinute = String.format("%02d", endMin);

            holder.timeView.setText(sHour + ":" + sMinute + " - " + eHour + ":" + eMinute);

            String strRepeat = "";
            // repeat is a seven-bit day mask; 127, all bits set, collapses to the everyday label
            // instead of listing seven days.
            if(repeats.get(position) == 127)
                strRepeat = getString(R.string.text_everyday) + " ";
            else {
                // Bits run from 0x40 for Sunday down to 0x01 for Saturday, in week order; for
                // example repeat 34 (0x20 | 0x02) lists Monday then Friday.
                if((repeats.get(position) & 0x40) == 64)
                    strRepeat = getString(R.string.text_sunday) + " ";
                if((repeats.get(position) & 0x20) == 32)
                    strRepeat = strRepeat  + getString(R.string.text_monday) + " ";
                if((repeats.get(position) & 0x10) == 16)
                    strRepeat = strRepeat  + getString(R.string.text_tuesday) + " ";
                if((repeats.get(position) & 0x08) == 8)
                    strRepeat = strRepeat  + getString(R.string.text_wednesday) + " ";
                if((repeats.get(position) & 0x04) == 4)
                    strRepeat = strRepeat  + getString(R.string.text_thursday) + " ";
                if((repeats.get(position) & 0x02) == 2)
                    strRepeat = strRepeat  + getString(R.string.text_friday) + " ";
                if((repeats.get(position) & 0x01) == 1)
                    strRepeat = strRepeat  + getString(R.string.text_saturday) + " ";
            }

            // Cuts the last two characters from the joined labels; when no day bit is set the
            // string is empty and Math.max keeps the end index at 0 instead of a negative value.
            holder.dayView.setText(strRepeat.substring(0, Math.max(0, strRepeat.length() - 2)));

            // add listener for edit
            holder.timeZoneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle(1);
                    bundle.putBoolean("isAdd", false);
                    bundle.putString("name", names.get(position));
                    bundle.putLong("startTime", startTimes.get(position));
                    bundle.putLong("duration", durations.get(position));
                    bundle.putInt("repeat", repeats.get(position));

                    if (names.size() != 0)
                        bundle.putStringArrayList("nameList", names);
                    openActivityWithExtras(ManageTimeZoneActivity.class, bundle);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count comes from names alone, relying on the four lists having equal length.
            return names.size();
        }
    }
}
