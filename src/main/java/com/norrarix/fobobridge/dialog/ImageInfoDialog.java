/*
 * Shows a title, a message and an image decoded from bytes in an AlertDialog with a single OK
 * button. newInstance copies the stream's bytes and the two texts into the arguments and keeps the
 * click listener on the instance. onCreate decodes the bytes into a bitmap, and onCreateDialog
 * fills the layout. Five titles also show a coloured backdrop behind the image.
 */
package com.norrarix.fobobridge.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;

import java.io.ByteArrayOutputStream;

public class ImageInfoDialog extends DialogFragment
{
    // Data
    DialogInterface.OnClickListener listener;
    String message, title;
    int imageId;
    Bitmap bitmap;

    // Widgets
    TextView titleView, detailView;
    ImageView imageView;
    View backgroundView;

    // DialogFragments cannot receive constructor arguments, so they are passed in through newInstance.
    public static ImageInfoDialog newInstance(String title, ByteArrayOutputStream baos, String message, DialogInterface.OnClickListener listener)
    {
        ImageInfoDialog dialog = new ImageInfoDialog();
        dialog.listener = listener;

        // Arguments
        Bundle args = new Bundle(1);
        args.putString("message", message);
        args.putString("title", title);
        // toByteArray copies what the stream holds at this call, so bytes written to baos later
        // are not shown.
        args.putByteArray("imagebs", baos.toByteArray());
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        message = getArguments().getString("message");
        title = getArguments().getString("title");
        imageId = getArguments().getInt("imageId");
        // decodeByteArray returns null when the bytes are not a decodable image, and the image
        // view then shows nothing.
        bitmap = BitmapFactory.decodeByteArray(this.getArguments().getByteArray("imagebs"), 0, this.getArguments().getByteArray("imagebs").length);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // onCreateDialog has already run, so getDialog() is set; getView() is still null, so the
        // AlertDialog's content is what shows.
        if (!FoboApplication.instance.isLollipopOrLater()) getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return getView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_info, null);

        // Widgets
        titleView = view.findViewById(R.id.tvTitle);
        detailView = view.findViewById(R.id.tvDetail);
        imageView = view.findViewById(R.id.ivImage);
        backgroundView = view.findViewById(R.id.view_bg);

        titleView.setText(title);
        detailView.setText(message);
        backgroundView.setVisibility(View.GONE);

        // Titles are compared after lowercasing, so "FindMe" also matches; for these titles the
        // backdrop is made visible and coloured, and bringToFront draws the image above it.
        if (title.toLowerCase().equals("remindme") ||
                title.toLowerCase().equals("promptme") ||
                title.toLowerCase().equals("sosme") ||
                title.toLowerCase().equals("findme") ||
                title.toLowerCase().equals("dontmoveme"))
        {
            highlightView(backgroundView);
            imageView.bringToFront();
        }

        imageView.setImageBitmap(bitmap);

        builder.setView(view);

        builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The dialog closes first, and the listener is optional: with null, OK only closes
                // the dialog.
                dialog.dismiss();
                if (listener != null) listener.onClick(dialog, which);
            }
        });

        return builder.create();
    }

    /**
     * The view's background must be a GradientDrawable, or the cast throws ClassCastException.
     */
    public void highlightView(View v)
    {
        v.setVisibility(View.VISIBLE);
        ((GradientDrawable) v.getBackground()).setColor(getResources().getColor(R.color.colorPrimaryDark));
    }
}
