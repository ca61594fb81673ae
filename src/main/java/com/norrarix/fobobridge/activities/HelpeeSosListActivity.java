/*
 * Lists the SOS events that one helpee has sent and lets the signed-in user open each one on a map
 * or play its recording. onCreate reads the helpee's email and name from the intent extras and
 * runs the helpee SOS query. It keeps rows whose email is the helpee's and whose emails list holds
 * the current user, and turns each row's last location and request time into an SosEvent.
 * SosListAdapter binds one row per event. Every holder it creates is also kept in the activity's
 * holders list, so that play, completion and onPause can reset the icons and buttons of all rows.
 * One MediaPlayer is shared by every row.
 */
package com.norrarix.fobobridge.activities;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryRow;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.dialogs.DialogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * HelpeeSosListActivity to display a list of SOS events.
 * @extends BaseActivity
 *
 */
public class HelpeeSosListActivity extends BaseActivity {
    /**
     * Email of the helpee whose events are shown, taken from the "email" extra; it is matched
     * against each document and is part of the recording key.
     */
    private String userEmail = "";
    /**
     * Appears in the toolbar title, the map label and the name of the saved audio file.
     */
    private String userName;
    /**
     * Email of the signed-in user, read from the auth database; an event is listed only if its
     * emails list contains it.
     */
    private String currentUserEmail;
    private double baseLatitude = 0.0;
    private double baseLongitude = 0.0;

    private SosListAdapter adapter;
    /**
     * Parallel lists: index i in latitudes, longitudes and timestamps comes from the same
     * document, so they are filled and reversed together.
     */
    private ArrayList<Double> latitudes = new ArrayList<Double>();
    private ArrayList<Double> longitudes = new ArrayList<Double>();
    private ArrayList<Long> timestamps = new ArrayList<Long>();
    /**
     * Built from the three lists and handed to the adapter, which keeps this same list as its
     * items.
     */
    private ArrayList<SosEvent> sosEvents = new ArrayList<SosEvent>();

    private Boolean playing = false;
    /**
     * Single player shared by all rows; it is reset before each new playback, on completion and in
     * onPause.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Every view holder the adapter has created, in creation order; the loops over it update all
     * rows, not just the tapped one.
     */
    private ArrayList<SosListAdapter.SosViewHolder> holders = new ArrayList<SosListAdapter.SosViewHolder>();
    /**
     * US locale so stored numbers parse with a dot decimal separator and comma grouping whatever
     * the device locale, e.g. "1,234.5" gives 1234.5.
     */
    private NumberFormat numberFormat = NumberFormat.getNumberInstance(java.util.Locale.US);

