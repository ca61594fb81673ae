/*
 * Shows a dialog for choosing which helpers join a group search for one tag, and later shows each
 * chosen helper's live status. The name, email, status and sharee lists are index-aligned per row
 * and travel through the fragment arguments. The static listener travels outside them. Before a
 * search starts, every row begins selected; selectedMap (keyed by email), checkedCount and the
 * select-all checkbox are kept in step by toggleSelection and the select-all handler. Confirm
 * passes the selected rows to createGroupSearchWithHelpers. Once a search has started, the dialog
 * registers UI listeners on this user's GroupSearchHelper entries for the airpair, and
 * onDestroyView clears them.
 */
package com.norrarix.fobobridge.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.dialogs.DialogManager;
import com.norrarix.fobobridge.documents.GroupSearchHelper;
import com.norrarix.fobobridge.documents.GroupSearchMaster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds its own AlertDialog in onCreateDialog. Create it through newInstance so that the
 * arguments read in onCreate exist.
 */
public class GroupSearchDialog extends DialogFragment {

    /**
     * Static, so it is shared by every instance. Each newInstance call replaces it, and Confirm
     * calls it once the search is created.
     */
    private static SelectionListener listener;
    private String airpair;
    private String bda;
    private String deviceType;
    private String tagName;
    private double lastDisconnected;
    private double lastLat;
    private double lastLng;
    private float lastAccuracy;
    private Button btnConfirm;
    private ArrayList<String> helperNames = new ArrayList<>();
    private ArrayList<String> helperEmails = new ArrayList<>();
    /**
     * Parallel to helperNames. An entry equal to "sharee" marks a row that is always selected and
     * cannot be unchecked.
     */
    private ArrayList<String> shareeList = new ArrayList<>();
    private HelperAdapter adapter;
    /**
     * Keyed by email rather than position, so two rows with the same email share one entry.
     * Confirm reads it for every row.
     */
    private HashMap<String, Boolean> selectedMap = new HashMap<>();
    /**
     * The select-all state that bindHolder writes into each non-sharee row on every bind.
     */
    private boolean selectAll=true;
    /**
     * checkedCount tracks how many rows are selected, and updateSelectAll compares it with the
     * item count. shareeBindCount is raised once per sharee bind, so it grows each time a sharee
     * row is rebound.
     */
    private int checkedCount=0,shareeBindCount=0;
    private CheckBox cbCheckAll;
    private TextView tvSelectAll;
    private GroupSearchMaster searchGroup;
    /**
     * Parallel to helperNames. It holds the status string shown by setStatusIcon for each row
     * after the search has started.
     */
    private ArrayList<String> helperStatuses = new ArrayList<>();
    private ArrayList<String> selectedNames = new ArrayList<>();
    private ArrayList<String> selectedEmails = new ArrayList<>();
    /**
     * Filled with holders in creation order. Rows are recycled, so a row's holder is looked up by
     * its adapter position in the list instead.
     */
    private ArrayList<HelperAdapter.HelperViewHolder> holders = new ArrayList<>();
    /**
     * Chooses between selection mode (checkboxes and Confirm) and status mode (icons only) for the
     * whole dialog.
     */
    private boolean groupSearchStarted;

    public interface SelectionListener {
        void onSelectionChanged(boolean isSearch);
    }

