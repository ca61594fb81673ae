/*
 * Lets the user choose a start time and an end time of day as hours and minutes, then reports them
 * as seconds since midnight plus a duration. newInstance stores the initial times in the
 * arguments, and onCreate reads them back. onCreateDialog builds four two-digit pickers, and any
 * change to them calls updateNoteVisibility to refresh the end-time note and hide the error text.
 * Confirm rejects equal start and end times and otherwise sends the converted values to the static
 * listener.
 */
package com.norrarix.fobobridge.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;

public class TimeRangeDialog extends DialogFragment {

    private DialogInterface.OnClickListener clickListener;
    /**
     * Static, so the most recent newInstance call sets the listener for every TimeRangeDialog;
     * Confirm calls it without a null check.
     */
    private static TimeRangeListener callback;
    private NumberPicker startHourPicker, startMinutePicker, endHourPicker, endMinutePicker;
    private int startHour, startMinute, endHour, endMinute;
    private ImageView endTimeNoteIcon;
    private RelativeLayout endTimeNote;
    private TextView errorText;
    /**
     * Filled only when Confirm is pressed; start and end count seconds from midnight, and duration
     * is end minus start.
     */
    private long startSeconds, endSeconds, durationSeconds;

    /**
     * Only the four time values go into the arguments Bundle; the two listeners are stored in
     * fields.
     */
    public static TimeRangeDialog newInstance(int startHour, int startMinute,
                                              int endHour, int endMinute,
                                              DialogInterface.OnClickListener clickListener, TimeRangeListener callback) {
        TimeRangeDialog fragment = new TimeRangeDialog();
        fragment.clickListener = clickListener;
        TimeRangeDialog.callback = callback;
        Bundle b = new Bundle(1);
        b.putInt("startHour", startHour);
        b.putInt("startMinute", startMinute);
        b.putInt("endHour", endHour);
        b.putInt("endMinute", endMinute);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startHour = getArguments().getInt("startHour");
        startMinute = getArguments().getInt("startMinute");
        endHour = getArguments().getInt("endHour");
        endMinute = getArguments().getInt("endMinute");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!FoboApplication.instance.isLollipopOrLater()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return getView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_timezone, null);
        Button btnCancel = view.findViewById(R.id.btnCancel);
        Button btnConfirm = view.findViewById(R.id.btnConfirm);
        endTimeNote = view.findViewById(R.id.rlEndTimeNote);
        endTimeNoteIcon = view.findViewById(R.id.ivEndTimeNote);
        errorText = view.findViewById(R.id.tvTimeZoneError);
        startHourPicker = view.findViewById(R.id.hourPickerStartTime);
        startMinutePicker = view.findViewById(R.id.minutesPickerStartTime);
        endHourPicker = view.findViewById(R.id.hourPickerEndTime);
        endMinutePicker = view.findViewById(R.id.minutesPickerEndTime);
        // Hours run from 0 to 23 and minutes from 0 to 59 with wrapping turned off, so scrolling
        // stops at either end of a range instead of looping around.
        startHourPicker.setMinValue(0);
        startHourPicker.setMaxValue(23);
        startHourPicker.setWrapSelectorWheel(false);
        startHourPicker.setValue(startHour);
        startMinutePicker.setMinValue(0);
        startMinutePicker.setMaxValue(59);
        startMinutePicker.setWrapSelectorWheel(false);
        startMinutePicker.setValue(startMinute);
        endHourPicker.setMinValue(0);
        endHourPicker.setMaxValue(23);
        endHourPicker.setWrapSelectorWheel(false);
        endHourPicker.setValue(endHour);
        endMinutePicker.setMinValue(0);
        endMinutePicker.setMaxValue(59);
        endMinutePicker.setWrapSelectorWheel(false);
        endMinutePicker.setValue(endMinute);
        // Runs once with the initial values, so the note is already correct before the user
        // changes any picker.
        updateNoteVisibility(startHourPicker.getValue(), endHourPicker.getValue(), startMinutePicker.getValue(), endMinutePicker.getValue());
        // All four pickers share the same handler, which rereads every picker so the note always
        // reflects the full current range.
        startHourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateNoteVisibility(startHourPicker.getValue(), endHourPicker.getValue(), startMinutePicker.getValue(), endMinutePicker.getValue());
            }
        });
        endHourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateNoteVisibility(startHourPicker.getValue(), endHourPicker.getValue(), startMinutePicker.getValue(), endMinutePicker.getValue());
            }
        });
        startMinutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateNoteVisibility(startHourPicker.getValue(), endHourPicker.getValue(), startMinutePicker.getValue(), endMinutePicker.getValue());
            }
        });
        endMinutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateNoteVisibility(startHourPicker.getValue(), endHourPicker.getValue(), startMinutePicker.getValue(), endMinutePicker.getValue());
            }
        });
        NumberPicker.Formatter twoDigitFormatter = new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format("%02d", i);
            }
        };
        startHourPicker.setFormatter(twoDigitFormatter);
        endHourPicker.setFormatter(twoDigitFormatter);
        startMinutePicker.setFormatter(twoDigitFormatter);
        endMinutePicker.setFormatter(twoDigitFormatter);
        GradientDrawable drawable = (GradientDrawable) btnConfirm.getBackground();
        drawable.setColor(getResources().getColor(R.color.colorAccent));
        btnConfirm.setTextColor(getResources().getColor(R.color.colorwhite));
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A range whose start and end are the same minute is rejected: the error text
                // appears, the dialog stays open and the listener is not called.
                if (endHourPicker.getValue() == startHourPicker.getValue() && endMinutePicker.getValue() == startMinutePicker.getValue()) {
                    errorText.setVisibility(View.VISIBLE);
                } else {
                    /**
                     * when user tap on confirm , clear the views focus and collect
                     * startTime , endTime and duration (seconds)
                     */
                    startHourPicker.clearFocus();
                    startMinutePicker.clearFocus();
                    endHourPicker.clearFocus();
                    endMinutePicker.clearFocus();
                    // For example, a start of 22:30 gives 81000 and an end of 06:15 gives 22500,
                    // so the duration is -58500. Any end earlier than the start yields a negative
                    // duration.
                    startSeconds = (startHourPicker.getValue() * 3600) + (startMinutePicker.getValue() * 60);
                    endSeconds = (endHourPicker.getValue() * 3600) + (endMinutePicker.getValue() * 60);
                    durationSeconds = endSeconds - startSeconds;
                    Log.e("SecondTime", startSeconds + " vs " + durationSeconds);
                    // Passes start seconds and duration, not the end time; a receiver that needs
                    // the end adds the two values together.
                    callback.onRangeSelected(startSeconds, durationSeconds);
                    dismiss();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Cancel is drawn as white with a one-pixel accent outline and accent text, the inverse of
        // Confirm's accent fill and white text.
        GradientDrawable cancel = (GradientDrawable) btnCancel.getBackground();
        cancel.setColor(getResources().getColor(R.color.colorwhite));
        cancel.setStroke(1, getResources().getColor(R.color.colorAccent));
        btnCancel.setTextColor(getResources().getColor(R.color.colorAccent));
        builder.setView(view);
        return builder.create();
    }


    /**
     * on picker value changed , check all configurations
     * and update view visibilities
     *
     */
    public void updateNoteVisibility(int startHour, int endHour, int startMinute, int endMinute) {
        // Any picker change hides an error shown by Confirm, so the error stays visible only until
        // the user next adjusts a picker.
        if (errorText.getVisibility() == View.VISIBLE) {
            errorText.setVisibility(View.INVISIBLE);
        }
        // The parameter order is start hour, end hour, start minute, end minute, and every caller
        // passes them in that order. The note is visible exactly when the end time is earlier than
        // the start, comparing minutes only when the hours are equal; this is the same case in
        // which Confirm reports a negative duration.
        if (startHour == endHour) {
            if (startMinute > endMinute) {
                endTimeNoteIcon.setVisibility(View.VISIBLE);
                endTimeNote.setVisibility(View.VISIBLE);
            } else {
                endTimeNoteIcon.setVisibility(View.INVISIBLE);
                endTimeNote.setVisibility(View.INVISIBLE);
            }
        } else {
            if (startHour > endHour) {
                endTimeNoteIcon.setVisibility(View.VISIBLE);
                endTimeNote.setVisibility(View.VISIBLE);
            } else {
                endTimeNoteIcon.setVisibility(View.INVISIBLE);
                endTimeNote.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * startSeconds ranges from 0 to 86340; durationSeconds is never zero but can be negative, down
     * to -86340.
     */
    public interface TimeRangeListener {
        void onRangeSelected(long startSeconds, long durationSeconds);
    }
}
