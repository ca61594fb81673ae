/*
 * Shows a find-me prompt whose title, message and two buttons all sit in a custom layout rather
 * than in AlertDialog's own button bar. newInstance puts the texts in the arguments and keeps the
 * two View click listeners and a FindMeListener in fields. onCreate reads the texts back and
 * onCreateDialog wires them into the views. When the view is torn down, the FindMeListener is told
 * the dialog went away.
 */
package com.norrarix.fobobridge.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;

/**
 * Dialog consisting of a title, a TextView message, positive and negative button
 */

public class FindMeDialog extends DialogFragment {

    private String message, positiveText, negativeText;
    /**
     * Attached straight to the layout's buttons, so a click does not dismiss the dialog unless the
     * listener itself does so.
     */
    private View.OnClickListener positiveListener, negativeListener;
    /**
     * Must be non-null, since onDestroyView calls it without a check.
     */
    private FindMeListener callback;


    public static FindMeDialog newInstance(String action, String negativeAction, String message, View.OnClickListener positiveListener, View.OnClickListener negativeListener, FindMeListener callback) {
        FindMeDialog dialog = new FindMeDialog();
        Bundle args = new Bundle(1);
        args.putString("action", action);
        args.putString("negativeAction", negativeAction);
        args.putString("message", message);
        dialog.setArguments(args);
        dialog.positiveListener = positiveListener;
        dialog.negativeListener = negativeListener;
        dialog.callback = callback;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        positiveText = getArguments().getString("action");
        negativeText = getArguments().getString("negativeAction");
        message = getArguments().getString("message");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!FoboApplication.instance.isLollipopOrLater()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return super.getView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View builderView = layoutInflater.inflate(R.layout.dialog_findme, null);
        Button btnCancel = builderView.findViewById(R.id.btCancel);
        Button btnAction = builderView.findViewById(R.id.btAction);
        TextView tvMessage = builderView.findViewById(R.id.tvMessage);
        TextView tvTitle = builderView.findViewById(R.id.tvTitle);

        tvMessage.setText(message);
        // The title text is fixed from resources, while the message and button labels come from
        // the caller.
        tvTitle.setText(getString(R.string.dialog_title_findMe));

        builder.setView(builderView);

        // Button labels, colors and listeners
        btnAction.setText(positiveText);
        btnCancel.setText(negativeText);

        ((GradientDrawable)btnAction.getBackground()).setColor(getResources().getColor(R.color.colorAccent));
        ((GradientDrawable)btnCancel.getBackground()).setColor(getResources().getColor(R.color.colorwhite));
        btnAction.setOnClickListener(positiveListener);
        btnCancel.setOnClickListener(negativeListener);

        // Return a new AlertDialog
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Passes true on every teardown, whichever button was pressed and also when the dialog is
        // cancelled, so the flag does not tell these cases apart.
        callback.onDismissed(true);
    }

    public interface FindMeListener {
        /**
         * Receives the result from onDestroyView, after the dialog's view is gone.
         */
        void onDismissed(boolean actionRequested);
    }
}