    /**
     * All four lists must have the same length and order. Rows are counted from helperNameList,
     * while the email, status and sharee entries are read at the same index.
     */
    public static GroupSearchDialog newInstance(ArrayList<String> helperNameList, ArrayList<String> helperEmailList,
                                                ArrayList<String> helperStatusList,ArrayList<String> shareeList,
                                                String airpair,String bda, String deviceType, String tagName, boolean groupSearchStarted,
                                                double lastDisconnected, double lastLat, double lastLng, float lastAccuracy,SelectionListener listener) {

        GroupSearchDialog frag = new GroupSearchDialog();
        // The capacity of 1 is only the initial size; the Bundle grows to hold all thirteen
        // entries.
        Bundle args = new Bundle(1);

        args.putString("airpair", airpair);
        args.putString("bda", bda);
        args.putString("deviceType", deviceType);
        args.putString("tagName", tagName);
        args.putFloat("lastAccuracy",lastAccuracy);
        args.putDouble("lastLat",lastLat);
        args.putDouble("lastLng",lastLng);
        args.putDouble("lastDisconnected",lastDisconnected);
        args.putBoolean("isGroupSearchStarted",groupSearchStarted);
        args.putStringArrayList("helperNameList", helperNameList);
        args.putStringArrayList("helperEmailList", helperEmailList);
        args.putStringArrayList("helperStatusList", helperStatusList);
        args.putStringArrayList("isShareeList", shareeList);
        frag.setArguments(args);
        // The listener is kept in a static field, not in the Bundle, so it is not part of the
        // saved arguments.
        GroupSearchDialog.listener = listener;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back every value under the same keys that newInstance wrote. A renamed key on
        // either side would come back as null or zero.
        airpair= getArguments().getString("airpair");
        bda= getArguments().getString("bda");
        deviceType= getArguments().getString("deviceType");
        tagName= getArguments().getString("tagName");
        lastDisconnected = getArguments().getDouble("lastDisconnected");
        lastLat = getArguments().getDouble("lastLat");
        lastLng = getArguments().getDouble("lastLng");
        lastAccuracy = getArguments().getFloat("lastAccuracy");
        groupSearchStarted=getArguments().getBoolean("isGroupSearchStarted");
        selectedEmails = new ArrayList<>();
        selectedNames = new ArrayList<>();
        helperNames = getArguments().getStringArrayList("helperNameList");
        helperEmails = getArguments().getStringArrayList("helperEmailList");
        helperStatuses = getArguments().getStringArrayList("helperStatusList");
        shareeList = getArguments().getStringArrayList("isShareeList");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The transparent window background is applied only below Lollipop.
        if (!FoboApplication.instance.isLollipopOrLater()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // No fragment view exists yet at this point, so getView() gives null and the content comes
        // from the AlertDialog built in onCreateDialog.
        return getView();
    }

    @Override
    public void onDestroyView() {
        // Undoes the registerUi calls made in onCreateDialog, using the same owner and airpair
        // match, so that status callbacks stop reaching this dialog's views.
        if(searchGroup!=null) {
            List<GroupSearchHelper> groupSearchList = searchGroup.getHelpers();

            Log.e("GroupSearch destroy", "groupSearchList size " + groupSearchList.size());
            for (GroupSearchHelper groupSearchHelper : groupSearchList) {
                if (groupSearchHelper!=null && groupSearchHelper.getProperty("owner") != null && groupSearchHelper.getProperty("owner").toString().equals(FoboApplication.instance.getAuthHelper().getEmail()) && groupSearchHelper.getProperty("airpair") != null && airpair.equals(groupSearchHelper.getProperty("airpair").toString())) {
                    groupSearchHelper.clearUi();
                }
            }
        }
        super.onDestroyView();
    }

    /**
     * Inflates the list and wires select-all, Cancel and Confirm. In status mode it also loads the
     * group search master and hooks each matching helper to its row.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_group_search, null);
        Button btnCancel = v.findViewById(R.id.btnCancel);
         btnConfirm = v.findViewById(R.id.btnConfirm);
        RecyclerView rvHelper = v.findViewById(R.id.rvHelper);
        tvSelectAll = v.findViewById(R.id.tvSelectAll);
        cbCheckAll = v.findViewById(R.id.cbCheckAll);
        // Starts checked to agree with the adapter constructor, which marks every email as
        // selected.
        cbCheckAll.setChecked(true);

        GradientDrawable gradientDrawable = (GradientDrawable) btnConfirm.getBackground();
        gradientDrawable.setColor(getResources().getColor(R.color.colorAccent));
        gradientDrawable = (GradientDrawable) btnCancel.getBackground();
        gradientDrawable.setColor(getResources().getColor(R.color.colorwhite));
        rvHelper.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The constructor also seeds selectedMap with true for every email and empties holders.
        adapter = new HelperAdapter(helperNames, helperEmails);
        rvHelper.setAdapter(adapter);

        final Handler handler = new Handler(Looper.getMainLooper());
        // Rebinds every row 100 ms later on the main thread, after the RecyclerView has been
        // attached inside the dialog.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        }, 100);

        builder.setView(v);

        builder.setTitle(R.string.label_choose_helper);

        final AlertDialog dialog = builder.create();

        // Every row starts selected, so the count starts at the total; with 5 helpers it is 5.
        checkedCount=adapter.getItemCount();

        cbCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking select-all resets the count to the total. Unchecking sets checkedCount
                // to shareeBindCount, because sharee rows stay selected. The rebind then pushes
                // selectAll into every non-sharee row on screen.
                if(cbCheckAll.isChecked()){
                    selectAll=true;
                    checkedCount=adapter.getItemCount();
                    shareeBindCount=0;
                    adapter.notifyDataSetChanged();
                }else{
                    selectAll=false;
                    checkedCount=shareeBindCount;
                    shareeBindCount=0;
                    adapter.notifyDataSetChanged();
                }
                // The rebind reaches only rows on screen, so every non-sharee row's selection is
                // set here as well.
                for (int i = 0; i < helperEmails.size(); i++) {
                    if (!shareeList.get(i).equals("sharee")) selectedMap.put(helperEmails.get(i), selectAll);
                }
            }
        });

        if(groupSearchStarted){
            // The master is looked up under "GSM::" + airpair + "::" + the signed-in user's email,
            // so each user has one master per tag.
            searchGroup=GroupSearchMaster.getOrCreateMaster("GSM::"+airpair+"::"+FoboApplication.instance.getAuthHelper().getEmail(),true);
            List<GroupSearchHelper> groupSearchList=searchGroup.getHelpers();
            Log.e("GroupSearchSize",groupSearchList.size()+"HelperNameListsize"+ helperNames.size()+"Adapter size"+adapter.getItemCount()+"ListHolder size"+holders.size());
            for(GroupSearchHelper groupSearchHelper:groupSearchList){

                // Only entries owned by the current user for this dialog's airpair are used, which
                // is the same filter onDestroyView applies.
                if(groupSearchHelper!=null && groupSearchHelper.getProperty("owner")!=null && groupSearchHelper.getProperty("owner").toString().equals(FoboApplication.instance.getAuthHelper().getEmail()) && groupSearchHelper.getProperty("airpair")!=null && airpair.equals(groupSearchHelper.getProperty("airpair").toString())) {

                    final String airPair = groupSearchHelper.getProperty("airpair").toString();
                    String helper = groupSearchHelper.getProperty("helper").toString();
                    final String status = groupSearchHelper.getProperty("status").toString();
                    Log.e("GroupSearch","Register"+ airPair +" , "+ helper);

                    // Finds the row whose email equals the helper's. Its current status is stored
                    // first so that the first bind already shows the right icon.
                    for(int i=0;i<adapter.getItemCount();i++) {
                        if(helperEmails.get(i).equals(helper)) {

                            helperStatuses.set(i, status);
                            // The registration is made once per matching entry, and the break that
                            // follows stops at the first row with that email.
                            groupSearchHelper.registerUi(new GroupSearchHelper.HelperUiListener() {

                                @Override
                                public void onUiStatusChanged(String status, String name, String email,String airPairStr, String fobopin) {
                                    // Callbacks come in by email, so the row is found again by
                                    // email. Its status is kept for the next bind, and its icon is
                                    // set now only while the row is on screen.
                                    for(int j=0;j<adapter.getItemCount();j++) {
                                        if(helperEmails.get(j).equals(email)) {
                                            helperStatuses.set(j, status);
                                            HelperAdapter.HelperViewHolder holder = (HelperAdapter.HelperViewHolder) rvHelper.findViewHolderForAdapterPosition(j);
                                            if (holder != null) setStatusIcon(holder.ivStatus,status);
                                            break;
                                        }
                                    }
                                }
                            }, true);
                            break;
                        }
                    }
                }
            }

            // In status mode nothing can be confirmed again. shareeBindCount is reset before the
            // rebind that switches every row to its status icon.
            btnConfirm.setVisibility(View.GONE);
            shareeBindCount=0;
            adapter.notifyDataSetChanged();
        }else{
            btnConfirm.setVisibility(View.VISIBLE);
        }


        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closing goes through DialogManager rather than dismiss().
                DialogManager.dismissGroupSearchDialog();

            }
        });

        // Collects the selected rows in list order into selectedEmails and selectedNames, and
        // marks the rows on screen as requested or not selected.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                selectedEmails.clear();
                selectedNames.clear();
                StringBuffer emailBuffer = new StringBuffer();
                // The tag's short id is read before the loop: a bridge's comes from its bda, a
                // max's from its airpair.
                String shortTag=FoboApplication.instance.getBluetoothHelper().truncateId(bda,airpair,deviceType.equals("bridge"));
                boolean isHelper=false;
                // Each row on screen is switched back to checkbox mode and then given a requested
                // or not-selected icon; rows off screen have no holder and only count toward the
                // selection. setStatusIcon only runs while the dialog is showing.
                for (int i = 0; i < adapter.getItemCount(); i++) {

                    HelperAdapter.HelperViewHolder holder = (HelperAdapter.HelperViewHolder) rvHelper.findViewHolderForAdapterPosition(i);
                    if (holder != null) {
                        holder.cbHelper.setVisibility(View.VISIBLE);
                        holder.ivStatus.setVisibility(View.GONE);
                        holder.cbHelper.setEnabled(true);
                    }

                    // Unboxes the map entry for this row's email. The adapter constructor put an
                    // entry for every email, so each row has one.
                    if (selectedMap.get(helperEmails.get(i))) {

                        selectedEmails.add(helperEmails.get(i));
                        selectedNames.add(helperNames.get(i));
                        // The buffer is only used for the log line at the end of the click. Each
                        // email is followed by ", ".
                        emailBuffer.append(helperEmails.get(i) + ", ");
                        isHelper=true;
                        if (holder != null) {
                            holder.itemView.setEnabled(true);
                            setStatusIcon(holder.ivStatus,"requested");
                        }
                    } else if (holder != null) {
                        holder.itemView.setEnabled(false);
                        setStatusIcon(holder.ivStatus,"notselected");
                    }
                }

                // Requires at least one selected row; if none is selected, a warning is shown and
                // the dialog stays open.
                if(isHelper) {
                    try {
                        FoboApplication.instance.getGroupSearchHelper().createGroupSearchWithHelpers(airpair,bda,deviceType,tagName,shortTag, selectedEmails,selectedNames, "requested",lastDisconnected,lastLat,lastLng,lastAccuracy);
                    } catch (CouchbaseLiteException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The dialog is dismissed and the listener notified even when
                    // createGroupSearchWithHelpers threw, because the exceptions are only printed.
                    DialogManager.dismissGroupSearchDialog();
                    listener.onSelectionChanged(true);

                }else{
                    DialogManager.showWarningDialog(getActivity(), getString(R.string.dialog_title_warning), getString(R.string.message_no_helper_select), null);
                }

                Log.e("GroupSearch", checkedCount + " checked: " + emailBuffer);
            }
        });


        dialog.show();

        // Let the dialog's fields receive keyboard input
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        return dialog;
    }

    /**
     * Changes the icon only while the dialog is showing, so callbacks that arrive after dismissal
     * are ignored. The change is posted to the UI thread because status callbacks may arrive on
     * another thread.
     */
    public void setStatusIcon(final ImageView ivView, final String status){

        if(getDialog()!=null && getDialog().isShowing()) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A status not listed here leaves the current image unchanged.
                    if (status.equals("accepted")) {
                        ivView.setImageResource(R.drawable.gs_accepted1);
                    } else if (status.equals("rejected")) {
                        ivView.setImageResource(R.drawable.gs_rejected1);
                    } else if (status.equals("cancelled")) {
                        ivView.setImageResource(R.drawable.gs_cancelled1);
                    } else if (status.equals("found")) {
                        ivView.setImageResource(R.drawable.gs_found1);
                    } else if (status.equals("notselected")) {
                        ivView.setImageResource(R.drawable.gs_notselect1);
                    } else if (status.equals("requested")) {
                        ivView.setImageResource(R.drawable.gs_pending1);
                    }
                }
            });
        }
    }

    /**
     *  This adapter displays a list of helpers.
     */
    public class HelperAdapter extends RecyclerView.Adapter<HelperAdapter.HelperViewHolder> {

        /**
         * The constructor makes these refer to the dialog's own name and email lists rather than
         * copies.
         */
        private ArrayList<String> helperNameList = new ArrayList<>();
        private ArrayList<String> helperEmailList = new ArrayList<>();

        public HelperAdapter(ArrayList<String> helperNameList, ArrayList<String> helperEmailList) {
            this.helperNameList =helperNameList;
            this.helperEmailList=helperEmailList;
            for(int i=0;i<helperEmailList.size();i++){
                selectedMap.put(helperEmailList.get(i),true);
            }
            // holders is emptied each time a new adapter is built, so it only tracks holders of
            // the current adapter.
            holders.clear();
        }

        @Override
        public HelperViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(HelperViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        public HelperViewHolder createHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_group_search, parent, false);
            HelperViewHolder holder = new HelperViewHolder(v);
            // Each new holder is appended; recycled holders are not added again.
            holders.add(holder);
            return holder;
        }

        @Override
        public int getItemCount() {

            // The row count comes from the names list. Code that indexes the email, status and
            // sharee lists up to this count relies on their having the same length.
            return helperNameList.size();
        }

        /**
         * Chooses one of three row modes. Status mode applies to the whole list; otherwise each
         * row is either a locked sharee row or a normal selectable row.
         */
        public void bindHolder(final HelperViewHolder holder, final int position) {

            holder.tvEmail.setText(helperEmailList.get(position));

            if(groupSearchStarted){
                // Status mode hides the checkbox and select-all and shows the stored status icon
                // in their place.
                holder.tvHelper.setText(helperNameList.get(position));
                holder.cbHelper.setVisibility(View.GONE);
                holder.ivStatus.setVisibility(View.VISIBLE);
                holder.cbHelper.setEnabled(false);
                cbCheckAll.setVisibility(View.GONE);
                tvSelectAll.setVisibility(View.GONE);
                setStatusIcon(holder.ivStatus,helperStatuses.get(position));

            } else if(shareeList.get(position).equals("sharee")){
                // A sharee row is prefixed with the sharee label, forced to selected in
                // selectedMap and disabled. Each bind of it adds one to shareeBindCount.
                holder.tvHelper.setText(getString(R.string.label_sharee)+" - " + helperNameList.get(position));
                holder.cbHelper.setVisibility(View.VISIBLE);
                holder.cbHelper.setChecked(true);
                shareeBindCount++;
                holder.ivStatus.setVisibility(View.GONE);
                selectedMap.put(helperEmailList.get(position),true);
                holder.cbHelper.setEnabled(false);
                // with a single helper the select-all box stays checked and locked
                if(shareeList.size()==1){
                    cbCheckAll.setChecked(true);
                    cbCheckAll.setEnabled(false);
                }
            }else {
                // A normal row takes the current selectAll value on every bind. This also writes
                // that value into selectedMap for the row's email.
                cbCheckAll.setVisibility(View.VISIBLE);
                tvSelectAll.setVisibility(View.VISIBLE);
                holder.tvHelper.setText(helperNameList.get(position));
                holder.cbHelper.setVisibility(View.VISIBLE);
                holder.ivStatus.setVisibility(View.GONE);
                selectedMap.put(helperEmailList.get(position), selectAll);
                holder.cbHelper.setChecked(selectAll);
                holder.cbHelper.setEnabled(true);
                // The row and its checkbox both call toggleSelection, so a tap on either one flips
                // the row once.
                holder.llHelper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSelection(holder, position);
                    }
                });
                holder.cbHelper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSelection(holder, position);

                    }
                });
            }
        }

        /**
         * Keeps the select-all checkbox checked only while checkedCount equals the row count. For
         * example, with 4 rows a count of 3 unchecks it and a count of 4 checks it.
         */
        private void updateSelectAll(){
            if(checkedCount==adapter.getItemCount()){
                cbCheckAll.setChecked(true);
            }else{
                cbCheckAll.setChecked(false);
            }
        }

        /**
         * Flips the stored selection for this email, sets the checkbox to match and moves
         * checkedCount by one. For example, starting from 4 of 4 selected, one tap gives 3 and
         * unchecks select-all, and a second tap gives 4 and checks it again.
         */
        private void toggleSelection(HelperViewHolder holder, int position){
            if(selectedMap.get(helperEmailList.get(position))){
                holder.cbHelper.setChecked(false);
                selectedMap.put(helperEmailList.get(position),false);
                checkedCount--;
                updateSelectAll();
            }else{
                holder.cbHelper.setChecked(true);
                selectedMap.put(helperEmailList.get(position),true);
                checkedCount++;
                updateSelectAll();
            }
        }

        /**
         * Holds the row views found by id in list_item_group_search. llHelper is the tappable row
         * area.
         */
        public class HelperViewHolder extends RecyclerView.ViewHolder {

            View itemView;
            TextView tvHelper;
            TextView tvEmail;
            ImageView ivStatus;
            CheckBox cbHelper;
            RelativeLayout llHelper;

            HelperViewHolder(View iv) {

                super(iv);
                itemView = iv;
                tvHelper = iv.findViewById(R.id.tvHelper);
                tvEmail = iv.findViewById(R.id.tvEmail);
                ivStatus=iv.findViewById(R.id.iv_status);
                cbHelper = iv.findViewById(R.id.cbHelper);
                llHelper= iv.findViewById(R.id.llHelper);
            }

        }

    }
}
