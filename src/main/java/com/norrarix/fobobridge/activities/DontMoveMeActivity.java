/*
 * Shows a list of date and movement records for one tag, whose id comes from the "airpair" intent
 * extra, by reading a comma-separated text file named after that id once a tag callback reports
 * success. onCreate binds the views, shows a loading dialog, attaches a HistoryAdapter over the
 * shared entries list and starts adapter.load(). Pull-to-refresh calls load again only while no
 * load is in progress. load registers either a ShareeTag or a TagModel callback, chosen by the
 * "isShareeTag" extra, and both callbacks parse the file into entries on the UI thread and switch
 * between the empty message and the column titles. The clear menu action, inflated only for
 * non-sharee tags, empties the list after a confirmation dialog.
 */
package com.norrarix.fobobridge.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.dialogs.DataLogger;
import com.norrarix.fobobridge.dialogs.DialogManager;
import com.norrarix.fobobridge.documents.ShareeTag;
import com.norrarix.fobobridge.documents.TagModel;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class DontMoveMeActivity extends BaseActivity {

    /**
     * The adapter keeps a reference to this same list object, so clearing it or adding to it here
     * or in the adapter changes what the ListView shows once notifyDataSetChanged is called.
     */
    ArrayList<HistoryEntry> entries = new ArrayList<HistoryEntry>();

    private ListView historyList;
    private TextView emptyView;
    private TextView dateTitle;
    private TextView movementTitle;
    /**
     * Used as the key passed to getTag and DataLogger.clearHistory, as the base of the history
     * file name, and inside the sharee tag key.
     */
    private String airPairId;
    /**
     * Set once in onCreate from getBooleanExtra with a false default, so it is non-null by the
     * time onCreateOptionsMenu and load unbox it.
     */
    private Boolean isSharee;

    private SwipeRefreshLayout refreshLayout;

    private HistoryAdapter adapter;


    /**
     * One list row: a formatted date string, which is empty when the file's timestamp field is
     * "0", and the raw text of the file's second field.
     */
    class HistoryEntry {
        String date;
        String movement;


        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getMovement() {
            return movement;
        }

        public void setMovement(String movement) {
            this.movement = movement;
        }
    }


    /**
     * Views start in the empty state, with the message visible and the titles hidden, until a
     * successful read finds at least one line. The loading dialog shown here is dismissed by a
     * load callback or by the five-second fallback in load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dont_move_me);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.label_title_dontmoveme);

        historyList = (ListView) findViewById(R.id.lvHistory);
        emptyView = (TextView) findViewById(R.id.tvHistory);
        dateTitle = (TextView) findViewById(R.id.tvTitleDate);
        movementTitle = (TextView) findViewById(R.id.tvTitleMovement);
        airPairId = getIntent().getStringExtra("airpair");
        isSharee = getIntent().getBooleanExtra("isShareeTag", false);
        emptyView.setVisibility(View.VISIBLE);
        dateTitle.setVisibility(View.GONE);
        movementTitle.setVisibility(View.GONE);

        DialogManager.showLoadingDialog(DontMoveMeActivity.this, getString(R.string.loading_movement), null);

        adapter = new HistoryAdapter(this, entries);
        historyList.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_incar_list);
        // The isLoading check stops a second pull from starting another load while one is running;
        // otherwise it shows the spinner and reloads.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(!adapter.isLoading()) {
                    refreshLayout.setRefreshing(true);
                    adapter.load();
                }
            }
        });

        // The first load does not go through the refresh listener, so no spinner is set; the
        // loading dialog covers this first load instead.
        adapter.load();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(!isSharee) {
            getMenuInflater().inflate(R.menu.menu_clear, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                super.onBackPressed();
                return true;
            case R.id.item_clear:
                // With nothing listed, a toast is shown and no confirmation dialog opens.
                if(entries.size() == 0) {
                    Toast.makeText(DontMoveMeActivity.this, getResources().getString(R.string.move_record_empty), Toast.LENGTH_SHORT).show();
                }
                else {
                    DialogManager.showConfirmDialog(DontMoveMeActivity.this, getString(R.string.dialog_button_confirm), getString(R.string.dialog_button_cancel), getString(R.string.message_confirm_delete), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // On confirmation, reconnect is called on the tag and
                                    // DataLogger.clearHistory on its id, then the list and views
                                    // are reset to the same empty state that onCreate sets up.
                                    FoboApplication.instance.getAuthHelper().getDatabase().getTag(airPairId, false).reconnect();
                                    DataLogger.clearHistory(airPairId);
                                    entries.clear();
                                    adapter.notifyDataSetChanged();
                                    emptyView.setVisibility(View.VISIBLE);
                                    dateTitle.setVisibility(View.GONE);
                                    movementTitle.setVisibility(View.GONE);
                                }
                            }, null);
                }
                // The event is consumed in both branches, so it never reaches the superclass.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Binds the activity's entries list to the ListView. The loading flag is what the refresh
     * listener checks before starting another load.
     */
    class HistoryAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<HistoryEntry> entries;
        private boolean loading = false;

        public HistoryAdapter (Context context, ArrayList<HistoryEntry> entries) {
            this.context = context;
            this.entries = entries;
            loading = false;
        }

        /**
         * Clears the history for the id and the list first, then notifies so the old rows vanish
         * at once. loading is set before a callback is registered, and it stays true until a
         * callback or the fallback resets it.
         */
        public void load() {
            DataLogger.clearHistory(airPairId);
            entries.clear();
            notifyDataSetChanged();
            loading = true;
            if (isSharee) {
                Log.e("ShareeTag", "readDontMoveMe");
                String uid = FoboApplication.instance.getAuthHelper().getEmail();
                // The key joins fixed text, the tag id and the signed-in email with "::". For
                // example, id "abc" and email "me" give "SHARE::abc::me".
                ShareeTag shareeTag = ShareeTag.obtainTag("SHARE::" + airPairId + "::" + uid);
                shareeTag.setChangeCallback(new ShareeTag.ChangeCallback() {
                    @Override
                    public void onChanged(final boolean success) {
                        // The callback's thread is not fixed here, and runOnUiThread keeps every
                        // view and adapter change on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    emptyView.setVisibility(View.GONE);
                                    dateTitle.setVisibility(View.VISIBLE);
                                    movementTitle.setVisibility(View.VISIBLE);
                                    try {
                                        // Each line of the file holds a timestamp in seconds, a
                                        // comma, then the movement text. The file is read only
                                        // after the callback reports success.
                                        BufferedReader br = new BufferedReader(new FileReader(FoboApplication.getExternalFile(airPairId + ".txt")));
                                        String line = br.readLine();
                                        // Whether a first line exists decides the final
                                        // visibility, overriding the values set just above.
                                        if (line != null) {
                                            emptyView.setVisibility(View.GONE);
                                            dateTitle.setVisibility(View.VISIBLE);
                                            movementTitle.setVisibility(View.VISIBLE);
                                        } else {
                                            emptyView.setVisibility(View.VISIBLE);
                                            dateTitle.setVisibility(View.GONE);
                                            movementTitle.setVisibility(View.GONE);
                                        }
                                        while (line != null) {
                                            // A line is expected to hold at least two
                                            // comma-separated fields, because s[1] is read without
                                            // a check, and only the first two fields are used.
                                            String[] s = line.split(",");
                                            Log.e("Read", s[0] + "->" + s[1]);
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            if(s[0] != null) {
                                                String formatDate = "";
                                                // "0" means no timestamp and leaves the date empty.
                                                // Any other value is parsed as seconds and
                                                // multiplied by 1000, because format takes a Number
                                                // as milliseconds: "90" becomes 90000 ms and is
                                                // printed in the device's default time zone.
                                                if (!s[0].trim().equals("0")) {
                                                    formatDate = dateFormat.format(Long.parseLong(s[0].trim()) * 1000);
                                                }
                                                HistoryEntry entry = new HistoryEntry();
                                                entry.setDate(formatDate);
                                                entry.setMovement(s[1]);
                                                entries.add(entry);
                                            }
                                            line = br.readLine();
                                        }
                                        // Rows are shown only after the whole file has been read,
                                        // with one notify for the full batch, and then both the
                                        // dialog and the spinner are stopped.
                                        br.close();
                                        adapter.notifyDataSetChanged();
                                        DialogManager.dismissLoadingDialog();
                                        refreshLayout.setRefreshing(false);
                                    } catch (IOException ioe) {
                                        Log.e("Read", "ERROR" + ioe.getMessage());
                                        emptyView.setVisibility(View.VISIBLE);
                                        dateTitle.setVisibility(View.GONE);
                                        movementTitle.setVisibility(View.GONE);
                                        DialogManager.dismissLoadingDialog();
                                        refreshLayout.setRefreshing(false);
                                        loading = false;
                                    }
                                } else {
                                    // An unsuccessful callback skips the file completely and shows
                                    // the empty state.
                                    emptyView.setVisibility(View.VISIBLE);
                                    dateTitle.setVisibility(View.GONE);
                                    movementTitle.setVisibility(View.GONE);
                                    DialogManager.dismissLoadingDialog();
                                    refreshLayout.setRefreshing(false);
                                    loading = false;
                                }
                            }
                        });
                    }
                });
            } else {
                Log.e("Tag", "readDontMoveMe");
                // Owned tags go through the database tag for this id, and its toggle listener
                // plays the same role as the sharee change callback above.
                TagModel tagModel = FoboApplication.instance.getAuthHelper().getDatabase().getTag(airPairId, false);
                tagModel.setToggleListener(new TagModel.ToggleListener() {
                    @Override
                    public void onToggle(final boolean success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    emptyView.setVisibility(View.GONE);
                                    dateTitle.setVisibility(View.VISIBLE);
                                    movementTitle.setVisibility(View.VISIBLE);
                                    try {
                                        BufferedReader br = new BufferedReader(new FileReader(FoboApplication.getExternalFile(airPairId + ".txt")));
                                        String line = br.readLine();
                                        // Same parsing as the sharee branch; the same line rules
                                        // and the same "0" timestamp rule apply.
                                        if (line != null) {
                                            emptyView.setVisibility(View.GONE);
                                            dateTitle.setVisibility(View.VISIBLE);
                                            movementTitle.setVisibility(View.VISIBLE);
                                        } else {
                                            emptyView.setVisibility(View.VISIBLE);
                                            dateTitle.setVisibility(View.GONE);
                                            movementTitle.setVisibility(View.GONE);
                                        }
                                        while (line != null) {
                                            String[] s = line.split(",");
                                            Log.e("Read", s[0] + "->" + s[1]);
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            if(s[0] != null) {
                                                String formatDate = "";
                                                if (!s[0].trim().equals("0")) {
                                                    formatDate = dateFormat.format(Long.parseLong(s[0].trim()) * 1000);
                                                }
                                                HistoryEntry entry = new HistoryEntry();
                                                entry.setDate(formatDate);
                                                entry.setMovement(s[1]);
                                                entries.add(entry);
                                            }
                                            line = br.readLine();
                                        }
                                        // This branch also clears loading on success, so the next
                                        // pull-to-refresh can start without waiting for the
                                        // fallback.
                                        br.close();
                                        adapter.notifyDataSetChanged();
                                        DialogManager.dismissLoadingDialog();
                                        refreshLayout.setRefreshing(false);
                                        loading = false;
                                    } catch (IOException ioe) {
                                        Log.e("Read", "ERROR" + ioe.getMessage());
                                        emptyView.setVisibility(View.VISIBLE);
                                        dateTitle.setVisibility(View.GONE);
                                        movementTitle.setVisibility(View.GONE);
                                        DialogManager.dismissLoadingDialog();
                                        refreshLayout.setRefreshing(false);
                                        loading = false;
                                    }
                                } else {
                                    // A failed toggle shows the empty state without touching the
                                    // file.
                                    emptyView.setVisibility(View.VISIBLE);
                                    dateTitle.setVisibility(View.GONE);
                                    movementTitle.setVisibility(View.GONE);
                                    DialogManager.dismissLoadingDialog();
                                    refreshLayout.setRefreshing(false);
                                    loading = false;
                                }
                            }
                        });
                    }
                });
            }
            // Fallback: stop the loading indicators after 5 seconds
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs five seconds after every load, whether or not a callback has arrived.
                    // It releases the loading flag so refresh works again even if no callback ever
                    // fires. A callback that arrives later still fills the list.
                    DialogManager.dismissLoadingDialog();
                    refreshLayout.setRefreshing(false);
                    loading = false;
                }
            }, 5000);
        }

        /**
         * Read by the refresh listener to decide whether a pull should start a new load.
         */
        public boolean isLoading() {
            return loading;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the list relies on positions rather than row ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused, and a layout is inflated only when none is passed in;
            // it is inflated without a parent.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_history, null);
            }

            TextView tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            // This id is looked up inside the row, so it finds the row's own TextView and not the
            // activity's empty message that has the same id.
            TextView tvMovement = (TextView) convertView.findViewById(R.id.tvHistory);

            // Both fields are read from the list by position, so the list must not change between
            // the notify and the redraw without another notify.
            tvDate.setText(entries.get(position).getDate());
            tvMovement.setText(entries.get(position).getMovement());
            return convertView;
        }
    }
}
