/*
 * Shows a spinning progress bar and a message in an AlertDialog titled for loading, with a cancel
 * button only when a cancel listener is given. newInstance puts the message in the arguments and
 * keeps the listener on the instance. onCreate reads the message back, and onCreateDialog builds
 * the view.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;

public class LoadingDialog extends DialogFragment
{
    // Data
    DialogInterface.OnClickListener cancelListener;
    String message;

    // Widgets
    TextView messageView;
    ProgressBar progressBar;

    // DialogFragments cannot receive constructor arguments, so they are passed in through newInstance.
    public static LoadingDialog newInstance(String message, DialogInterface.OnClickListener cancelListener)
    {
        LoadingDialog loadingDialog = new LoadingDialog();

        // Arguments
        Bundle args = new Bundle(1);
        args.putString("message", message);
        loadingDialog.setArguments(args);

        // Cancel listener
        loadingDialog.cancelListener = cancelListener;

        return loadingDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // onCreateDialog has already run, so getDialog() is set; getView() is still null, so the
        // dialog's own content is what shows.
        if (!FoboApplication.instance.isLollipopOrLater()) getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return getView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        message = getArguments().getString("message");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_loading, null);

        // Widgets
        messageView = view.findViewById(R.id.textView_loading_message);
        messageView.setText(message);
        progressBar = view.findViewById(R.id.progressBar_loading);

        // Cancel button only when a listener was given
        if (this.cancelListener != null) builder.setNegativeButton(R.string.dialog_button_cancel_upperCase, cancelListener);

        builder.setView(view);
        builder.setTitle(R.string.dialog_title_loading);

        return builder.create();
    }
}
