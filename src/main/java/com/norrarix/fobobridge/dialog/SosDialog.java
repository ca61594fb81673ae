/*
 * Shows an SOS control for one tag, either a shared tag or an owned tag, picked by the isShareeTag
 * argument and found by its airpair key. newInstance stores the arguments, and onCreate loads the
 * matching tag. onCreateDialog builds the views and pickers, and onResume sets the tag feature and
 * resumes any countdown saved in preferences. onResume also wires the buttons to the application's
 * SosHelper. startTimer hands the countdown to SosHelper and shows remaining time through tick
 * callbacks, while setSosActive switches the layout between its active and idle states.
 * onDestroyView restores the tag feature unless a timer is still running, then notifies the
 * listener.
 */
package com.norrarix.fobobridge.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.dialogs.DialogManager;
import com.norrarix.fobobridge.dialogs.SosHelper;
import com.norrarix.fobobridge.documents.ShareeTag;
import com.norrarix.fobobridge.documents.TagModel;

import java.util.Date;

/**
 * Every view field below is assigned in onCreateDialog, which the DialogFragment lifecycle runs
 * before onResume; every listener set up in onResume depends on those views.
 */
public class SosDialog extends DialogFragment {
    private int minutes;
    private int seconds;
    private String airpair;
    private boolean isShared;
    public ImageView sosImage;
    private ShareeTag shareFeature;
    private LinearLayout timerLayout;
    private RelativeLayout pickerLayout;
    private NumberPicker secondPicker, minutesPicker;
    private DialogInterface.OnClickListener clickListener;
    private TagModel deviceFeature;
    private Button startButton, stopButton, cancelButton;
    private TextView minutesText, secondsText;
    /**
     * Static, so it is shared by every SosDialog; each newInstance call replaces the listener that
     * every instance will notify from onDestroyView.
     */
    private static SosStateListener callback;
    /**
     * Tracks whether the dialog shows the active SOS state; the SOS image's click handler reads it
     * to decide between starting and stopping.
     */
    private boolean sosActive = false;
    private int preFeature;
    /**
     * Obtained through the application instance at construction time, so it is available before
     * the fragment is attached to an activity.
     */
    private Vibrator vibrator = (Vibrator) FoboApplication.instance.getSystemService(Context.VIBRATOR_SERVICE);
    private int stopState;
    private SosHelper.SosTimerListener timerListener;

