/*
 * Shows a list of apps, each with a name and an icon, inside an AlertDialog and reports the app
 * the user taps, or a cancel, to a listener. newInstance puts the two parallel lists in the
 * argument bundle, keeps the listener on the instance and keeps the package map in a static field.
 * onCreate reads the lists back, and onCreateDialog builds the list with the inner adapter. Each
 * row loads its icon from the package manager when it is bound and turns it into a 70x70 bitmap. A
 * tap or a cancel clears the static map, closes the dialog through DialogManager and then calls
 * the listener.
 */
package com.norrarix.fobobridge.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.dialogs.DialogManager;

import java.util.ArrayList;
import java.util.Map;

public class AppPickerDialog extends DialogFragment
{
    private ArrayList<String> appNames = new ArrayList<>();
    private ArrayList<String> appPackages = new ArrayList<>();
    private OnAppSelectedListener listener;
    private AppsAdapter adapter;
    /**
     * Static, so all instances share one map and each newInstance call replaces it; the cancel and
     * row-click handlers set it back to null.
     */
    private static Map<String, PackageInfo> packageInfos;

    /**
     * The two lists are parallel: index i of each describes the same app, and the adapter reads
     * both at the same row position.
     */
    public static AppPickerDialog newInstance(ArrayList<String> appNameList, ArrayList<String> appPackageList, Map<String, PackageInfo> packageInfoMap, OnAppSelectedListener listener)
    {
        AppPickerDialog dialog = new AppPickerDialog();

        // Arguments
        Bundle args = new Bundle(1);
        args.putStringArrayList("appNameList", appNameList);
        args.putStringArrayList("appPackageList", appPackageList);
        AppPickerDialog.packageInfos = packageInfoMap;
        dialog.listener = listener;
        dialog.setArguments(args);

        // Return
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.appNames = getArguments().getStringArrayList("appNameList");
        this.appPackages = getArguments().getStringArrayList("appPackageList");
        // A picker the system restores has lost its listener and could not report a choice, so it
        // closes and the user opens the picker again from the screen.
        if (listener == null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // onCreateDialog has already run at this point, so getDialog() is set; below Lollipop its
        // window background is made transparent.
        if (!FoboApplication.instance.isLollipopOrLater()) getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // getView() is still null while the view is being created, so the content shown is the
        // AlertDialog view built in onCreateDialog.
        return getView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_installed_apps, null);

        // Widgets
        final Button cancelButton = view.findViewById(R.id.btnCancel);

        // RecyclerView
        RecyclerView recyclerView = view.findViewById(R.id.rvApps);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter gets the same list objects that were read from the arguments.
        adapter = new AppsAdapter(appNames, appPackages);
        recyclerView.setAdapter(adapter);

        // Cancel button
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Cleared before the callback.
                AppPickerDialog.packageInfos = null;
                // The dialog is closed through DialogManager before the listener runs, and a
                // cancel is reported as the name "Cancel" with an empty package.
                DialogManager.dismissInstalledAppsDialog();
                listener.onAppSelected("Cancel", "");
            }
        });

        // Add
        builder.setView(view);
        builder.setTitle(R.string.fobo_button_choose_app);

        // Show and return
        AlertDialog dialog = builder.create();
        // show() is called here so the dialog sets up its window; the two flags are cleared
        // afterwards so the window can take focus and soft-keyboard input.
        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        return dialog;
    }

    /**
     * Binds rows by position into the two parallel lists; getItemCount counts the name list, so
     * the package list must be at least as long.
     */
    public class AppsAdapter extends RecyclerView.Adapter
    {
        private ArrayList<String> appNames = new ArrayList<>();
        private ArrayList<String> appPackages = new ArrayList<>();
        /**
         * Scratch fields shared by every bind and set back to null at the end of each bind.
         */
        Bitmap icon;
        Drawable iconDrawable;

        public AppsAdapter(ArrayList<String> appNames, ArrayList<String> appPackages)
        {
            this.appNames = appNames;
            this.appPackages = appPackages;
        }

        // Inflate the custom layout
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createAppViewHolder(parent, viewType);
        }

        // Implementation to populate the view with the correct appViewHolder
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder appViewHolder, int position)
        {
            bindAppRow((AppViewHolder) appViewHolder, position);
        }

        public AppViewHolder createAppViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_appslist, parent, false);
            // Return a new appViewHolder
            return new AppViewHolder(itemView);
        }

        public void bindAppRow(AppViewHolder appViewHolder, final int position)
        {
            try
            {
                // Get App's Drawable icon
                ApplicationInfo ai = getActivity().getPackageManager().getApplicationInfo(appPackages.get(position), 0);

                // If Android O
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // On O and later, a drawable that is neither a BitmapDrawable nor an
                    // AdaptiveIconDrawable leaves icon null, so setImageBitmap(null) clears the
                    // row's image.
                    Drawable appIcon = ai.loadIcon(getActivity().getPackageManager());

                    // Check if it is a Bitmap Drawable or an AdaptiveIconDrawable
                    if (appIcon instanceof BitmapDrawable)
                    {
                        icon = ((BitmapDrawable) appIcon).getBitmap();
                        // Scaling is to 70 by 70 pixels whatever the screen density; for example,
                        // a 192x192 bitmap becomes 70x70 with filtering.
                        icon = Bitmap.createScaledBitmap(icon, 70, 70, true);
                    }
                    else if (appIcon instanceof AdaptiveIconDrawable)
                    {
                        // An adaptive icon has no single bitmap, so its background and foreground
                        // are stacked in a LayerDrawable, background first, and drawn into a new
                        // 70x70 ARGB_8888 bitmap; no mask shape is applied, so the full square is
                        // drawn.
                        Drawable[] layers = new Drawable[2];
                        layers[0] = ((AdaptiveIconDrawable) appIcon).getBackground();
                        layers[1] = ((AdaptiveIconDrawable) appIcon).getForeground();
                        LayerDrawable layerDrawable = new LayerDrawable(layers);

                        icon = Bitmap.createBitmap(70, 70, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(icon);
                        layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        layerDrawable.draw(canvas);
                    }
                }
                else
                {
                    iconDrawable = ai.loadIcon(getActivity().getPackageManager());
                    // Before O only a BitmapDrawable is scaled; any other type leaves the row
                    // without an image.
                    if (iconDrawable instanceof BitmapDrawable)
                    {
                        icon = ((BitmapDrawable) iconDrawable).getBitmap();
                        // Resize icon to 70x70
                        icon = Bitmap.createScaledBitmap(icon, 70, 70, true);
                    }
                }

                // Show icon as Bitmap for icon
                appViewHolder.iconView.setImageBitmap(icon);

                // Reset variables
                iconDrawable = null;
                // Because of this reset, a row whose icon is not converted shows no image rather
                // than the bitmap of the row bound before it.
                icon = null;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            // Set outside the try, so the name shows even when the icon lookup failed.
            appViewHolder.nameView.setText(appNames.get(position));

            // Click listener
            appViewHolder.appLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    AppPickerDialog.packageInfos = null;
                    Log.e("Apps", appNames.get(position) + " --> " + appPackages.get(position));
                    DialogManager.dismissInstalledAppsDialog();
                    // Same order as the cancel button: the map is cleared and the dialog closed
                    // before the listener gets the name and package at this row's position.
                    listener.onAppSelected(appNames.get(position), appPackages.get(position));
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return appNames.size();
        }

        public class AppViewHolder extends RecyclerView.ViewHolder
        {
            TextView nameView;
            ImageView iconView;
            LinearLayout appLayout;
            View itemView;

            AppViewHolder(View itemView)
            {
                super(itemView);
                this.itemView = itemView;
                nameView = itemView.findViewById(R.id.tvAppName);
                iconView = itemView.findViewById(R.id.ivAppIcon);
                appLayout = itemView.findViewById(R.id.llApp);
            }
        }
    }

    /**
     * Receives either the name and package of the picked app, or "Cancel" and an empty string from
     * the cancel button.
     */
    public interface OnAppSelectedListener
    {
        void onAppSelected(String appName, String selectedPackage);
    }
}
