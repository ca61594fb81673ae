/*
 * Shows an alert with a title, a message and an OK button that calls the listener given to
 * newInstance. Message and title travel in the fragment arguments and are read in onCreate; the
 * listener is held in a plain field.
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
 * Warning Message Dialog
 * Used for display warning message in the application
 */

public class WarningDialogFragment extends DialogFragment {

    String message;
    String title;
    DialogInterface.OnClickListener listener;


    public static WarningDialogFragment newInstance(String message, String title, DialogInterface.OnClickListener listener) {
        WarningDialogFragment fragment = new WarningDialogFragment();
        Bundle args = new Bundle(1);
        args.putString("message",message);
        args.putString("title",title);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Before Lollipop the window background is made transparent.
        if(!FoboApplication.instance.isLollipopOrLater()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return getView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        message = getArguments().getString("message");
        title = getArguments().getString("title");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_warning,null);
        TextView txtMsg = view.findViewById(R.id.textView_warning_message);
        txtMsg.setText(message);
        builder.setView(view);
        // A null listener is allowed; AlertDialog then simply dismisses on OK.
        builder.setPositiveButton(R.string.dialog_button_ok, listener);
        builder.setTitle(title);

        return builder.create();
    }

}
