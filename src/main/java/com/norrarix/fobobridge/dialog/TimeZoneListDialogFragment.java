/*
 * Shows a checkbox list of the signed-in user's time zones and returns the checked names to a
 * listener. onCreate runs the time zone view query and keeps only documents whose owner matches
 * the user's email, filling four parallel lists for name, start, duration and repeat mask.
 * onCreateDialog binds those lists to TimeZoneAdapter and passes it the chosenNames list by
 * reference, so checkbox clicks change the same list that Confirm hands to the listener. When no
 * zone was loaded, the confirm button becomes an Add button that opens ManageTimeZoneActivity for
 * the air pair. newInstance must be used because it stores the listener and the arguments that
 * onCreate reads.
 */
package com.norrarix.fobobridge.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.activities.ManageTimeZoneActivity;
import com.norrarix.fobobridge.dialogs.DialogManager;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

public class TimeZoneListDialogFragment extends DialogFragment {
    /**
     * names, startTimes, durations and repeats are parallel lists: one index describes one
     * document in all four.
     */
    private ArrayList<String> names = new ArrayList<>();
    private ArrayList<Long> startTimes = new ArrayList<>();
    private ArrayList<Long> durations = new ArrayList<>();
    private ArrayList<Integer> repeats = new ArrayList<>();
    /**
     * Replaced in onCreate by the list from the arguments. That same object is handed to the
     * adapter and then to the listener.
     */
    private ArrayList<String> chosenNames = new ArrayList<>();
    private String airPair;

    /**
     * A static field set by newInstance and shared by every instance, so the most recent
     * newInstance call decides which listener Confirm uses.
     */
    private static TimeZoneListListener callback;

    /**
     * A US-locale parser, so "1,800" is read as 1800 and "." is the decimal point whatever the
     * device locale.
     */
    NumberFormat format = NumberFormat.getNumberInstance(Locale.US);

    public interface TimeZoneListListener {
        void onTimeZonesChosen(ArrayList<String> results);
    }

