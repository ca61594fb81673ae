/*
 * Shows a live list of either helper or helpee relationship documents and lets the user act on
 * each one. newInstance stores which list is wanted in the fragment arguments, and onCreate reads
 * it back. onCreateView builds a ContactAdapter that picks the helpers or helpees view, starts a
 * Couchbase Lite live query on it and redraws whenever the query's rows change. Long-pressing a
 * row opens a picker whose options depend on whether the status is accepted, and they call the SOS
 * helper to request, cancel, accept, reject or delete; tapping an accepted helpee opens its SOS
 * list. onDestroyView stops the live query so updates end with the view.
 */
package com.norrarix.fobobridge.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.QueryEnumerator;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.dialog.ChoiceDialog;
import com.norrarix.fobobridge.dialogs.DialogManager;

import java.io.IOException;
import java.util.Map;

public class HelperListFragment extends Fragment implements View.OnClickListener {
    /**
     * True lists the user's helpers, false their helpees; it is fixed for the fragment's lifetime
     * by its arguments.
     */
    private boolean isHelper;
    private RecyclerView recyclerView;
    private ContactAdapter adapter;

    /**
     * Keeping the flag in the arguments rather than only in a field lets it survive the system
     * recreating the fragment; isHelper must not be null, since it is unboxed for putBoolean.
     */
    public static HelperListFragment newInstance(Boolean isHelper) {
        HelperListFragment myFragment = new HelperListFragment();
        Bundle args = new Bundle(1);
        args.putBoolean("isHelper", isHelper);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to have been created through newInstance; otherwise getArguments()
        // returns null.
        isHelper = getArguments().getBoolean("isHelper");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_helper, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        // Each new view gets a new adapter with its own live query; the previous query was stopped
        // in onDestroyView.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ContactAdapter(getActivity(), isHelper);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The live query was started with this view's adapter and stops with it.
        adapter.liveQuery.stop();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Holds the latest query result in rows and rebuilds the whole list on every change; it only
     * updates while the live query it owns is running.
     */
    private class ContactAdapter extends RecyclerView.Adapter {
        private Context context;
        /**
         * The current query result; null until the first run or change event succeeds.
         */
        private QueryEnumerator rows;
        private LiveQuery liveQuery;
        private boolean showHelpers;

        public ContactAdapter(Context context, boolean showHelpers) {
            this.showHelpers = showHelpers;
            this.context = context;
            if (this.showHelpers) {
                // The helpers view backs the helper list and the helpees view backs the helpee
                // list; both come from the database helper.
                liveQuery = FoboApplication.instance.getDatabaseHelper().getAllHelpersView().createQuery().toLiveQuery();
            } else {
                liveQuery = FoboApplication.instance.getDatabaseHelper().getAllHelpeesView().createQuery().toLiveQuery();
            }
            liveQuery.addChangeListener(new LiveQuery.ChangeListener() {
                @Override
                public void changed(LiveQuery.ChangeEvent event) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rows = event.getRows();
                            notifyDataSetChanged();
                        }
                    });
                }
            });
            // Prefetch makes each row carry its document, which bindItem reads through
            // getDocument.
            liveQuery.setPrefetch(true);
            liveQuery.start();
            // Runs the query once synchronously so the first layout already has rows instead of
            // waiting for the first change event.
            try {
                // If this run fails, rows stays null and the list is empty until the live query
                // reports rows.
                rows = liveQuery.run();
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Before the first successful result the list shows no rows.
            return rows != null ? rows.getCount() : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ContactViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public void bindItem(final ContactViewHolder holder, int position) {
            // Listeners are set again on every bind and capture this row's document and user map,
            // so a recycled holder acts on the row it currently shows.
            Document document = rows.getRow(position).getDocument();
            final Map<String, Object> user;
            if (this.showHelpers) {
                holder.nameView.setTextColor(getResources().getColor(R.color.colorAccent));
                // Helper rows keep the other person under "helper" and helpee rows under "helpee";
                // each map must hold "email" and "name".
                user = (Map<String, Object>) document.getProperty("helper");
                holder.view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Status is compared case-insensitively: an accepted helper can only be
                        // removed, while any other status offers request and cancel.
                        if (document.getProperty("status").toString().toLowerCase().equals("accepted")) {
                            DialogManager.showPickerDialog(getActivity(), getString(R.string.title_choose_action),
                                    R.array.sos_helper_remove_option,
                                    new ChoiceDialog.OnOptionSelectedListener() {
                                        @Override
                                        public void onOptionSelected(int position) {
                                            // Option 0 asks for confirmation, naming the person,
                                            // before cancelling; other options do nothing.
                                            if (position == 0) {
                                                DialogManager.showConfirmDialog(getActivity(), getString(R.string.dialog_button_yes_upperCase),
                                                        getString(R.string.dialog_button_no_upperCase),
                                                        String.format(getString(R.string.confirm_remove_helper), user.get("name")),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                try {
                                                                    FoboApplication.instance.getSosHelper().cancelRequest(user.get("email").toString());
                                                                } catch (CouchbaseLiteException e) {
                                                                    e.printStackTrace();
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }, null);
                                            }
                                        }
                                    });
                        } else {
                            DialogManager.showPickerDialog(getActivity(), getString(R.string.title_choose_action),
                                    R.array.sos_helper_option,
                                    new ChoiceDialog.OnOptionSelectedListener() {
                                        @Override
                                        public void onOptionSelected(int position) {
                                            switch (position) {
                                                case 0:
                                                    try {
                                                        int cooldown = FoboApplication.instance.getSosHelper().requestHelp(user.get("email").toString());
                                                        // A positive cooldown from requestHelp is shown as a
                                                        // warning with the wait time; zero or less shows
                                                        // nothing.
                                                        if (cooldown > 0) {
                                                            String timeSuffix = "";
                                                            // Values under 3600 are shown in whole minutes,
                                                            // otherwise in whole hours, both rounded down: 2700
                                                            // gives "45 minutes", 5400 gives "1 hours", 59 gives
                                                            // "0 minutes".
                                                            if (cooldown / 3600 < 1) {
                                                                timeSuffix =
                                                                        Integer.toString(cooldown / 60) + " minutes";
                                                            } else {
                                                                timeSuffix =
                                                                        Integer.toString(cooldown / 3600) + " hours";
                                                            }
                                                            DialogManager.showWarningDialog(getActivity(), getString(R.string.dialog_title_warning),
                                                                    String.format(getString(R.string.error_try_again), timeSuffix), null);
                                                        }

                                                    } catch (CouchbaseLiteException e) {
                                                        // SOS helper failures are only logged; the list
                                                        // changes only when the underlying documents change
                                                        // and the live query reports it.
                                                        e.printStackTrace();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }

                                                    break;
                                                case 1:
                                                    try {
                                                        // Option 1 cancels the request to this helper;
                                                        // picker positions other than 0 and 1 are ignored.
                                                        FoboApplication.instance.getSosHelper().cancelRequest(user.get("email").toString());
                                                    } catch (CouchbaseLiteException e) {
                                                        e.printStackTrace();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    break;
                                            }
                                        }
                                    });
                        }
                        // Returning true consumes the long press, so a click is not also delivered
                        // for it.
                        return true;
                    }
                });

            } else {
                user = (Map<String, Object>) document.getProperty("helpee");
                holder.nameView.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                holder.view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // For helpees, the accepted case offers removal through deleteHelper,
                        // while any other status offers accept (0) or reject (1).
                        if (document.getProperty("status").toString().toLowerCase().equals("accepted")) {
                            DialogManager.showPickerDialog(getActivity(), getString(R.string.title_choose_action),
                                    R.array.sos_helpee_remove_option,
                                    new ChoiceDialog.OnOptionSelectedListener() {
                                        @Override
                                        public void onOptionSelected(int position) {
                                            if (position == 0) {
                                                // Reuses the helper-removal confirmation text,
                                                // filled with the helpee's name.
                                                DialogManager.showConfirmDialog(getActivity(), getString(R.string.dialog_button_yes_upperCase),
                                                        getString(R.string.dialog_button_no_upperCase),
                                                        String.format(getString(R.string.confirm_remove_helper), user.get("name")),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                try {
                                                                    FoboApplication.instance.getSosHelper().deleteHelper(user.get("email").toString());
                                                                } catch (CouchbaseLiteException e) {
                                                                    e.printStackTrace();
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }, null);
                                            }
                                        }
                                    });
                        } else {
                            DialogManager.showPickerDialog(getActivity(), getString(R.string.title_choose_action),
                                    R.array.sos_helpee_option,
                                    new ChoiceDialog.OnOptionSelectedListener() {
                                        @Override
                                        public void onOptionSelected(int position) {
                                            switch (position) {
                                                case 0:
                                                    try {
                                                        FoboApplication.instance.getSosHelper().acceptRequest(user.get("email").toString());
                                                    } catch (CouchbaseLiteException e) {
                                                        e.printStackTrace();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }

                                                    break;
                                                case 1:
                                                    try {
                                                        FoboApplication.instance.getSosHelper().rejectRequest(user.get("email").toString());
                                                    } catch (CouchbaseLiteException e) {
                                                        e.printStackTrace();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    break;
                                            }
                                        }
                                    });
                        }
                        return true;
                    }
                });

                // Only helpee rows get a tap action, and it acts only when the status is accepted;
                // it opens HelpeeSosListActivity with the same email and name extras that the sos
                // notification route passes.
                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (document.getProperty("status").toString().toLowerCase().equals("accepted")) {
                            Intent intent = new Intent(getContext(), HelpeeSosListActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("email", user.get("email").toString());
                            bundle.putString("name", user.get("name").toString());
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                });
            }
            // Every document must have a status, since toString is called on it here and in the
            // long-press handlers.
            holder.emailView.setText((String) user.get("email"));
            holder.nameView.setText((String) user.get("name"));
            setStatusIcon(holder.statusView, document.getProperty("status").toString());
        }

        /**
         * Matching ignores case; any status other than accepted, rejected or cancelled, pending
         * included, gets the pending icon.
         */
        public void setStatusIcon(ImageView imageView, String status) {
            if (status.toLowerCase().equals("accepted")) {
                imageView.setImageResource(R.drawable.crop_accepted);
            } else if (status.toLowerCase().equals("rejected")) {
                imageView.setImageResource(R.drawable.crop_rejected);
            } else if (status.toLowerCase().equals("cancelled")) {
                imageView.setImageResource(R.drawable.crop_cancelled);
            } else {
                imageView.setImageResource(R.drawable.crop_pending);
            }
        }

        /**
         * Every row uses list_item; viewType is ignored because the adapter has only one kind of
         * row.
         */
        public ContactViewHolder createHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item,
                    parent, false);
            return new ContactViewHolder(v);
        }

        /**
         * Looks up the row's views once so that bindItem can fill them on every bind without
         * searching again.
         */
        public class ContactViewHolder extends RecyclerView.ViewHolder {
            /**
             * The whole row, which receives the click and long-click listeners.
             */
            View view;
            TextView nameView;
            TextView emailView;
            ImageView statusView;

            ContactViewHolder(View itemView) {
                super(itemView);
                view = itemView;
                nameView = (TextView) itemView.findViewById(R.id.tv_name);
                emailView = (TextView) itemView.findViewById(R.id.tv_email);
                statusView = (ImageView) itemView.findViewById(R.id.iv_status);
            }
        }
    }
}