    /**
     * Initialize layout display, list, data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helpee_sos_list);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = getIntent().getExtras();
            userEmail = bundle.getString("email");
            userName = bundle.getString("name");

            // The emergency dialog appears for a "content" extra unless isPrompted says it was
            // already shown.
            if (bundle.getString("content") != null) {
                Boolean isPrompted = bundle.getBoolean("isPrompted", false);
                String content = bundle.getString("content");
                if (!isPrompted) {
                    DialogManager.showWarningDialog(this, getString(R.string.dialog_title_emergency), content, null);
                }
            }
        }

        currentUserEmail = FoboApplication.instance.getAuthHelper().getDatabase().getProperty("email").toString();
        Query sosQuery = FoboApplication.instance.getDatabaseHelper().getHelpeeSosView().createQuery();
        // Prefetch loads each row's document with the query, so getDocument below reads it from
        // the result.
        sosQuery.setPrefetch(true);

        try {
            for (QueryRow row : sosQuery.run()) {
                Document document = row.getDocument();
                if (document == null) continue;

                // A row is kept only when its email is the helpee's and its emails list names the
                // current user; rows without lastLat are skipped as well.
                if (userEmail.equals(document.getProperty("email")) && ((ArrayList<String>)document.getProperty("emails")).contains(currentUserEmail)) {
                    if (document.getProperty("lastLat") != null) {
                        // Each value is turned to text, parsed with the US format and converted
                        // through BigDecimal, e.g. lastLat "22.3193" gives 22.3193 and
                        // lastRequested "1500000000" gives 1500000000L; lastLng and lastRequested
                        // are read whenever lastLat is present.
                        double latitude = new BigDecimal(numberFormat.parse(document.getProperty("lastLat").toString()).toString()).doubleValue();
                        double longitude = new BigDecimal(numberFormat.parse(document.getProperty("lastLng").toString()).toString()).doubleValue();
                        long timestamp = new BigDecimal(numberFormat.parse(document.getProperty("lastRequested").toString()).toString()).longValue();

                        timestamps.add(timestamp);
                        latitudes.add(latitude);
                        longitudes.add(longitude);
                    }
                }
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // All three lists are reversed together so their indexes stay aligned; the list shows the
        // query's rows in reverse order.
        Collections.reverse(timestamps);
        Collections.reverse(latitudes);
        Collections.reverse(longitudes);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.label_title_sos_list) + " (" + userName + ")");

        TextView title = (TextView) findViewById(R.id.tvTitle);
        // The heading switches to the empty text when no event passed the filter.
        if (timestamps.size() == 0) {
            title.setText(getString(R.string.helpee_sos_empty));
        } else {
            title.setText(getString(R.string.helpee_sos));
        }

        RecyclerView rvSosList = (RecyclerView) findViewById(R.id.rvSosList);
        rvSosList.setNestedScrollingEnabled(false);
        rvSosList.setLayoutManager(new LinearLayoutManager(this));

        // Combines the parallel lists into SosEvent objects, one per index.
        for (int i = 0; i < latitudes.size(); i = i + 1) {
            SosEvent sosEvent = new SosEvent(timestamps.get(i), latitudes.get(i), longitudes.get(i));
            sosEvents.add(sosEvent);
        }
        adapter = new SosListAdapter(sosEvents);

        rvSosList.setAdapter(adapter);
        Log.e("SosList", rvSosList.getChildCount() + " vs " + adapter.getItemCount());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up opens HelperActivity with page 1, which its posted runnable uses to select the
            // second tab, the helpee list; unlike back, this does not finish the screen.
            Bundle bundle = new Bundle(1);
            bundle.putInt("page", 1);
            openActivityWithExtras(HelperActivity.class, bundle);

            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Back finishes this screen and opens HelperActivity with no extras, so its pager starts on
     * page 0.
     */
    public void onBackPressed () {
        this.finish();
        openActivity(HelperActivity.class);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only an active playback is stopped. Every row is then put back to the idle look: buttons
        // enabled, play button shown, playing icon hidden and both backgrounds in the accent
        // colour.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.reset();
            Log.i("MediaPlayer", "Stop Player");

            for (int i = 0; i < holders.size(); i = i + 1) {
                holders.get(i).playButton.setEnabled(true);
                holders.get(i).directionButton.setEnabled(true);

                holders.get(i).playButton.setVisibility(View.VISIBLE);
                holders.get(i).playingIcon.setVisibility(View.GONE);
                // These casts hold only while the row layout gives both buttons a GradientDrawable
                // background.
                GradientDrawable playButtonBg = (GradientDrawable) holders.get(i).playButton.getBackground();
                GradientDrawable directionButtonBg = (GradientDrawable) holders.get(i).directionButton.getBackground();
                playButtonBg.setColor(getResources().getColor(R.color.colorAccent));
                directionButtonBg.setColor(getResources().getColor(R.color.colorAccent));
            }
        }
    }

    /**
     * For structure of SOS event.
     */
    public class SosEvent {
        /**
         * Time of the request in seconds; bind multiplies it by 1000 to build a Date.
         */
        private long timestamp;
        private double latitude;
        private double longitude;

        public SosEvent(long timestamp, double latitude, double longitude) {
            this.timestamp = timestamp;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Adapter over the events list; the RecyclerView overrides delegate to createHolder, which
     * builds rows, and bind, which fills them.
     */
    class SosListAdapter extends RecyclerView.Adapter<SosListAdapter.SosViewHolder> {
        private ArrayList<SosEvent> items = new ArrayList<SosEvent>();

        public SosListAdapter(ArrayList<SosEvent> sosEvents) {
            // Keeps the caller's list itself rather than a copy, so it shares the activity's
            // sosEvents.
            items = sosEvents;
        }

        @Override
        public SosListAdapter.SosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(final SosListAdapter.SosViewHolder holder, int position) {
            bind(holder, position);
        }

        public SosViewHolder createHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sos, parent, false);

            SosViewHolder sosViewHolder = new SosViewHolder(v);
            // Registering each new holder here lets the activity reach every row's views,
            // including those bound to other positions.
            holders.add(sosViewHolder);
            Log.e("ShareeHolder", holders.size() + "");
            return sosViewHolder;
        }

        public void bind(final SosViewHolder holder, final int position) {
            final SosEvent sosEvent = items.get(position);

            // Converts seconds to milliseconds in long arithmetic; the text is formatted in the
            // device's default time zone.
            Date dateTime = new Date(sosEvent.getTimestamp() * 1000);
            String dateTimeText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dateTime);
            holder.dateTimeText.setText(dateTimeText);

            holder.directionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a map query of the form loc:lat,lng followed by a label naming the
                    // helpee, e.g. 22.5 and 114.1 give loc:22.5,114.1 (SOS from the name).
                    String uri = "http://maps.google.com/maps?q=loc:" + String.valueOf(sosEvent.getLatitude()) + "," + String.valueOf(sosEvent.getLongitude()) + " (SOS from " + userName + ")";
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(uri));
                    startActivity(intent);
                }
            });

            // The audio stream is opened only to see whether a recording exists for this event,
            // then closed; any exception disables and greys the play button.
            try {
                // The key is "SOS::", the helpee email, "::" and the timestamp in seconds; the
                // play listener builds the same key, so both must change together.
                FoboApplication.instance.getSosHelper().getSoundStream("SOS::" + userEmail + "::" + sosEvent.getTimestamp()).close();

                GradientDrawable playButtonBg = (GradientDrawable) holder.playButton.getBackground();
                playButtonBg.setColor(getResources().getColor(R.color.colorAccent));
                holder.playButton.setEnabled(true);
            } catch (Exception e) {
                GradientDrawable playButtonBg = (GradientDrawable) holder.playButton.getBackground();
                playButtonBg.setColor(getResources().getColor(R.color.colordisable));
                holder.playButton.setEnabled(false);
            }

            // The direction button is recoloured on every bind, whether or not a recording exists.
            GradientDrawable directionButtonBg = (GradientDrawable) holder.directionButton.getBackground();
            directionButtonBg.setColor(getResources().getColor(R.color.colorAccent));

            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resetting returns the shared player to its idle state, which stops any other
                    // row's playback, so that a new data source can be set.
                    mediaPlayer.reset();

                    holder.playButton.setVisibility(View.VISIBLE);
                    holder.playingIcon.setVisibility(View.VISIBLE);

                    // Only the tapped row's holder shows the playing icon.
                    for (int i = 0; i < holders.size(); i = i + 1) {
                        if (holders.get(i) != holder) {
                            holders.get(i).playingIcon.setVisibility(View.GONE);
                        } else {
                            holders.get(i).playingIcon.setVisibility(View.VISIBLE);
                        }
                    }

                    playing = true;
                    int count;

                    try {
                        // The recording stream is copied to a file in the public Documents folder
                        // named after the helpee and the current time, and that file is then
                        // played; each tap writes a new file.
                        InputStream input = FoboApplication.instance.getSosHelper().getSoundStream("SOS::" + userEmail + "::" + sosEvent.getTimestamp());

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                        String currentDateandTime = sdf.format(new Date());
                        String storagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath();
                        String outputFile = storagePath + File.separator + userName + "-" + currentDateandTime;
                        File fileAudio = new File(outputFile);

                        FileOutputStream output = new FileOutputStream(fileAudio);
                        // Copies in 16 KB chunks until read returns 0 or -1.
                        byte data[] = new byte[16384];

                        while ((count = input.read(data)) > 0) {
                            output.write(data, 0, count);
                        }

                        output.flush();
                        output.close();
                        input.close();
                        Log.i("FileOutputStream", "Saved");

                        // On completion the player is reset and the tapped row shows its play
                        // button without the icon. Every other row gets its buttons re-enabled and
                        // its icon hidden.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.reset();
                                playing = false;
                                holder.playButton.setVisibility(View.VISIBLE);
                                holder.playingIcon.setVisibility(View.GONE);

                                for (int i = 0; i < holders.size(); i = i + 1) {
                                    if (holders.get(i) != holder) {
                                        holders.get(i).playButton.setEnabled(true);
                                        holders.get(i).directionButton.setEnabled(true);

                                        holders.get(i).playingIcon.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });

                        FileInputStream fis = new FileInputStream(fileAudio);
                        mediaPlayer.setDataSource(fis.getFD());
                        fis.close();

                        mediaPlayer.prepare();
                        Log.i("MediaPlayer", "Start Player");

                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                mediaPlayer.start();
                            }
                        });
                    } catch (Exception e) {
                        // Any failure while copying or preparing is only logged; the icons set
                        // above are left as they are.
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Holds the row's views, looked up once by id; playButton and directionButton are
         * LinearLayouts used as buttons.
         */
        public class SosViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            TextView dateTimeText;
            LinearLayout playButton, directionButton;
            ImageView playingIcon;

            SosViewHolder(View itemView) {
                super(itemView);

                this.itemView = itemView;
                dateTimeText = (TextView) itemView.findViewById(R.id.tvDateTime);
                playButton = (LinearLayout) itemView.findViewById(R.id.llPlay);
                playingIcon = (ImageView) itemView.findViewById(R.id.ivPlaying);
                directionButton = (LinearLayout) itemView.findViewById(R.id.llDirection);
            }
        }
    }
}