    public static TimeZoneListDialogFragment newInstance(String airPairName, TimeZoneListListener listener, ArrayList<String> chosenNameStrings) {
        TimeZoneListDialogFragment fragment = new TimeZoneListDialogFragment();
        callback = listener;
        Bundle args = new Bundle(1);
        args.putStringArrayList("timeZoneNameChosen", chosenNameStrings);
        args.putString("airPair", airPairName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get data from args
        chosenNames = getArguments().getStringArrayList("timeZoneNameChosen");
        airPair = getArguments().getString("airPair");
        // get user email from FoboApplication
        String owner = FoboApplication.instance.getAuthHelper().getEmail();

        // generate all time zone list from database
        // database query setup
        Database database = FoboApplication.instance.getDatabaseHelper().getDatabase();
        // The time zone view returns the "timezone" documents; rows are kept below only when their
        // "owner" matches the signed-in email.
        Query allTimeZoneQuery = FoboApplication.instance.getDatabaseHelper().getTimeZoneView().createQuery();
        // Prefetch makes each row carry its document, so getDocument below reads the loaded
        // content.
        allTimeZoneQuery.setPrefetch(true);
        QueryEnumerator result;
        try {
            result = allTimeZoneQuery.run();
            for (QueryRow row : result) {
                Document document = row.getDocument();
                if (document != null) {
                    // equals on the owner string returns false when the property is missing, so
                    // documents without an owner are skipped.
                    if (owner.equals(document.getProperty("owner"))) {
                        try {
                            String name = document.getProperty("name").toString();
                            // NumberFormat.parse reads the leading number and returns a Long or
                            // Double, which BigDecimal converts; longValue drops any fraction.
                            // Example: "3600.7" becomes 3600, and "1,800" becomes 1800.
                            long startTimeInSeconds = new BigDecimal(format.parse(document.getProperty("startTime").toString()).toString()).longValue();
                            long durationInSeconds = new BigDecimal(format.parse(document.getProperty("duration").toString()).toString()).longValue();
                            int repeatPerWeek = new BigDecimal(format.parse(document.getProperty("repeat").toString()).toString()).intValue();
                            // Nothing is added until all three numbers have parsed, so a
                            // ParseException skips the whole row and the four lists stay the same
                            // length.
                            names.add(name);
                            startTimes.add(startTimeInSeconds);
                            durations.add(durationInSeconds);
                            repeats.add(repeatPerWeek);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch(CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // build the layout of the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_timezone_list, null);

        // find buttons and set up layout
        final Button cancelButton = view.findViewById(R.id.btnCancel);
        final Button confirmButton = view.findViewById(R.id.btnConfirm);
        // The button backgrounds must be GradientDrawable shapes in the layout, or these casts
        // throw.
        GradientDrawable confirmButtonShape =(GradientDrawable) confirmButton.getBackground();
        confirmButtonShape.setColor(getResources().getColor(R.color.colorAccent));
        GradientDrawable cancelButtonShape =(GradientDrawable) cancelButton.getBackground();
        cancelButtonShape.setColor(getResources().getColor(R.color.colorwhite));
        TextView noTimeZoneText = view.findViewById(R.id.tvNoTimeZone);
        RecyclerView timeZoneList = view.findViewById(R.id.rvTimeZone);
        timeZoneList.setLayoutManager(new LinearLayoutManager(getActivity()));
        final TimeZoneAdapter adapter;

        // set up time zone list or "no time zone" text
        if (names.size() == 0) {
            // no time zone stored, display no time zone text and set confirm button to "add"
            confirmButton.setText(getString(R.string.dialog_button_add_lower));
            noTimeZoneText.setVisibility(View.VISIBLE);
        } else {
            // time zone stored, set up time zone list and set confirm button to "confirm"
            confirmButton.setText(getString(R.string.dialog_button_confirm_lower));
            noTimeZoneText.setVisibility(View.GONE);
            // The adapter's "days" receives the repeat bitmask.
            adapter = new TimeZoneAdapter(names, startTimes, durations, repeats, chosenNames);
            timeZoneList.setAdapter(adapter);
            // wait 100ms with handler then refresh the list to make sure the previously chosen status won't change
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            }, 100);
        }

        builder.setView(view);
        builder.setTitle(R.string.label_choose_timezone);

        // set up button functions
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // destroy the dialog
                DialogManager.dismissTimeZoneListDialog();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch is chosen by comparing the button's label with the string resources
                // set above, so those labels must stay distinct.
                if (confirmButton.getText().toString().equals(getString(R.string.dialog_button_confirm_lower))) {
                    // pass the chosen time zones back to the listener
                    callback.onTimeZonesChosen(chosenNames);
                    // destroy the dialog
                    DialogManager.dismissTimeZoneListDialog();
                } else if (confirmButton.getText().toString().equals(getString(R.string.dialog_button_add_lower))) {
                    // set up intent to go to manage time zone page
                    Bundle bundle = new Bundle(1);
                    // The activity receives the air pair under "airpair" along with isAdd=true.
                    // This branch leaves the dialog open.
                    bundle.putString("airpair", airPair);
                    bundle.putBoolean("isAdd", true);
                    Intent goToEventManagePage = new Intent(getActivity(), ManageTimeZoneActivity.class);
                    goToEventManagePage.putExtras(bundle);
                    startActivity(goToEventManagePage);
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // let the dialog window take focus and input
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        return alertDialog;
    }

    /**
     * Binds one row for each entry in the shared lists and keeps selectedNames in step with the
     * row checkboxes.
     */
    public class TimeZoneAdapter extends RecyclerView.Adapter<TimeZoneAdapter.TimeZoneViewHolder> {

        private ArrayList<String> names;
        private ArrayList<Long> startTimes;
        private ArrayList<Long> durations;
        private ArrayList<Integer> days;
        private ArrayList<String> selectedNames;

        public TimeZoneAdapter(ArrayList<String> names, ArrayList<Long> startTimes, ArrayList<Long> durations, ArrayList<Integer> days, ArrayList<String> selectedNames) {
            this.names = names;
            this.startTimes = startTimes;
            this.durations = durations;
            this.days = days;
            this.selectedNames = selectedNames;
        }

        @Override
        public TimeZoneViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createItemViewHolder(viewGroup,i);
        }

        public class TimeZoneViewHolder extends RecyclerView.ViewHolder {

            View itemView;
            TextView nameView;
            TextView timeView;
            TextView dayView;
            RelativeLayout rowLayout;
            CheckBox checkBox;

            TimeZoneViewHolder(View v) {
                super(v);
                itemView = v;
                nameView = v.findViewById(R.id.tvName);
                timeView = v.findViewById(R.id.tvTime);
                dayView = v.findViewById(R.id.tvDay);
                rowLayout = v.findViewById(R.id.rlTimeZone);
                checkBox = v.findViewById(R.id.cbTimeZone);
            }
        }

        public TimeZoneViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_timezone_list, parent, false);
            return new TimeZoneViewHolder(itemView);
        }

        /**
         * Times are seconds from midnight. Example: start 82800 with duration 7200 gives an end of
         * 90000 s, i.e. hour 25, which is shown as "23:00 - 01:00". One day is subtracted at most
         * once, and an end at midnight is shown as 00.
         */
        public void bindItem(final TimeZoneViewHolder holder, final int position) {
            holder.nameView.setText(names.get(position));
            long temp = startTimes.get(position);
            long duration = durations.get(position);
            int hour = (int) (temp / 3600);
            hour = hour > 24 ? hour - 24 : hour;
            int minute = (int) (temp % 3600) / 60;
            temp = temp + duration;
            int endHour = (int) (temp / 3600);
            endHour = endHour >= 24 ? endHour - 24 : endHour;
            int endMinute = (int) (temp % 3600 / 60);
            String startTimeHour = String.format("%02d", hour);
            String startTimeMinute = String.format("%02d", minute);
            String endTimeHour = String.format("%02d", endHour);
            String endTimeMinute = String.format("%02d", endMinute);
            holder.timeView.setText(startTimeHour + ":" + startTimeMinute + " - " + endTimeHour + ":" + endTimeMinute);

            // name of days
            String text = "";
            // 127 means all seven bits are set. The bits run from 0x40 for Sunday down to 0x01 for
            // Saturday, so 0x22 (34) lists Monday and Friday.
            if (days.get(position) == 127) {
                // everyday
                text += getString(R.string.text_everyday) + " ";
            } else {
                if ((days.get(position) & 0x40) == 0x40) {
                    text += getString(R.string.text_sunday) + " ";
                }
                if ((days.get(position) & 0x20) == 0x20) {
                    text += getString(R.string.text_monday) + " ";
                }
                if ((days.get(position) & 0x10) == 0x10) {
                    text += getString(R.string.text_tuesday) + " ";
                }
                if ((days.get(position) & 0x08) == 0x08) {
                    text += getString(R.string.text_wednesday) + " ";
                }
                if ((days.get(position) & 0x04) == 0x04) {
                    text += getString(R.string.text_thursday) + " ";
                }
                if ((days.get(position) & 0x02) == 0x02) {
                    text += getString(R.string.text_friday) + " ";
                }
                if ((days.get(position) & 0x01) == 0x01) {
                    text += getString(R.string.text_saturday) + " ";
                }
            }
            // Drops the last two characters of the built text. Math.max keeps the cut at 0 when no
            // bit is set, so a mask of 0 gives an empty string.
            holder.dayView.setText(text.substring(0, Math.max(0, text.length() - 2)));

            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelection(holder, position);
                }
            });

            // The CheckBox has already toggled itself before this runs, so isChecked() reads the
            // new state.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.checkBox.isChecked()) {
                        selectedNames.add(holder.nameView.getText().toString().trim());
                    } else {
                        selectedNames.remove(holder.nameView.getText().toString().trim());
                    }
                }
            });
            // The checkbox is set from the shared selection because holders are recycled across
            // rows; an empty selection leaves the checkbox as it is.
            if (selectedNames.size() != 0) {
                if (selectedNames.contains(holder.nameView.getText())) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }
        }

        /**
         * Row taps toggle the checkbox in code. setChecked does not fire the checkbox's click
         * listener, so the name is added or removed only here.
         */
        private void toggleSelection(TimeZoneViewHolder holder, int position) {
            if (holder.checkBox.isChecked()) {
                holder.checkBox.setChecked(false);
                selectedNames.remove(holder.nameView.getText().toString().trim());
            } else {
                holder.checkBox.setChecked(true);
                selectedNames.add(holder.nameView.getText().toString().trim());
            }
        }

        @Override
        public void onBindViewHolder(final TimeZoneViewHolder holder, final int position) {
            bindItem(holder,position);
        }

        @Override
        public int getItemCount() {
            return names.size();
        }
    }
}
