/*
 * Lists the people an air pair's tag is shared with and lets the signed-in owner add, rename or
 * remove them. onCreate reads the airpair and bda ids from the intent extras and loads the tag's
 * shareList. It then runs the sharee view query and keeps share documents owned by the signed-in
 * email for this airpair whose sharee is in that shareList. The parallel lists shareeEmails and
 * shareeNames are handed by reference to ShareeAdapter, so dialog callbacks edit them in place and
 * then call notifyDataSetChanged. The add button is shown only while no sharee is listed, so
 * sharees can be added through it only when the list is empty.
 */
package com.norrarix.fobobridge.activities;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.dialog.ShareeDialog;
import com.norrarix.fobobridge.dialogs.DialogManager;
import com.norrarix.fobobridge.documents.TagModel;

import java.util.ArrayList;
import java.util.Iterator;

public class FoboShareActivity extends BaseActivity {

    /**
     * Assigned at the end of onCreate; the dialog callbacks that use it run only after a click, by
     * which time it is set.
     */
    private FoboShareActivity.ShareeAdapter mAdapter;
    private FloatingActionButton mFab;
    /**
     * Stays empty unless the intent extras overwrite it; Bundle.getString returns null for a
     * missing key, so the id can also end up null.
     */
    private String airPairId = "";
    private String bdaId = "";
    /**
     * Index-aligned with shareeNames: entry i of both lists describes the same sharee. The adapter
     * keeps these same list objects.
     */
    private ArrayList<String> shareeEmails = new ArrayList<>();
    private ArrayList<String> shareeNames = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fobo_share);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get getSupportActionBar
        ActionBar ab = getSupportActionBar();

        // Enable the Up button
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.label_fobo_share);

        if(getIntent()!=null) {
            Bundle bundle = getIntent().getExtras();
            // Both ids are passed unchanged to every share dialog opened from this screen.
            airPairId = bundle.getString("airpair");
            bdaId = bundle.getString("bda");
        }

        // Signed-in email, compared below with each share document's owner property.
        String email = FoboApplication.instance.getAuthHelper().getDatabase().getProperty("email").toString();
        TagModel tagModel = FoboApplication.instance.getAuthHelper().getDatabase().getTag(airPairId, false);
        ArrayList<String> shareList = new ArrayList<>();
        // When the tag has no shareList property, shareList stays the empty list created above.
        if(tagModel.getProperty("shareList") != null){
            shareList = (ArrayList<String>) tagModel.getProperty("shareList");
        }
        // An empty share list skips the share query, leaving both lists empty and the add
        // button visible.
        if(shareList.size() > 0  ) {
            // Prefetch makes each row carry its document, so getDocument below can read properties
            // without a separate load.
            Query shareeQuery = FoboApplication.instance.getDatabaseHelper().getShareeView().createQuery();
            shareeQuery.setPrefetch(true);
            try {
                QueryEnumerator rows = shareeQuery.run();
                for (Iterator<QueryRow> it = rows; it.hasNext(); ) {
                    QueryRow row = it.next();
                    Document doc = row.getDocument();

                    // Only share documents are listed; owner is tested with email.equals so a
                    // missing owner is just skipped.
                    if (doc != null && email.equals(doc.getProperty("owner")) && doc.getProperty("airpair").equals(airPairId)) {
                        String sharee=doc.getProperty("sharee").toString();
                        String name=doc.getProperty("name").toString();
                        // A share document whose sharee is not on the tag's shareList is ignored.
                        // For example, if shareList holds only A, a document for sharee B is
                        // skipped.
                        if(shareList.contains(sharee)) {
                            shareeEmails.add(sharee);
                            shareeNames.add(name);
                        }
                    }
                }
            }
            catch (CouchbaseLiteException e) {
                // A failing query is only printed; the lists keep whatever rows were added before
                // it, and the screen still opens.
                e.printStackTrace();
            }
        }

        mFab = (FloatingActionButton) findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add mode: true with an empty name and email. The live shareeEmails list is
                // passed as the same object.
                DialogManager.showFoboShareDialog(FoboShareActivity.this, true, "", "", shareeEmails,
                        airPairId, bdaId, new ShareeDialog.ShareeListener() {
                            @Override
                            public void onShareeSaved(String name, String email) {

                                // Name and email are appended together so both lists grow by one
                                // and stay aligned.
                                shareeNames.add(name);
                                shareeEmails.add(email);
                                // The button update is posted to the UI thread; the adapter is
                                // notified directly after the post.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateFabVisibility();
                                    }
                                });
                                mAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onShareeRemoved(String name, String email) {

                                // remove(Object) drops the first entry equal to the value, or
                                // nothing if none matches.
                                shareeNames.remove(name);
                                shareeEmails.remove(email);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(FoboShareActivity.this, getString(R.string.sharee_delete), Toast.LENGTH_SHORT).show();
                                        updateFabVisibility();
                                    }
                                });
                                mAdapter.notifyDataSetChanged();
                            }
                        });
            }
        });
        // Same rule as updateFabVisibility: the button is hidden as soon as any sharee is listed.
        if(shareeEmails.size() != 0){
            mFab.setVisibility(View.GONE);
        }else {
            mFab.setVisibility(View.VISIBLE);
        }
        RecyclerView sharee = (RecyclerView)findViewById(R.id.rvSharee);
        sharee.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new FoboShareActivity.ShareeAdapter(shareeEmails, shareeNames);
        sharee.setAdapter(mAdapter);
    }

    /**
     * Hides the add button when at least one sharee is listed and shows it when there are none.
     * Called after each dialog change.
     */
    private void updateFabVisibility(){
        if(shareeEmails.size() != 0){
            mFab.setVisibility(View.GONE);
        }else {
            mFab.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up behaves like Back; the break then falls through to the superclass result
                // instead of returning true.
                super.onBackPressed();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Binds row i to names[i] and emails[i]. Because the item count comes from names, both lists
     * must be the same size, or emails.get(position) throws.
     */
    class ShareeAdapter extends RecyclerView.Adapter<ShareeAdapter.ShareeViewHolder> {

        private ArrayList<String> emails = new ArrayList<>();
        private ArrayList<String> names = new ArrayList<>();

        public ShareeAdapter(ArrayList<String> emails, ArrayList<String> names) {
            // Keeps the caller's list objects, so changes the activity makes appear after
            // notifyDataSetChanged.
            this.emails = emails;
            this.names = names;
        }

        @Override
        public ShareeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(final ShareeViewHolder holder, final int position) {
            bindView(holder, position);
        }

        public FoboShareActivity.ShareeAdapter.ShareeViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sharee, parent, false);
            return new FoboShareActivity.ShareeAdapter.ShareeViewHolder(itemView);
        }
        public void bindView(final ShareeViewHolder holder, final int position) {
            holder.nameText.setText(names.get(position));
            holder.emailText.setText(emails.get(position));

            // Tapping a row opens the dialog in edit mode (false) with that row's name and email.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the value captured when this row was bound, and the listener
                    // keeps it until the row is bound again.
                    DialogManager.showFoboShareDialog(FoboShareActivity.this, false, names.get(position), emails.get(position), emails,
                            airPairId, bdaId, new ShareeDialog.ShareeListener() {
                                @Override
                                public void onShareeSaved(String name, String email) {
                                    // Only the name at this position is replaced; the email there
                                    // is kept.
                                    names.set(position, name);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateFabVisibility();
                                        }
                                    });
                                    // Notifies through the activity's field, which holds this same
                                    // adapter.
                                    FoboShareActivity.this.mAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onShareeRemoved(String name, String email) {
                                    names.remove(name);
                                    emails.remove(email);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(FoboShareActivity.this, getString(R.string.sharee_delete), Toast.LENGTH_SHORT).show();
                                            updateFabVisibility();
                                        }
                                    });
                                    FoboShareActivity.this.mAdapter.notifyDataSetChanged();
                                }
                            });
                }
            });
        }

        @Override
        public int getItemCount() {
            return names.size();
        }

        /**
         * Holds the row's name, email and clickable container views, looked up once per inflated
         * row.
         */
        public class ShareeViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            TextView nameText;
            TextView emailText;
            RelativeLayout container;

            ShareeViewHolder(View v) {
                super(v);
                this.itemView = v;
                this.nameText = (TextView) itemView.findViewById(R.id.tvName);
                this.emailText = (TextView) itemView.findViewById(R.id.tvEmail);
                this.container = (RelativeLayout) itemView.findViewById(R.id.rlSharee);
            }
        }
    }
}
