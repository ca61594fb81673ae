/*
 * Shows a yes/no AlertDialog whose message, button labels and optional title come from the
 * fragment arguments set by either newInstance overload, while the click listeners are kept in
 * fields. onCreate copies the arguments into fields before the framework calls onCreateDialog,
 * which builds the dialog from them, so the dialog must be made through a factory rather than the
 * bare constructor. Tearing down the view also cancels the app's notifications.
 */
package com.norrarix.fobobridge.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;

/**
 * Dialog consisting of a TextView message, positive and negative button
 */

public class ConfirmDialog extends DialogFragment{

    /**
     * Filled from the arguments in onCreate; title stays null when the shorter factory was used.
     */
    String title, message, positiveText, negativeText;
    /**
     * Not stored in the arguments, so a fragment that the system recreates from its arguments has
     * both listeners null, and its buttons then only close the dialog.
     */
    DialogInterface.OnClickListener positiveListener, negativeListener;


    public static ConfirmDialog newInstance(String title, String message, String action,String negativeAction, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle(1);
        args.putString("message", message);
        args.putString("action", action);
        args.putString("title", title);
        args.putString("negativeAction", negativeAction);
        dialog.setArguments(args);
        dialog.positiveListener = positiveListener;
        dialog.negativeListener = negativeListener;
        return dialog;
    }

    /**
     * Same as the first factory but with no title, so onCreateDialog falls back to the default
     * confirm title.
     */
    public static ConfirmDialog newInstance(String message, String action,String negativeAction, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle(1);
        args.putString("message", message);
        args.putString("action", action);
        args.putString("negativeAction", negativeAction);
        dialog.setArguments(args);
        dialog.positiveListener = positiveListener;
        dialog.negativeListener = negativeListener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = getArguments().getString("message");
        title = getArguments().getString("title");
        positiveText = getArguments().getString("action");
        negativeText = getArguments().getString("negativeAction");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Before Lollipop the window background is made transparent, so only the inflated layout's
        // own drawing shows.
        if (!FoboApplication.instance.isLollipopOrLater()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return super.getView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View builderView = layoutInflater.inflate(R.layout.dialog_confirm, null);
        ((TextView)builderView.findViewById(R.id.textView_confirm_message)).setText(message);
        builder.setView(builderView);

        // Add confirm button listener (positive button)
        builder.setPositiveButton(positiveText, positiveListener);
        builder.setNegativeButton(negativeText, negativeListener);

        // An empty or missing title, for example from the five-argument factory, uses
        // R.string.dialog_title_confirm instead.
        if(title!=null&&!title.equals("")){
            builder.setTitle(title);
        }else{
            // Add dialog title
            builder.setTitle(R.string.dialog_title_confirm);
        }

        // Return a new AlertDialog
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Runs on every teardown of the view, including after either button closes the dialog, so
        // notifications shown through the helper are cleared whenever the dialog goes away.
        FoboApplication.instance.getNotificationHelper().cancelAll();
        super.onDestroyView();
    }
}
