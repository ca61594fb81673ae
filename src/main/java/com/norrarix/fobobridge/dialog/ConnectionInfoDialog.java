/*
 * Shows an informational AlertDialog with one connected and one disconnected icon, styled for a
 * bridge or for a tag according to a flag passed through the arguments. newInstance stores the
 * title and the flag in the arguments and the OK callback in a field. onCreate reads them back
 * before onCreateDialog inflates the layout and picks the icons, the borders and whether the
 * sharee row appears.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;

/**
 * Dialog explaining the connected and disconnected icons,
 * either for a tag or for a Fobo Bridge
 */

public class ConnectionInfoDialog extends DialogFragment {
    String title;
    /**
     * newInstance unboxes this into the arguments, so passing null there throws; onCreate reads it
     * back with getBoolean, which gives false if the key is absent, and false selects the tag
     * styling.
     */
    Boolean bridge;
    /**
     * Optional: it is called after OK only when non-null, and it is lost if the system recreates
     * the fragment.
     */
    DialogInterface.OnClickListener listener;

    public static ConnectionInfoDialog newInstance(String title,Boolean bridge,DialogInterface.OnClickListener listener) {
        ConnectionInfoDialog dialog = new ConnectionInfoDialog();
        dialog.listener = listener;
        Bundle args = new Bundle(1);
        args.putString("title", title);
        args.putBoolean("isBridge", bridge);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getArguments().getString("title");
        bridge = getArguments().getBoolean("isBridge");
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
        View builderView = layoutInflater.inflate(R.layout.dialog_info_connection, null);
        ImageView ivConnected = builderView.findViewById(R.id.ivConnected);
        ImageView ivDisconnected = builderView.findViewById(R.id.ivDisconnected);
        RelativeLayout rlSharee = builderView.findViewById(R.id.rlSharee);
        // Bridge mode uses the bridge icon with bridge borders and shows the sharee row; tag mode
        // uses the tag icon with round borders and hides that row with GONE, so it takes no space.
        if(bridge){
            ivConnected.setImageResource(R.drawable.fbr_black);
            ivDisconnected.setImageResource(R.drawable.fbr_black);

            ivConnected.setBackground(getResources().getDrawable(R.drawable.tag_bridge_border_connected));
            ivDisconnected.setBackground(getResources().getDrawable(R.drawable.tag_bridge_border_disconnected));

            rlSharee.setVisibility(View.VISIBLE);
        }else{
            ivConnected.setImageResource(R.drawable.tag_black);
            ivDisconnected.setImageResource(R.drawable.tag_black);

            ivConnected.setBackground(getResources().getDrawable(R.drawable.round_border_connected));
            ivDisconnected.setBackground(getResources().getDrawable(R.drawable.round_border_disconnected));

            rlSharee.setVisibility(View.GONE);
        }
        builder.setView(builderView);

        // Add confirm button listener (OK)
        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses before forwarding, so the caller's listener runs while the dialog is
                // already closing and receives the same dialog and button index.
                dialog.dismiss();
                if (listener != null) listener.onClick(dialog, which);
            }
        });


        // Unlike ConfirmDialog there is no fallback, so the title is exactly the value the caller
        // passed.
        builder.setTitle(title);

        // Return a new AlertDialog
        return builder.create();
    }


}