    /**
     * clickListener is kept only in an instance field and callback only in a static one, so
     * neither survives if the system recreates the fragment from its arguments Bundle.
     */
    public static SosDialog newInstance(String airpair, int preFeature, int minutes, int seconds,
                                        Boolean isShareeTag,
                                        DialogInterface.OnClickListener clickListener, SosStateListener callback) {
        SosDialog fragment = new SosDialog();
        fragment.clickListener = clickListener;
        SosDialog.callback = callback;
        Bundle b = new Bundle(1);
        b.putString("airpair", airpair);
        b.putInt("minutes", minutes);
        b.putInt("seconds", seconds);
        b.putInt("preFeature", preFeature);
        b.putBoolean("isShareeTag", isShareeTag);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        airpair = getArguments().getString("airpair");
        minutes = getArguments().getInt("minutes");
        seconds = getArguments().getInt("seconds");
        preFeature = getArguments().getInt("preFeature");
        isShared = getArguments().getBoolean("isShareeTag");
        // A shared tag is looked up by a key built from "SHARE::", the airpair and the signed-in
        // user's email; an owned tag comes from the local database instead.
        if (isShared) {
            String userId = FoboApplication.instance.getAuthHelper().getEmail();
            shareFeature = ShareeTag.obtainTag("SHARE::" + airpair + "::" + userId);
        } else {
            deviceFeature = FoboApplication.instance.getAuthHelper().getDatabase().getTag(airpair, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!FoboApplication.instance.isLollipopOrLater()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        Log.e("SOS DIALOG", "onCreate");
        return getView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the tag's feature value to 5 every time the dialog resumes; the start, stop and
        // cancel paths later replace it with 4 or stopState.
        if (isShared) {
            shareFeature.setFeature(5);
        } else {
            deviceFeature.setFeature(5);
        }
        Log.e("Sos start", FoboApplication.instance.getSosHelper().getMessage() + " vs " + airpair + " vs " +
                FoboApplication.instance.getLongPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_SOSTIMER", 0L));
        // An SOS type of 0 is handled as idle, and a countdown end time stored under
        // "<email>_SOSTIMER" is resumed only if it still lies in the future. Any other type
        // switches straight to the active layout.
        if (FoboApplication.instance.getSosHelper().getSosType() == 0) {
            setSosActive(false);
            if (FoboApplication.instance.getLongPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_SOSTIMER", 0L) != 0) {
                long time = FoboApplication.instance.getLongPreference(FoboApplication.instance.getAuthHelper().getEmail() + "_SOSTIMER", 0L);
                if (time > new Date().getTime()) {
                    Log.e("Sos start 1", airpair + "-> " + time);
                    // Converts the remaining milliseconds to whole seconds, dropping the fraction.
                    // For example, 125500 ms left gives 125 seconds, so the timer restarts at 2
                    // minutes and 5 seconds.
                    int secondsLeft = (int) ((time - new Date().getTime()) / 1000);
                    startTimer(secondsLeft / 60, secondsLeft % 60);
                }
            }
        } else {
            setSosActive(true);
        }
        // The cast needs the button background to be a GradientDrawable; any other background type
        // throws ClassCastException at this point.
        GradientDrawable startDrawable = (GradientDrawable) startButton.getBackground();
        startDrawable.setColor(getResources().getColor(R.color.colorAccent));
        startButton.setTextColor(getResources().getColor(R.color.colorwhite));
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared or owned tag must be connected. If it is not, only a warning is shown
                // and no timer starts.
                if ((isShared && shareFeature != null && shareFeature.isConnected())
                        || (!isShared && deviceFeature != null && deviceFeature.isConnected())) {
                    // Clearing focus first commits a value still being typed into a picker, so
                    // that getValue reads what the user entered.
                    secondPicker.clearFocus();
                    minutesPicker.clearFocus();
                    seconds = secondPicker.getValue();
                    minutes = minutesPicker.getValue();
                    startTimer(minutes, seconds);
                } else {
                    DialogManager.showWarningDialog(getActivity(), getString(R.string.dialog_title_warning),
                            getString(R.string.error_connection_sos), null);
                }

            }
        });
        GradientDrawable stopDrawable = (GradientDrawable) stopButton.getBackground();
        stopDrawable.setColor(getResources().getColor(R.color.colorAccent));
        stopButton.setTextColor(getResources().getColor(R.color.colorwhite));
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping restores the pickers and labels from minutes and seconds. The tick
                // callbacks keep overwriting those fields, so this shows the time that was left
                // when Stop was pressed.
                FoboApplication.instance.getSosHelper().setMessage(null);
                FoboApplication.instance.getSosHelper().cancelSosTimer();
                minutesPicker.setValue(minutes);
                secondPicker.setValue(seconds);
                minutesText.setText(String.format("%02d", minutes));
                secondsText.setText(String.format("%02d", seconds));
                stopButton.setVisibility(View.GONE);
                setSosActive(false);
                // setSosActive does nothing when the fragment has no activity, so the flag is also
                // cleared directly here.
                sosActive = false;
            }
        });
        GradientDrawable cancelDrawable = (GradientDrawable) cancelButton.getBackground();
        cancelDrawable.setColor(getResources().getColor(R.color.colorwhite));
        cancelButton.setTextColor(getResources().getColor(R.color.colorAccent));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel stops vibration and the countdown, restores stopState on the tag, and
                // sends a stop with 0x03 before dismissing.
                if (vibrator.hasVibrator())
                    vibrator.cancel();
                FoboApplication.instance.getSosHelper().cancelSosTimer();
                if (isShared) {
                    shareFeature.setFeature(stopState);
                } else {
                    deviceFeature.setFeature(stopState);
                }
                sendStop(0x03);
                dismiss();
            }
        });
        // When idle, a tap starts SOS mode 0x03 and switches to the active layout. When active, a
        // tap sends a stop, resets both pickers and the stored time to 15:00, and stops vibration.
        sosImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopButton.setVisibility(View.GONE);
                if (!sosActive) {
                    sendMode(0x03);
                    setSosActive(true);
                } else {
                    sendStop(0x03);
                    minutesPicker.setValue(15);
                    secondPicker.setValue(0);
                    minutes = 15;
                    seconds = 0;
                    setSosActive(false);
                    if (vibrator.hasVibrator())
                        vibrator.cancel();
                }
            }
        });
        // Lets SosHelper push start and stop events into this dialog, so SOS changes made
        // elsewhere are reflected here. A new callback is registered on each resume.
        FoboApplication.instance.getSosHelper().registerCallback(new SosHelper.SosCallback() {

            @Override
            public void onStop() {
                setSosActive(false);
            }

            @Override
            public void onStart() {
                setSosActive(true);
            }
        });
        Log.e("SOS DIALOG", "oNResume -> " + airpair);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_sos_feature, null);
        timerLayout = view.findViewById(R.id.rlTimer);
        pickerLayout = view.findViewById(R.id.rlPicker);
        cancelButton = view.findViewById(R.id.bt_cancel);
        startButton = view.findViewById(R.id.btStart);
        stopButton = view.findViewById(R.id.btStop);
        minutesText = view.findViewById(R.id.tv_minutes);
        secondsText = view.findViewById(R.id.tv_second);
        sosImage = view.findViewById(R.id.iv_sos);
        secondPicker = view.findViewById(R.id.secondPicker);
        minutesPicker = view.findViewById(R.id.minutesPicker);
        // Minutes range from 0 to 60 and seconds from 0 to 59; both pickers start at the values
        // from the arguments.
        minutesPicker.setMinValue(0);
        secondPicker.setMinValue(0);
        secondPicker.setMaxValue(59);
        minutesPicker.setMaxValue(60);
        minutesPicker.setValue(minutes);
        secondPicker.setValue(seconds);
        minutesPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {

            }
        });
        minutesPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format("%02d", i);
            }
        });
        secondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
            }
        });
        secondPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format("%02d", i);
            }
        });
        builder.setView(view);

        return builder.create();
    }

    /**
     * Records this airpair as the active SosHelper message, marks the tag with feature 4, and
     * hides the picker in favour of the countdown and Stop button. SosHelper then drives the
     * countdown through the listener passed here.
     */
    public void startTimer(int minute, int sec) {
        FoboApplication.instance.getSosHelper().setMessage(airpair);
        if (isShared) {
            shareFeature.setFeature(4);
        } else {
            deviceFeature.setFeature(4);
        }
        startButton.setVisibility(View.GONE);
        pickerLayout.setVisibility(View.GONE);
        timerLayout.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.VISIBLE);
        GradientDrawable drawable = (GradientDrawable) stopButton.getBackground();
        drawable.setColor(getResources().getColor(R.color.colorAccent));
        // The listener is assigned to timerListener within the same call, so the field already
        // holds it before SosHelper can deliver any tick.
        FoboApplication.instance.getSosHelper().startTimer(airpair, minute, sec, timerListener = new SosHelper.SosTimerListener() {
            @Override
            public void onMinutesTick(int i) {
                // Each tick also stores the remaining value, which the Stop button uses later to
                // refill the pickers.
                minutes = i;
                if (timerListener != null)
                    minutesText.setText(String.format("%02d", i));
            }

            @Override
            public void onSecondsTick(int i) {
                seconds = i;
                if (timerListener != null)
                    secondsText.setText(String.format("%02d", i));
            }

            @Override
            public void onTimerFinished() {
                // When the countdown ends, the pickers reset to 15:00 and the dialog switches to
                // the active SOS layout.
                if (timerListener != null) {
                    minutesPicker.setValue(15);
                    secondPicker.setValue(0);
                    setSosActive(true);
                }
            }
        });
    }

    public void sendMode(int feature) {
        FoboApplication.instance.getSosHelper().startSos(feature, airpair);
    }

    /**
     * The view work is posted to the UI thread so that SosHelper callbacks can call this method
     * from any thread; without an attached activity the call has no effect.
     */
    public void setSosActive(final boolean active) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Active state sets feature 4, greys out and disables Start, shows zeroed
                    // labels and cancels any running countdown, so an active SOS replaces the
                    // timer.
                    if (active) {
                        sosActive = true;
                        sosImage.setImageResource(R.drawable.sos_on);
                        if (isShared) {
                            shareFeature.setFeature(4);
                        } else {
                            deviceFeature.setFeature(4);
                        }
                        FoboApplication.instance.getSosHelper().setMessage(airpair);
                        GradientDrawable drawable = (GradientDrawable) startButton.getBackground();
                        drawable.setColor(Color.GRAY);
                        startButton.setEnabled(false);
                        startButton.setVisibility(View.VISIBLE);
                        timerLayout.setVisibility(View.VISIBLE);
                        timerLayout.bringToFront();
                        pickerLayout.setVisibility(View.GONE);
                        stopButton.setVisibility(View.GONE);
                        FoboApplication.instance.getSosHelper().cancelSosTimer();
                        minutesText.setText(String.format("%02d", 0));
                        secondsText.setText(String.format("%02d", 0));
                    } else {
                        // Idle state restores stopState on the tag, clears the helper message,
                        // re-enables Start and shows the pickers again instead of the countdown.
                        sosActive = false;
                        if (isShared) {
                            shareFeature.setFeature(stopState);
                        } else {
                            deviceFeature.setFeature(stopState);
                        }
                        FoboApplication.instance.getSosHelper().setMessage(null);
                        sosImage.setImageResource(R.drawable.sos_off);
                        GradientDrawable startDrawable = (GradientDrawable) startButton.getBackground();
                        startDrawable.setColor(getResources().getColor(R.color.colorAccent));
                        startButton.setEnabled(true);
                        startButton.setVisibility(View.VISIBLE);
                        pickerLayout.setVisibility(View.VISIBLE);
                        timerLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    public void sendStop(int feature) {
        FoboApplication.instance.getSosHelper().stopSos(feature);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e("FEATURE SOS", preFeature + " vs " + FoboApplication.instance.getIntPreference(airpair + "_FEATURE", 1));
        // The tag feature is restored only when no countdown is running, so a timer started here
        // keeps its feature after the dialog closes. The listener is always notified with true, so
        // callback must be set by newInstance.
        if (!FoboApplication.instance.getSosHelper().isTimerRunning()) {
            if (isShared) {
                shareFeature.setFeature(stopState);
            } else {
                deviceFeature.setFeature(stopState);
            }
        }
        callback.onSosChanged(true);
    }

    /**
     * Implemented by the caller that opens the dialog; it is notified once from onDestroyView when
     * the dialog's view goes away.
     */
    public interface SosStateListener {
        void onSosChanged(boolean state);
    }
}
