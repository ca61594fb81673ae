/*
 * Shows up to three option buttons, labelled from a string-array resource, plus a cancel button,
 * and reports the pressed button to a listener as an option number before closing. Both
 * newInstance overloads store the listener and a group-search flag in static fields, so the most
 * recent call decides them for every instance. The title, the resource id and the connected state
 * go in the arguments and are read back in onCreate. In group-search mode the first button is
 * relabelled as found or stop searching, and the numbers the buttons report change with that mode.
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

public class ChoiceDialog extends DialogFragment
{
    // Data
    private String[] items;
    private int listRes;

    private Button button1;
    private Button button2;
    private Button button3;

    private String title;
    /**
     * Static and shared: creating another ChoiceDialog replaces the listener and the mode of one
     * that is already showing.
     */
    private static OnOptionSelectedListener listener;
    private static boolean groupSearch;

    private boolean groupSearchConnected;

    public interface OnOptionSelectedListener
    {
        void onOptionSelected(int option);
    }

    public static ChoiceDialog newInstance(String title, int listRes, boolean connected, OnOptionSelectedListener listener)
    {
        ChoiceDialog choiceDialog = new ChoiceDialog();

        // Arguments
        Bundle args = new Bundle(1);
        // Only this overload, which takes the connected state, turns group-search mode on; the
        // other one turns it off.
        groupSearch = true;
        args.putString("title", title);
        args.putInt("list", listRes);
        args.putBoolean("isGroupSearchConnected", connected);
        ChoiceDialog.listener = listener;
        choiceDialog.setArguments(args);

        return choiceDialog;
    }

    public static ChoiceDialog newInstance(String title, int listRes, OnOptionSelectedListener listener)
    {
        ChoiceDialog choiceDialog = new ChoiceDialog();

        // Arguments
        Bundle args = new Bundle(1);
        groupSearch = false;
        args.putString("title", title);
        args.putInt("list", listRes);
        ChoiceDialog.listener = listener;
        choiceDialog.setArguments(args);

        return choiceDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        title = getArguments().getString("title");
        listRes = getArguments().getInt("list");
        // The labels are read from the resource each time onCreate runs.
        items = getResources().getStringArray(listRes);

        groupSearchConnected = getArguments().getBoolean("isGroupSearchConnected");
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
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_picker, null);

        // Widgets
        button1 = view.findViewById(R.id.bt_button1);
        button2 = view.findViewById(R.id.bt_button2);
        button3 = view.findViewById(R.id.bt_button3);
        ((GradientDrawable) button1.getBackground()).setColor(getResources().getColor(R.color.colorAccent));
        ((GradientDrawable) button2.getBackground()).setColor(getResources().getColor(R.color.colorAccent));
        ((GradientDrawable) button3.getBackground()).setColor(getResources().getColor(R.color.colorAccent));
        Button cancelButton = view.findViewById(R.id.bt_cancel);
        TextView titleView = view.findViewById(R.id.tv_title);

        // The array needs at least one entry, because items[0] is read even in this branch; past
        // three entries, only the first three get buttons.
        if (items.length <= 1)
        {
            button1.setText(items[0]);
            button2.setVisibility(View.GONE);
            button3.setVisibility(View.GONE);
        }
        else if (items.length == 2)
        {
            button1.setText(items[0]);
            button2.setText(items[1]);
            button2.setVisibility(View.VISIBLE);
            button3.setVisibility(View.GONE);
        }
        else
        {
            button1.setText(items[0]);
            button2.setText(items[1]);
            button3.setText(items[2]);
            button2.setVisibility(View.VISIBLE);
            button3.setVisibility(View.VISIBLE);
        }

        button1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // In group-search mode button1 reports by its label: 0 when it reads the found
                // text, otherwise 1. Button2 reports 2, and button3 also reports 2. Outside that
                // mode the buttons report 0, 1 and 2. For example, a connected search labels
                // button1 found, so pressing it reports 0.
                if (groupSearch)
                {
                    if (button1.getText().toString().equals(getString(R.string.text_found)))
                    {
                        listener.onOptionSelected(0);
                    }
                    else
                    {
                        listener.onOptionSelected(1);
                    }
                }
                else
                {
                    listener.onOptionSelected(0);
                }
                // The listener runs first, while the dialog is still showing.
                ChoiceDialog.this.dismiss();
            }
        });

        button2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (groupSearch)
                {
                    listener.onOptionSelected(2);
                }
                else
                {
                    listener.onOptionSelected(1);
                }
                ChoiceDialog.this.dismiss();
            }
        });

        button3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                listener.onOptionSelected(2);
                ChoiceDialog.this.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Cancel closes without calling the listener.
                ChoiceDialog.this.dismiss();
            }
        });

        // This runs after the labels were set from items, so in group-search mode it replaces the
        // text of items[0] on button1.
        if (groupSearch)
        {
            if (groupSearchConnected)
            {
                showFound();
            }
            else
            {
                showStopSearching();
            }
        }

        titleView.setText(title);
        builder.setView(view);
        return builder.create();
    }

    /**
     * Any exception is swallowed, for example a NullPointerException when button1 is still null
     * because onCreateDialog has not run.
     */
    public void showStopSearching()
    {
        try
        {
            button1.setText(getString(R.string.text_stopSearching));
        }
        catch (Exception e){}
    }

    public void showFound()
    {
        try
        {
            button1.setText(getString(R.string.text_found));
        }
        catch (Exception e){}
    }
}
