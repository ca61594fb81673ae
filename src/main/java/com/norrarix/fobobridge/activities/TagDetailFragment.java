/*
 * Shows one tag page, either an "add tag" chooser when the isNew argument is set or a live status
 * page for an existing tag that this user owns or that was shared with them. onCreate reads the
 * tag document's last-seen time, battery, RSSI and safezone state; onCreateView inflates the
 * layout, paints the status ring, tag image and the five function buttons, and picks the
 * highlighted function from the tag's feature code. registerOwnerCallback and
 * registerShareeCallback attach listeners that push changes through updateOwnerState,
 * updateShareeState and the small updateBattery, updateSignal and updateSafezone painters.
 * onResume retries a registration that was deferred by the needs flags, and onPause detaches every
 * listener. currentFunction, previousFunction, a one-minute refresh Timer and two ten-second
 * DontMoveMe runnables on handler are the state these paths share.
 */
package com.norrarix.fobobridge.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryRow;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.documents.ShareeTag;
import com.norrarix.fobobridge.documents.TagListDocument;
import com.norrarix.fobobridge.documents.TagModel;
import com.norrarix.fobobridge.documents.WatchedDocument;
import com.norrarix.fobobridge.dialog.ConfirmDialog;
import com.norrarix.fobobridge.dialog.FindMeDialog;
import com.norrarix.fobobridge.dialog.SosDialog;
import com.norrarix.fobobridge.dialogs.DialogManager;
import com.norrarix.fobobridge.dialogs.RingtonePlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for the function icons, their "x" overlays and the function label, so
 * onClick dispatches on the clicked view's id.
 */
public class TagDetailFragment extends Fragment implements View.OnClickListener {

    /**
     * The tag document driving the page. For shared tags it comes from shareeTag.getTag(); for
     * owned tags it comes from tagManager and may be null, in which case onCreate and onCreateView
     * skip loading and drawing tag state.
     */
    private TagModel ownerTag;
    /**
     * Set only on shared-tag pages, and re-obtained by registerShareeCallback and
     * updateShareeState under the key "SHARE::" + airpair + "::" + user email.
     */
    private ShareeTag shareeTag;
    /**
     * Set true when the owner, another user, a sharee or this device holds the tag's connection,
     * and false when nobody does; the refresh timer logs it.
     */
    private Boolean connectedByOwner = false;
    private Boolean connected = false;
    /**
     * Copied from the arguments in onCreate and again in updateShareeState; true means the page is
     * the add-tag chooser and no tag document is loaded.
     */
    private Boolean isNew = false;
    /**
     * True for every shared tag and for owned tags whose "type" property is not "max". It stays
     * null on the add-tag page and when ownerTag is missing, and onCreateView draws that null case
     * as a bridge.
     */
    private Boolean isBridge;
    private String tagName;
    private String tagColor;
    /**
     * Background of the status ring whose stroke colour reports connection state: gray when nobody
     * is connected, colorblue when the owner, another user or a sharee holds the tag, and
     * colorconnect when this device is connected. Every stroke is drawn 20 px wide.
     */
    private GradientDrawable strokeDrawable;
    private ImageView bridgeCornersImage;
    private ImageView maxStatusImage;
    private ImageView tagImage;
    private ImageView tagSignalImage;
    private RelativeLayout tagFrame;
    /**
     * Database helper, read from the auth helper in onCreate, registerOwnerCallback,
     * updateShareeState and onResume; a null value in onResume sends the user to LoginActivity.
     */
    TagListDocument tagManager;
    /**
     * At most one pending refresh exists, because scheduleStatusTimer cancels the old Timer before
     * creating a new one; connected paths cancel it outright since a live connection pushes its
     * own updates.
     */
    private Timer refreshTimer;
    private TextView nameText;
    private TextView timeText;
    private ImageView batteryImage;
    private ImageView signalImage;
    private ImageView safezoneImage;
    /**
     * Tag identifier from the fragment arguments, used in the sharee document key, in the
     * "_PRE_FUNCTION" preference key, in photo file names and in every dialog text.
     */
    private String airpair;
    private String statusLabel;
    /**
     * Set to "Connect" or "Disconnect" as the shared tag's connection changes.
     */
    private String connectionLabel = "Disconnect";
    //add new buttons here
    private ImageView promptMeIcon;
    private ImageView findMeIcon;
    private ImageView remindMeIcon;
    private ImageView dontMoveMeIcon;
    private ImageView sosMeIcon;
    private ImageView sosMeXIcon;
    private ImageView findMeXIcon;
    private ImageView dontMoveMeXIcon;
    private ImageView addIcon;
    private ImageView fobBridgeIcon;
    private ImageView fobBridgeDeselectIcon;
    private ImageView fobMaxIcon;
    private ImageView fobMaxDeselectIcon;
    private ImageView sharedTagIcon;
    private TextView tutorialTitleText;
    private TextView tutorial1Text;
    private TextView tutorial2Text;
    /**
     * Non-null while an SOS dialog is open. Connect, disconnect and DontMoveMe warnings are
     * suppressed while it is set; the SOS listener and onPause clear it.
     */
    public SosDialog sosDialog;
    /**
     * Holds the DontMoveMe-disconnect confirm dialog; while it is set, shakeLayout does not stack
     * a plain DontMoveMe warning on top of it, and both of its buttons clear it.
     */
    public ConfirmDialog historyDialog;
    private View remindMeView;
    private View findMeView;
    private View dontMoveMeView;
    private View promptMeView;
    private View sosMeView;
    private View functionView;

    /**
     * Name of the highlighted function, one of "RemindMe", "FindMe", "DontMoveMe", "PromptMe" or
     * "SosMe"; lowercased it also names the button ids, e.g. "FindMe" gives iv_findme and
     * view_findme.
     */
    private String currentFunction;
    /**
     * Last RemindMe or PromptMe choice, the mode that FindMe, SosMe and DontMoveMe fall back to
     * when they end. updateFunction also saves it under airpair + "_PRE_FUNCTION" and sets it to
     * "RemindMe" the first time another mode is chosen while it is still null.
     */
    private String previousFunction;

    /**
     * Set when a register call runs before the fragment is attached or before the tag document
     * exists; onResume clears the flag and retries the registration once.
     */
    boolean needsOwnerRegistration;
    boolean needsShareeRegistration;
    /**
     * Safezone code: 1 shows sz_on, 2 shows sz_off and anything else sz_none. A value of 1 also
     * suppresses the connect and disconnect warning dialogs.
     */
    private int safezoneStatus = 0;
    /**
     * Share session for this airpair on an owned tag, looked up lazily as the first entry of
     * ownerTag.getShareSessions() whose "airpair" property matches, and then kept for later
     * callbacks.
     */
    private WatchedDocument shareeRecord;
    private String owner = "";
    private Boolean isShareeTag;
    /**
     * Last time the tag was seen, in Unix seconds; formatLastSeen turns it into an "ago" string.
     */
    int lastSeen;
    public View rootView;
    private TextView functionText;


    /**
     * Created during fragment construction, so it posts to that thread's looper; it carries the
     * ten-second DontMoveMe timeout runnables.
     */
    private Handler handler = new Handler();
    /**
     * Raw battery reading with 3000 as the default when the property is absent. Bridge tags
     * compare it against 2300 to 2840, other tags against 25 to 75.
     */
    int battery;
    /**
     * RSSI read once in onCreate; the connected paths repaint the bars from this stored value,
     * while live readings arrive through onRssiUpdated.
     */
    int signal;
    /**
     * Formats dialog timestamps. Callers pass milliseconds, so stored second values are multiplied
     * by 1000 first, e.g. 1000 seconds becomes the Date at 1,000,000 ms.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Set false when the user taps DontMoveMe and true once a lock change arrives through
     * updateDontMoveMeView.
     */
    private Boolean dontMoveMeRequested;


    //creates a tag detail fragment for the given airpair
    public static TagDetailFragment newInstance(String airpair, Boolean isShareeTag, Boolean isNew) {
        // The needs flags start false, so nothing is retried in onResume until a register call
        // actually fails to attach.
        TagDetailFragment fragment = new TagDetailFragment();
        fragment.needsOwnerRegistration = false;
        fragment.needsShareeRegistration = false;
        // The capacity 1 is only a sizing hint; the Bundle still grows to hold all three entries.
        Bundle arguments = new Bundle(1);
        arguments.putBoolean("isNew", isNew);
        arguments.putString("airpair", airpair);
        arguments.putBoolean("isShareeTag", isShareeTag);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required here: getArguments() is only populated when the fragment is built
        // through newInstance.
        isNew = getArguments().getBoolean("isNew");
        isShareeTag = getArguments().getBoolean("isShareeTag");

        // The add-tag page loads no tag document; onCreateView draws the chooser from preferences
        // alone.
        if (isNew) {

        } else {
            tagManager = FoboApplication.instance.getAuthHelper().getDatabase();
            airpair = getArguments().getString("airpair");
            if (isShareeTag) {
                String userId = FoboApplication.instance.getAuthHelper().getEmail();
                // Shared tags are looked up through the per-user share record, and the tag
                // document itself is reached through it. isBridge is forced true, so shared tags
                // always use the bridge ring and bridge battery scale.
                shareeTag = ShareeTag.obtainTag("SHARE::" + airpair + "::" + userId);
                ownerTag = shareeTag.getTag();
                isBridge = true;
                owner = (String) shareeTag.getProperty("owner");

                //reads the last known tag state
                BigDecimal lastTime = shareeTag.getProperty("lastDisconnected") == null ? new BigDecimal(shareeTag.getProperty("lastConnected").toString()) : new BigDecimal(shareeTag.getProperty("lastDisconnected").toString());
                lastSeen = lastTime.intValue();
                // With the 3000 default, a bridge shows btr_100 because 3000 is at or above 2840.
                battery = shareeTag.getProperty("battery") != null ? ((Integer) shareeTag.getProperty("battery")).intValue() : 3000;
                signal = shareeTag.getRssi();
                // The property is stored as a boxed Integer; the (int) cast unboxes it, and a
                // missing value means no safezone.
                safezoneStatus = shareeTag.getProperty("safezoneStatus") != null ? (int) shareeTag.getProperty("safezoneStatus") : 0;
            } else {
                // May return null for an unknown airpair. Every field then keeps its default, and
                // onCreateView skips state drawing for this page.
                ownerTag = tagManager.getTag(airpair, false);
                if (ownerTag != null) {
                    statusLabel = "Disconnected";
                    BigDecimal lastTime = ownerTag.getProperty("lastDisconnected") == null ? new BigDecimal(ownerTag.getProperty("lastConnected").toString()) : new BigDecimal(ownerTag.getProperty("lastDisconnected").toString());
                    lastSeen = lastTime.intValue();
                    battery = ownerTag.getProperty("battery") != null ? ((Integer) ownerTag.getProperty("battery")).intValue() : 3000;
                    signal = ownerTag.getRssi();
                    // Any type other than "max" is drawn and scaled as a bridge.
                    if (!ownerTag.getProperty("type").toString().equals("max"))
                        isBridge = true;
                    else
                        isBridge = false;
                    safezoneStatus = ownerTag.getProperty("safezoneStatus") != null ? (int) ownerTag.getProperty("safezoneStatus") : 0;
                }
            }

            // Name and colour are read once here; the connection handlers read them again from the
            // document before repainting.
            if (ownerTag != null) {
                tagName = (String) ownerTag.getProperty("name");
                tagColor = (String) ownerTag.getProperty("color");
            }
        }
    }

    public String getAirpair() {
        return airpair;
    }

    public TagModel getOwnerTag() {
        return ownerTag;
    }

    public ShareeTag getShareeTag() {
        return shareeTag;
    }

    @Override
    public void onDestroyView() {
        // Cancelling the timer stops a pending refresh from posting into views that no longer
        // exist, and removing both DontMoveMe runnables stops their warning dialogs from appearing
        // after the page is gone.
        super.onDestroyView();
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }
        handler.removeCallbacks(dontMoveMeEnabler);
        handler.removeCallbacks(dontMoveMeDisabler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the container attaches the returned view
        // itself; rootView is kept so later id lookups by name can search it.
        rootView = inflater.inflate(R.layout.view_main, container, false);

        nameText = (TextView) rootView.findViewById(R.id.tvName);
        timeText = (TextView) rootView.findViewById(R.id.tvTime);
        functionText = (TextView) rootView.findViewById(R.id.tvFunction);
        tutorialTitleText = (TextView) rootView.findViewById(R.id.tutorialTitle);
        tutorial1Text = (TextView) rootView.findViewById(R.id.tutorial1);
        tutorial2Text = (TextView) rootView.findViewById(R.id.tutorial2);

        RelativeLayout detailLayout = (RelativeLayout) rootView.findViewById(R.id.rldetail);
        RelativeLayout tutorialLayout = (RelativeLayout) rootView.findViewById(R.id.rlTutorial);
        // Only present on the add-tag page, where it switches the chooser between bridge and max.
        final SwitchCompat tagSwitch = (SwitchCompat) rootView.findViewById(R.id.switchTag);

        //add button object reference here
        remindMeIcon = (ImageView) rootView.findViewById(R.id.iv_remindme);
        findMeIcon = (ImageView) rootView.findViewById(R.id.iv_findme);
        dontMoveMeIcon = (ImageView) rootView.findViewById(R.id.iv_dontmoveme);
        promptMeIcon = (ImageView) rootView.findViewById(R.id.iv_promptme);
        sosMeIcon = (ImageView) rootView.findViewById(R.id.iv_sosme);
        sosMeXIcon = (ImageView) rootView.findViewById(R.id.iv_sosmex);
        findMeXIcon = (ImageView) rootView.findViewById(R.id.iv_findmex);
        dontMoveMeXIcon = (ImageView) rootView.findViewById(R.id.iv_dontmovemex);

        batteryImage = (ImageView) rootView.findViewById(R.id.ivBattery);
        signalImage = (ImageView) rootView.findViewById(R.id.ivSignal);
        safezoneImage = (ImageView) rootView.findViewById(R.id.ivSafezone);
        fobBridgeIcon = (ImageView) rootView.findViewById(R.id.ivFoboBridge);
        fobBridgeDeselectIcon = (ImageView) rootView.findViewById(R.id.ivFoboBridgeDeselect);
        fobMaxIcon = (ImageView) rootView.findViewById(R.id.ivFoboMax);
        fobMaxDeselectIcon = (ImageView) rootView.findViewById(R.id.ivFoboMaxDeselect);
        remindMeView = rootView.findViewById(R.id.view_remindme);
        findMeView = rootView.findViewById(R.id.view_findme);
        dontMoveMeView = rootView.findViewById(R.id.view_dontmoveme);
        promptMeView = rootView.findViewById(R.id.view_promptme);
        sosMeView = rootView.findViewById(R.id.view_sosme);
        functionView = rootView.findViewById(R.id.view_function);

        tagFrame = (RelativeLayout) rootView.findViewById(R.id.rlFramefobo);
        RelativeLayout chooseTagLayout = (RelativeLayout) rootView.findViewById(R.id.rlChooseTag);

        tagImage = (ImageView) rootView.findViewById(R.id.iv_foboTag);
        tagSignalImage = (ImageView) rootView.findViewById(R.id.iv_foboTagSignal);
        addIcon = (ImageView) rootView.findViewById(R.id.iv_add);
        sharedTagIcon = (ImageView) rootView.findViewById(R.id.ivSharedTag);

        maxStatusImage = (ImageView) rootView.findViewById(R.id.isMaxStatus);
        bridgeCornersImage = (ImageView) rootView.findViewById(R.id.ivBridgeCorners);
        // Pages inflate these rings from the same resources; each page mutates its own so one tag's
        // stroke colour does not recolour another page's ring.
        maxStatusImage.getBackground().mutate();
        bridgeCornersImage.getBackground().mutate();

        //add onClick listener here
        promptMeIcon.setOnClickListener(this);
        // Each icon and overlay shares this fragment as listener; onClick tells them apart by id.
        findMeIcon.setOnClickListener(this);
        remindMeIcon.setOnClickListener(this);
        dontMoveMeIcon.setOnClickListener(this);
        sosMeIcon.setOnClickListener(this);
        sosMeXIcon.setOnClickListener(this);
        findMeXIcon.setOnClickListener(this);
        dontMoveMeXIcon.setOnClickListener(this);

        // Each name resolves to iv_<name> and view_<name> through the lowercase id helpers. All
        // five buttons start gray here, so later updateFunction calls only need to highlight one.
        dimFunctionButton("Remindme", "Remindme");
        dimFunctionButton("Findme", "Findme");
        dimFunctionButton("Dontmoveme", "Dontmoveme");
        dimFunctionButton("Promptme", "Promptme");
        dimFunctionButton("Sosme", "Sosme");


        // The add-tag page disables the function buttons, shows the chooser, tutorial and add
        // icon, and hides both status rings.
        if (isNew) {
            nameText.setText("Add Tag");
            disableButtons();
            hideView(detailLayout);
            showView(chooseTagLayout);
            showView(tutorialLayout);
            showView(functionView);
            showView(addIcon);
            addIcon.bringToFront();
            hideView(maxStatusImage);
            hideView(bridgeCornersImage);
            // The choice is saved per signed-in user under email + "type": checked stores 1 and
            // draws the max option, unchecked stores 0 and draws the bridge option.
            tagSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                    if (state) {
                        FoboApplication.instance.putIntPreference(FoboApplication.instance.getAuthHelper().getEmail() + "type", 1);
                        updateTagType(false);
                    } else {
                        FoboApplication.instance.putIntPreference(FoboApplication.instance.getAuthHelper().getEmail() + "type", 0);
                        updateTagType(true);
                    }
                }
            });

            // Restores the saved choice, defaulting to 0 (bridge). setChecked fires the listener
            // when the state changes, and updateTagType is then called once more; repeating it
            // leaves the same views and handler in place.
            int tagType = FoboApplication.instance.getIntPreference(FoboApplication.instance.getAuthHelper().getEmail() + "type", 0);
            if (tagType == 0) {
                tagSwitch.setChecked(false);
                updateTagType(true);
            } else {
                tagSwitch.setChecked(true);
                updateTagType(false);
            }
        } else {

            // draw existing tag (either bridge or max)
            if (isBridge == null || isBridge) {
                showView(bridgeCornersImage);
                hideView(maxStatusImage);
                strokeDrawable = (GradientDrawable) bridgeCornersImage.getBackground();
                Log.e("GRAY", "ON CREATE DEFAULT GRAY");
                strokeDrawable.setStroke(20, Color.GRAY);
            } else {
                showView(maxStatusImage);
                hideView(bridgeCornersImage);
                strokeDrawable = (GradientDrawable) maxStatusImage.getBackground();
                strokeDrawable.setStroke(20, Color.GRAY);
            }
            // Starts from the stock black bridge image; setTagColor then replaces it with the
            // stored colour or photo, and leaves it when the colour is null or unknown.
            tagImage.setImageResource(R.drawable.fbr_black);
            setTagColor(tagImage, tagColor);

            // Tapping the tag opens its settings with the same airpair, sharee flag and type, then
            // closes the host activity.
            tagImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), SettingActivity.class);
                    intent.putExtra("isNew", isNew);
                    intent.putExtra("airpair", airpair);
                    intent.putExtra("isShareeTag",isShareeTag);
                    if (isBridge) {
                        intent.putExtra("type", "bridge");
                    } else {
                        intent.putExtra("type", "max");
                    }
                    startActivity(intent);
                    getActivity().finish();
                }
            });

            // Keeps the function icons above their highlight views so they stay tappable.
            remindMeIcon.bringToFront();
            findMeIcon.bringToFront();
            dontMoveMeIcon.bringToFront();
            promptMeIcon.bringToFront();
            sosMeIcon.bringToFront();
            nameText.setText(tagName);

            enableButtons();
            functionText.setOnClickListener(this);
            // RemindMe is assumed highlighted before the feature switch, so the updateFunction
            // calls below first gray the RemindMe button and then highlight the stored function.
            currentFunction = "RemindMe";
            hideView(functionView);
            showView(detailLayout);
            hideView(tutorialLayout);
            hideView(addIcon);

            // Shared pages paint connection state from the share record; the label tracks the same
            // state.
            if (isShareeTag) {
                //Set up connection status
                if (shareeTag.isConnected())
                {
                    updateShareeState(true);
                    connectionLabel = "Connect";

                }
                else {
                    updateShareeState(false);
                    connectionLabel = "Disconnect";
                }

                //set up other functions
                switch (shareeTag.getFeature()) {
                    case 0:
                        updateFunction("RemindMe", currentFunction);
                        break;
                    case 2:
                        updateFunction("DontMoveMe", currentFunction);
                        break;

                    case 1:
                        updateFunction("FindMe", currentFunction);
                        // FindMe flips the tag frame and, when the flip ends, swaps the tag
                        // picture for the signal-bar image. The listener is attached in the same
                        // UI-thread pass, before the animation's first frame, so its end callback
                        // still runs.
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.flip);
                        tagFrame.startAnimation(anim);
                        anim.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation arg0) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation arg0) {

                            }

                            @Override
                            public void onAnimationEnd(Animation arg0) {
                                tagSignalImage.setVisibility(View.VISIBLE);
                                sharedTagIcon.setVisibility(View.GONE);
                                tagImage.setVisibility(View.GONE);
                            }
                        });
                        break;
                    case 3:
                        updateFunction("PromptMe", currentFunction);
                        break;

                    case 4:
                    case 5:
                        updateFunction("SosMe", currentFunction);
                        Log.e("SosMeTesting", airpair + " vs " + sosDialog + " vs " + FoboApplication.instance.getSosHelper().getSosType());
                }
            } else if (ownerTag != null) {
                // Same feature mapping as the shared branch; owned tags have no shared badge to
                // hide at the end of the FindMe flip.
                switch (ownerTag.getFeature()) {
                    case 0:
                        updateFunction("RemindMe", currentFunction);
                        break;
                    case 2:
                        updateFunction("DontMoveMe", currentFunction);
                        break;

                    case 1:
                        updateFunction("FindMe", currentFunction);
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.flip);
                        tagFrame.startAnimation(anim);
                        anim.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation arg0) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation arg0) {

                            }

                            @Override
                            public void onAnimationEnd(Animation arg0) {
                                tagSignalImage.setVisibility(View.VISIBLE);
                                tagImage.setVisibility(View.GONE);
                            }
                        });
                        break;
                    case 3:
                        updateFunction("PromptMe", currentFunction);
                        break;

                    case 4:
                    case 5:
                        updateFunction("SosMe", currentFunction);
                        break;
                }
            }

            // Shared pages route owner, other, sharee and no-one connection events to the matching
            // handlers below, and plain connection changes to updateShareeState.
            if (isShareeTag) {
                shareeTag.registerStatusCallback(new ShareeTag.ShareeStatusCallback() {
                    @Override
                    public void onOwnerConnected() {
                        TagDetailFragment.this.onOwnerConnected();
                    }

                    @Override
                    public void onOthersConnected() {
                        onOtherConnected();
                    }

                    @Override
                    public void onNoOneConnected() {
                        TagDetailFragment.this.onNoOneConnected();
                    }

                    @Override
                    public void onShareeConnected() {
                        TagDetailFragment.this.onShareeConnected();
                    }

                    @Override
                    public void onConnectionChanged(boolean connected) {
                        updateShareeState(connected);
                    }
                });
                sharedTagIcon.setVisibility(View.VISIBLE);
            } else if (ownerTag != null) {
                sharedTagIcon.setVisibility(View.GONE);
                // An owned tag connected to this device is painted live. Otherwise the share
                // helper's status tells whether a sharee holds it or nobody does.
                if (ownerTag.isConnected()) {
                    connectedByOwner = true;
                    updateOwnerState(true);
                } else {

                    // The status is "sharee_disconnected", "owner_disconnected", or, in any other
                    // case, the name of the sharee who holds the connection.
                    String status = FoboApplication.instance.getShareeHelper().getShareStatus(ownerTag);
                    // Finds the share session for this airpair once; later callbacks reuse the
                    // stored record.
                    if (shareeRecord == null) {
                        ArrayList<WatchedDocument> sessions = ownerTag.getShareSessions();
                        for (int i = 0; i < sessions.size(); i++) {
                            if (sessions.get(i).getProperty("airpair") != null && sessions.get(i).getProperty("airpair").equals(airpair)) {
                                shareeRecord = sessions.get(i);
                                break;
                            }
                        }
                    }

                    // When nobody holds the tag, the last-seen time comes from the sharee's record
                    // for "sharee_disconnected" and from the tag for "owner_disconnected". A
                    // missing timestamp falls back to now, which formatLastSeen shows as 0 minutes
                    // ago.
                    if (status.equals("sharee_disconnected") || status.equals("owner_disconnected")) {
                        if (status.equals("sharee_disconnected")) {
                            if (shareeRecord.getProperty("lastConnectionUpdated") != null)
                                lastSeen = new BigDecimal(shareeRecord.getProperty("lastConnectionUpdated").toString()).intValue();
                            else
                                lastSeen = (int) (System.currentTimeMillis() / 1000L);
                        } else {
                            if (ownerTag.getProperty("lastConnectionUpdated") != null) {
                                lastSeen = new BigDecimal(ownerTag.getProperty("lastConnectionUpdated").toString()).intValue();
                            } else
                                lastSeen = (int) (System.currentTimeMillis() / 1000L);
                        }

                        connectedByOwner = false;

                        // Disconnected means a gray ring, a gray picture, gray battery and zero
                        // signal bars.
                        strokeDrawable = (GradientDrawable) bridgeCornersImage.getBackground();
                        Log.e("GRAY", "ON CREATE STATUS DISCONNECT");
                        strokeDrawable.setStroke(20, Color.GRAY);

                        //Last disconnected date
                        String date = formatLastSeen(lastSeen);
                        timeText.setText(date);

                        batteryImage.setImageResource(R.drawable.btr_gray);
                        signalImage.setImageResource(R.drawable.bar_0);
                        FoboApplication.instance.getBitmapHelper().setGrayscale(tagImage, true);


                    } else {
                        // Any other status is the holding sharee's name: longer names keep their
                        // first 18 characters plus "...", e.g. a 20-character name shows 18
                        // characters and the ellipsis.
                        connectedByOwner = true;
                        String shareeName = status;
                        if (shareeName.length() > 18)
                            shareeName = shareeName.substring(0, 18) + "...";

                        timeText.setText(String.format(getString(R.string.fobo_share_sharee), shareeName));
                        strokeDrawable = (GradientDrawable) bridgeCornersImage.getBackground();
                        strokeDrawable.setStroke(20, getResources().getColor(R.color.colorblue));
                        FoboApplication.instance.getBitmapHelper().setGrayscale(tagImage, false);

                        // A tag held by someone else needs no timed refresh, so any pending one is
                        // cancelled.
                        if (refreshTimer != null) {
                            refreshTimer.cancel();
                            refreshTimer.purge();
                        }

                        // Battery comes from the sharee's session record, because that user's
                        // device is the one reading the tag.
                        int curBattery = shareeRecord.getProperty("battery") != null ? ((Integer) shareeRecord.getProperty("battery")).intValue() : 3000;
                        updateBattery(curBattery);

                        signalImage.setImageResource(R.drawable.bar_0);
                    }
                }
            }
        }

        return rootView;
    }

    /**
     * Runs when the tag's owner holds a shared tag. The blue ring marks that someone else has it,
     * and the signal bars read zero because this device gets no RSSI from it; runOnUiThread lets
     * callers on any thread use it.
     */
    public void onOwnerConnected() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.e("Connected by", "Owner");
                // Name and colour are reread so a rename or recolour by the owner shows at once.
                tagName = (String) ownerTag.getProperty("name");
                tagColor = (String) ownerTag.getProperty("color");

                battery = ownerTag.getProperty("battery") != null ? ((Integer) ownerTag.getProperty("battery")).intValue() : 3000;
                updateBattery(battery);

                setTagColor(tagImage, tagColor);
                nameText.setText(tagName);
                connectedByOwner = true;
                timeText.setText(getString(R.string.fobo_share_owner));
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer.purge();
                }
                strokeDrawable = (GradientDrawable) bridgeCornersImage.getBackground();
                strokeDrawable.setStroke(20, getResources().getColor(R.color.colorblue));
                batteryImage.setImageResource(R.drawable.btr_gray);
                FoboApplication.instance.getBitmapHelper().setGrayscale(tagImage, false);
                signalImage.setImageResource(R.drawable.bar_0);
                // Clears the owner tag's pending alert so this hand-over raises no connect warning
                // later.
                ownerTag.setAlertPending(false);
            }
        });
    }

    /**
     * Same painting as onOwnerConnected, but the caption says another user holds the tag.
     */
    public void onOtherConnected() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.e("Connected by", "Other");
                tagName = (String) ownerTag.getProperty("name");
                tagColor = (String) ownerTag.getProperty("color");

                battery = ownerTag.getProperty("battery") != null ? ((Integer) ownerTag.getProperty("battery")).intValue() : 3000;
                updateBattery(battery);

                setTagColor(tagImage, tagColor);
                nameText.setText(tagName);
                connectedByOwner = true;
                timeText.setText(getString(R.string.fobo_share_other));
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer.purge();
                }
                strokeDrawable = (GradientDrawable) bridgeCornersImage.getBackground();
                strokeDrawable.setStroke(20, getResources().getColor(R.color.colorblue));
                FoboApplication.instance.getBitmapHelper().setGrayscale(tagImage, false);
                batteryImage.setImageResource(R.drawable.btr_gray);
                signalImage.setImageResource(R.drawable.bar_0);
                ownerTag.setAlertPending(false);

            }
        });
    }

    /**
     * Runs when this sharee's own device connects: colorconnect ring, "now" caption, live battery
     * from the share record and signal bars from the stored RSSI.
     */
    public void onShareeConnected() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("Connected by", "Sharee");
                tagName = (String) ownerTag.getProperty("name");
                tagColor = (String) ownerTag.getProperty("color");

                battery = shareeTag.getProperty("battery") != null ? ((Integer) shareeTag.getProperty("battery")).intValue() : 3000;
                updateBattery(battery);

                setTagColor(tagImage, tagColor);
                nameText.setText(tagName);
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer.purge();
                }
                connectedByOwner = true;
                FoboApplication.instance.getBitmapHelper().setGrayscale(tagImage, false);
                // Reuses the ring chosen in onCreateView, which for shared tags is always the
                // bridge corners.
                strokeDrawable.setStroke(20, getResources().getColor(R.color.colorconnect));
                timeText.setText(getString(R.string.label_text_now));
                updateSignal(signal);
                // The tag-shaped signal image is only shown while FindMe (feature 1) is active.
                if (shareeTag.getFeature() == 1) {
                    updateTagSignal(signal, isBridge);
                }
            }
        });
    }

    /**
     * Runs when nobody holds a shared tag: the ring goes gray, the picture grays out and a refresh
     * is scheduled for one minute later.
     */
    public void onNoOneConnected() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("Connected by", "No one");

                tagName = (String) ownerTag.getProperty("name");
                tagColor = (String) ownerTag.getProperty("color");

                setTagColor(tagImage, tagColor);
                nameText.setText(tagName);
                connectedByOwner = false;
                scheduleDefaultRefresh();

                strokeDrawable = (GradientDrawable) bridgeCornersImage.getBackground();
                Log.e("GRAY", "updateConnectedByNone");
                strokeDrawable.setStroke(20, Color.GRAY);

                // Falls back to 0 when the owner tag has no timestamp. formatLastSeen(0) counts
                // from 1970, which is more than 5000 days, so the caption is then empty.
                int lastSeen = ownerTag.getProperty("lastConnectionUpdated") != null ? new BigDecimal(ownerTag.getProperty("lastConnectionUpdated").toString()).intValue() : 0;
                String date = formatLastSeen(lastSeen);
                timeText.setText(date);
                FoboApplication.instance.getBitmapHelper().setGrayscale(tagImage, true);
                batteryImage.setImageResource(R.drawable.btr_gray);
                signalImage.setImageResource(R.drawable.bar_0);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 carries a photo written to airpair + ".jpeg" in the app's external files
        // folder, read back through the app's FileProvider authority.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                File picToUploadFile = new File(FoboApplication.instance.getExternalFilesDir(null), airpair + ".jpeg");
                Uri imgUri = FileProvider.getUriForFile(getActivity(), "com.norrarix.fobobridge.provider", picToUploadFile);

                Bitmap photo = null;
                try {
                    InputStream image_stream = getActivity().getContentResolver().openInputStream(imgUri);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The decoder uses powers of two and rounds 3 down to 2, so a 4000x3000 photo
                    // decodes at 2000x1500.
                    options.inSampleSize = 3;
                    photo = BitmapFactory.decodeStream(image_stream, null, options);
                    image_stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The scaled, upright result overwrites the same file name the photo was read
                // from; if decoding failed, photo is still null here.
                saveTagPhoto(photo, picToUploadFile.getAbsolutePath(), airpair + ".jpeg");
            }
        }
    }

    /**
     * Makes a square copy: the side is the width divided by compressRatio when the image is wider
     * than the screen, otherwise the height divided by it. With a 1080 px screen, a 2000x1500
     * image and ratio 3 gives 666x666, so the aspect ratio is not kept.
     */
    public Bitmap loadScaledBitmap(Bitmap image, String path, int compressRatio) throws IOException {
        Bitmap resizeImage = image;

        int widthSize = image.getWidth();
        int heightSize = image.getHeight();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        int bitmapSize;
        if (widthSize > width) {
            bitmapSize = widthSize / compressRatio;
        } else {
            bitmapSize = heightSize / compressRatio;
        }

        resizeImage = Bitmap.createScaledBitmap(resizeImage, bitmapSize, bitmapSize, false);

        Uri uri = Uri.fromFile(new File(path));
        String scheme = uri.getScheme();
        // A content URI would carry its rotation in the provider's "orientation" column.
        if (scheme.equals("content")) {
            String[] orientationColumn = {"orientation"};
            Cursor cur = getActivity().getContentResolver().query(uri, orientationColumn, null, null, null);
            if (cur.moveToFirst()) {
                int orientation = cur.getInt(0);
                cur.close();
                resizeImage = rotateBitmap(resizeImage, orientation);
            }
        } else {
            // For files, the EXIF orientation tag picks 90, 180 or 270 degrees; any other value,
            // including a missing tag, leaves the image as is.
            int imgRotation = ExifInterface.ORIENTATION_NORMAL;
            ExifInterface exif = new ExifInterface(path);
            imgRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Log.e("Rotate", "Rotate: " + imgRotation);
            switch (imgRotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    // Rotation happens after scaling; the image is already square, so its size
                    // does not change.
                    resizeImage = rotateBitmap(resizeImage, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    resizeImage = rotateBitmap(resizeImage, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    resizeImage = rotateBitmap(resizeImage, 270);
                    break;
            }
        }

        return resizeImage;
    }

    private static Bitmap rotateBitmap(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // The matrix rotates the whole bitmap, and filtering smooths the resampled pixels.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    public void saveTagPhoto(Bitmap image, String path, String fname) {
        try {
            // Reuses the scaling path with ratio 3, then writes JPEG at quality 55. An IOException
            // ends the save without reporting anything and leaves any earlier file as it was.
            Bitmap rotatedScaledBitmap = loadScaledBitmap(image, path, 3);
            File picToUploadFile = new File(FoboApplication.instance.getExternalFilesDir(null), fname);
            FileOutputStream stream = new FileOutputStream(picToUploadFile);
            rotatedScaledBitmap.compress(Bitmap.CompressFormat.JPEG, 55, stream);
            stream.close();
        } catch (IOException e) {

        }
    }

    /**
     * Posts to the battery view so it can be called from any thread. Bridge readings use fixed
     * steps, e.g. 2790 is at least 2780 and shows btr_75; other tags use 25-point bands, e.g. 60
     * shows btr_75.
     */
    public void updateBattery(final int battery) {
        batteryImage.post(new Runnable() {
            @Override
            public void run() {
                Log.e("battery ui", battery + "");
                if (isBridge) {
                    if (battery >= 2840) {
                        batteryImage.setImageResource(R.drawable.btr_100);
                    } else if (battery >= 2780) {
                        batteryImage.setImageResource(R.drawable.btr_75);
                    } else if (battery >= 2680) {
                        batteryImage.setImageResource(R.drawable.btr_50);
                    } else if (battery >= 2300) {
                        batteryImage.setImageResource(R.drawable.btr_25);
                    } else {
                        batteryImage.setImageResource(R.drawable.btr_0);
                    }
                } else {
                    // The non-bridge scale has no empty icon: anything under 25, including
                    // negatives, shows btr_25, and 75 or more shows btr_100.
                    if (battery < 25) {
                        batteryImage.setImageResource(R.drawable.btr_25);
                    } else if (battery < 50 && battery >= 25) {
                        batteryImage.setImageResource(R.drawable.btr_50);
                    } else if (battery < 75 && battery >= 50) {
                        batteryImage.setImageResource(R.drawable.btr_75);
                    } else {
                        batteryImage.setImageResource(R.drawable.btr_100);
                    }
                }
            }
        });
    }

    /**
     * Five bars in 10 dB steps: -65 fails the -60 test but passes the -70 test and shows bar_3;
     * anything below -80 shows bar_1.
     */
    public void updateSignal(final int rssi) {
        signalImage.post(new Runnable() {
            @Override
            public void run() {
                if (rssi >= -50) { //signal 5 - xtr close

                    signalImage.setImageResource(R.drawable.bar_5);
                } else if (rssi >= -60) { //signal 4 - very close
                    signalImage.setImageResource(R.drawable.bar_4);
                } else if (rssi >= -70) { //signal 3 - close
                    signalImage.setImageResource(R.drawable.bar_3);
                } else if (rssi >= -80) { //signal 2 - near
                    signalImage.setImageResource(R.drawable.bar_2);
                } else { //signal 1 - far
                    signalImage.setImageResource(R.drawable.bar_1);
                }
            }
        });

    }

    /**
     * Posted so listener threads can call it; the status codes follow safezoneStatus.
     */
    public void updateSafezone(final int status) {
        safezoneImage.post(new Runnable() {
            @Override
            public void run() {
                if (status == 1)
                    safezoneImage.setImageResource(R.drawable.sz_on);
                else if (status == 2)
                    safezoneImage.setImageResource(R.drawable.sz_off);
                else
                    safezoneImage.setImageResource(R.drawable.sz_none);
            }
        });
    }


    /**
     * Same bands as updateSignal but for the FindMe tag image: -55 shows fbar_4, and -50 or
     * stronger reaches the last branch and shows fbar_5.
     */
    public void updateTagSignal(final int rssi, final Boolean isBridge) {
        tagSignalImage.post(new Runnable() {
            @Override
            public void run() {
                if (rssi < -80) { //signal 1 - far
                    tagSignalImage.setImageResource(R.drawable.fbar_1);
                } else if (rssi < -70 && rssi >= -80) { //signal 2 - near
                    tagSignalImage.setImageResource(R.drawable.fbar_2);
                } else if (rssi < -60 && rssi >= -70) { //signal 3 - close
                    tagSignalImage.setImageResource(R.drawable.fbar_3);
                } else if (rssi < -50 && rssi >= -60) { //signal 4 - very close
                    tagSignalImage.setImageResource(R.drawable.fbar_4);
                } else { //signal 5 - xtr close
                    tagSignalImage.setImageResource(R.drawable.fbar_5);
                }
            }
        });
    }


    //Calculate time past based on disconnection
    public String formatLastSeen(int time) {
        //Get disconnection period in seconds
        long seconds = (new Date().getTime() / 1000) - time;
        //Convert to min
        long minutes = seconds / 60; //min
        long hours = minutes / 60; //hour
        long days = 0;
        String date = "";
        // Below one hour the caption shows minutes, e.g. 3,599 seconds is 59 minutes ago.
        if (hours > 0) {
            days = hours / 24; //day
            // 48 or more hours give days, e.g. 50 hours is 2 days ago; 1 to 23 hours show hours.
            if (days > 0) {
                // 5000 days or more leave the caption empty, which is what a zero or missing
                // timestamp produces.
                if (days < 5000)
                    date = Long.toString(days) + getString(R.string.label_text_day_ago);
            } else
                date = Long.toString(hours) + getString(R.string.label_text_hour_ago); //max is 24 hours
        } else
            date = Long.toString(minutes) + getString(R.string.label_text_min_ago); //max is 60 minutes

        // The day, hour and minute words come from string resources appended after the number.
        return date;
    }

    public void deregisterOwnerCallback() {
        if (ownerTag != null) {
            Log.e("Action", "deregistertagcallback" + airpair);
            // Releases the owned tag's listener hold; a later registerOwnerCallback attaches a
            // fresh listener.
            ownerTag.release();
        }
    }

    public void registerOwnerCallback() {
        // Looks the tag up again each time, so a listener is never attached to a stale document.
        tagManager = FoboApplication.instance.getAuthHelper().getDatabase();
        airpair = getArguments().getString("airpair");
        ownerTag = tagManager.getTag(airpair, false);
        Log.e("action", "RegisterCallback " + airpair + " " + isAdded() + getActivity());
        // Registration needs an attached fragment with a live activity, because the listener opens
        // dialogs and reads resources; otherwise the needs flag defers it to onResume.
        if (ownerTag != null && isAdded() && getActivity() != null) {
            Log.e("Action", "registertagcallback" + airpair);

            if (ownerTag.getProperty("type").toString().equals("max"))
                isBridge = false;
            else
                isBridge = true;

            // Paints the safezone at registration time instead of waiting for the first change
            // event.
            safezoneStatus = ownerTag.getProperty("safezoneStatus") != null ? (int) ownerTag.getProperty("safezoneStatus") : 0;

            updateSafezone(safezoneStatus);

            ownerTag.setListener(new TagModel.TagEventListener() {
                @Override
                public void onConnected() {
                    // A connection that arrives while an alert is pending closes the FindMe
                    // dialog. Under PromptMe (feature 3) it warns with the lastConnected time,
                    // unless an SOS dialog is open or the tag is inside its safezone (status 1).
                    if (ownerTag.isAlertPending()) {
                        safezoneStatus = ownerTag.getProperty("safezoneStatus") != null ? (int) ownerTag.getProperty("safezoneStatus") : 0;
                        DialogManager.dismissFindMeDialog();
                        if (ownerTag.getFeature() == 3) {

                            if (sosDialog == null) {

                                if (safezoneStatus != 1) {
                                    // lastConnected is stored in seconds, so it is multiplied by
                                    // 1000 for Date.
                                    String date = dateFormat.format(new Date(Long.valueOf(ownerTag.getProperty("lastConnected").toString()) * 1000));
                                    DialogManager.showWarningDialog(getActivity(),
                                            getString(R.string.dialog_title_warning),
                                            String.format(getString(R.string.error_connect), tagName) + "(" + airpair + ") " + date, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    RingtonePlayer.stopSound();
                                                    FoboApplication.instance.getNotificationHelper().cancelByAirpair((String) ownerTag.getProperty("airpair"));
                                                }

                                            });
                                }
                            }
                        }
                        // The pending flag is cleared even when no dialog was shown, so the same
                        // alert does not fire again on the next event.
                        ownerTag.setAlertPending(false);
                    }

                    // If the tag has left feature 1 while the page still shows FindMe, the page
                    // returns to the saved mode.
                    if ((ownerTag.getFeature() != 1) && currentFunction.equals("FindMe")) {
                        updateFunction(previousFunction, "FindMe");
                    }

                    updateOwnerState(true);
                }

                @Override
                public void onDisconnected() {
                    // Only "owner_disconnected" means the tag is really unreachable;
                    // "sharee_disconnected" means a sharee has it, and that is painted as held.
                    String status = FoboApplication.instance.getShareeHelper().getShareStatus(ownerTag);

                    if (status.equals("owner_disconnected")) {
                        if (ownerTag.isAlertPending()) {

                            safezoneStatus = ownerTag.getProperty("safezoneStatus") != null ? (int) ownerTag.getProperty("safezoneStatus") : 0;
                            if (sosDialog == null) {
                                if (safezoneStatus != 1) {
                                    DialogManager.dismissFindMeDialog();
                                    // The disconnect warning adds the lastDisconnected time when
                                    // one is stored and omits the date when none is.
                                    if (ownerTag.getProperty("lastDisconnected") != null) {
                                        String date = dateFormat.format(new Date(Long.valueOf(ownerTag.getProperty("lastDisconnected").toString()) * 1000));
                                        DialogManager.showWarningDialog(getActivity(),
                                                getString(R.string.dialog_title_warning),
                                                String.format(getString(R.string.error_disconnect), tagName) + "(" + airpair + ") " + date,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        RingtonePlayer.stopSound();
                                                        FoboApplication.instance.getNotificationHelper().cancelByAirpair((String) ownerTag.getProperty("airpair"));
                                                    }
                                                });
                                    } else {
                                        DialogManager.showWarningDialog(getActivity(),
                                                getString(R.string.dialog_title_warning),
                                                String.format(getString(R.string.error_disconnect), tagName) + "(" + airpair + ")",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        RingtonePlayer.stopSound();
                                                        FoboApplication.instance.getNotificationHelper().cancelByAirpair((String) ownerTag.getProperty("airpair"));
                                                    }
                                                });
                                    }
                                }
                            }
                            ownerTag.setAlertPending(false);
                        }
                        if ((ownerTag.getFeature() != 1) && currentFunction.equals("FindMe")) {
                            updateFunction(previousFunction, "FindMe");
                        }
                        Log.e("GRAY", "owner_disconnected DISCONNECTED");
                        // Repaints gray with the newest known last-seen time; updateOwnerState
                        // also schedules the refresh.
                        updateOwnerState(false);


                    } else if (status.equals("sharee_disconnected")) {
                        // A sharee now holds the tag: blue ring, colour picture, the sharee's
                        // battery, zero signal bars and no pending timer.
                        connectedByOwner = true;
                        String shareeName = status;
                        if (shareeName.length() > 18)
                            shareeName = shareeName.substring(0, 18) + "...";

                        timeText.setText(String.format(getString(R.string.fobo_share_sharee), shareeName));
                        if (refreshTimer != null) {
                            refreshTimer.cancel();
                            refreshTimer.purge();
                        }
                        strokeDrawable = (GradientDrawable) bridgeCornersImage.getBackground();
                        strokeDrawable.setStroke(20, getResources().getColor(R.color.colorblue));
                        FoboApplication.instance.getBitmapHelper().setGrayscale(tagImage, false);
                        if (shareeRecord == null) {
                            ArrayList<WatchedDocument> sessions = ownerTag.getShareSessions();
                            for (int i = 0; i < sessions.size(); i++) {
                                if (sessions.get(i).getProperty("airpair") != null && sessions.get(i).getProperty("airpair").equals(airpair)) {
                                    shareeRecord = sessions.get(i);
                                    break;
                                }
                            }
                        }

                        battery = shareeRecord.getProperty("battery") != null ? ((Integer) shareeRecord.getProperty("battery")).intValue() : 3000;
                        updateBattery(battery);
                        signalImage.setImageResource(R.drawable.bar_0);
                    }

                    // Every disconnect schedules a recheck one minute later, whichever branch ran.
                    scheduleDefaultRefresh();
                }

                @Override
                public void onReset() {
                    Log.e("Status", "ReleaseSuccessful");
                }

                //signal
                @Override
                public void onRssiUpdated(int rssi) {
                    // The tag-shaped bars only update while FindMe (feature 1) is active; the
                    // header bars always do.
                    if (ownerTag.getFeature() == 1)
                        updateTagSignal(rssi, isBridge);
                    updateSignal(rssi);

                }

                //when dont move me alert
                @Override
                public void onDontMoveStarted(long date) {
                    // Movement alerts only shake the page when DontMoveMe (feature 2) is active
                    // and no SOS dialog is open.
                    if (ownerTag.getFeature() == 2 && sosDialog == null)
                        shakeLayout(tagFrame, R.string.error_dont_move, date);
                }

                @Override
                public void onDontMoveDisconnect() {
                    if (ownerTag.getFeature() == 2 && sosDialog == null)
                        shakeLayout(tagFrame, R.string.error_dont_move_disconnect, 0);
                }

                @Override
                public void onBatteryUpdated(int battery) {
                    Log.e("Battery", battery + nameText.getText().toString());
                    updateBattery(battery);
                }

                @Override
                public void onSafezoneChanged(int status) {
                    updateSafezone(status);
                }

                @Override
                public void onRingingChanged(final Boolean ringing) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ringing) {
                                if (sosDialog == null) {
                                    // Opens at most one SOS dialog, because it only opens when
                                    // sosDialog is null. When the dialog reports SOS with type 0,
                                    // the page drops the dialog reference, returns to the saved
                                    // mode and stops the SOS.
                                    sosDialog = DialogManager.showSosDialog(getActivity(), airpair, ownerTag.getFeature(), 15, 0, isShareeTag, null, new SosDialog.SosStateListener() {
                                        @Override
                                        public void onSosChanged(boolean isSos) {
                                            if (isSos && FoboApplication.instance.getSosHelper().getSosType() == 0) {
                                                sosDialog = null;
                                                updateFunction(previousFunction, "SosMe");
                                                FoboApplication.instance.getSosHelper().stopSos(3);
                                            }
                                        }
                                    });
                                }

                            } else {
                                // When ringing stops, the SosMe highlight gives way to the saved
                                // mode.
                                sosDialog = null;
                                updateFunction(previousFunction, "SosMe");
                            }
                        }
                    });
                }

                @Override
                public void onLockChanged(Boolean locked) {
                    // A lock change updates the DontMoveMe view and cancels whichever ten-second
                    // timeout is waiting.
                    updateDontMoveMeView(locked);
                }

                @Override
                public void onAlertTime(final int time) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The alert is marked handled before the dialog opens; the time
                            // arrives in seconds.
                            ownerTag.setAlertPending(false);
                            String date = dateFormat.format(new Date(Long.valueOf(time) * 1000));

                            DialogManager.showWarningDialog(getActivity(),
                                    getString(R.string.dialog_title_warning),
                                    String.format(getString(R.string.sharee_disconnected_dialog), tagName) + "(" + airpair + ") " + date,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            RingtonePlayer.stopSound();
                                            FoboApplication.instance.getNotificationHelper().cancelByAirpair((String) ownerTag.getProperty("airpair"));
                                        }
                                    });
                        }
                    });
                }

                @Override
                public void onPreFunctionChanged(final String preFunction) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Log.e("FindMeStop", preFunction + " vs " + FoboApplication.instance.getStringPreference(airpair + "_PRE_FUNCTION", "RemindMe"));
                            // Leaves FindMe for the function the tag reports, animating the frame
                            // back.
                            updateFunction(preFunction, "FindMe");
                        }
                    });
                }

                //ringing and stopping
                @Override
                public void onRingingStarted(Boolean ringing) {
                    // A ringing start shows a dialog whose button stops FindMe and clears this
                    // tag's notification; ringing is reset right after the dialog opens, and a
                    // stop only clears the flags.
                    if (ringing) {
                        DialogManager.showWarningDialog(getActivity(), getString(R.string.label_title_congratulation),
                                getString(R.string.fobo_button_find_phone_message_2),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ownerTag.stopFindMe();
                                        FoboApplication.instance.getNotificationHelper().cancelByAirpair((String) ownerTag.getProperty("airpair"));
                                    }
                                });
                        ownerTag.setRinging(false);

                    } else {
                        ownerTag.setAlertPending(false);
                        ownerTag.setRinging(false);
                    }
                }

                @Override
                public void onSensitivityFar() {
                    DialogManager.showWarningDialog(getActivity(),
                            getString(R.string.dialog_title_warning),
                            String.format(getString(R.string.error_sensitivity_far), tagName),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    RingtonePlayer.stopSound();
                                    FoboApplication.instance.getNotificationHelper().cancelByAirpair((String) ownerTag.getProperty("airpair"));
                                }
                            });
                    // Both the pending and sensitivity flags are cleared as soon as the warning
                    // opens.
                    ownerTag.setAlertPending(false);
                    ownerTag.setSensitivityAlert(false);

                }

                //for ui updates
                @Override
                public void onSharingChanged(final Boolean connected, final String sharee) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The session record is needed below for the sharee's battery and
                            // last-seen values.
                            if (shareeRecord == null) {
                                ArrayList<WatchedDocument> sessions = ownerTag.getShareSessions();
                                for (int i = 0; i < sessions.size(); i++) {
                                    if (sessions.get(i).getProperty("airpair") != null && sessions.get(i).getProperty("airpair").equals(airpair)) {
                                        shareeRecord = sessions.get(i);
                                        break;
                                    }
                                }
                            }
                            // connected means a sharee took the tag: blue ring and the sharee's
                            // name, truncated to 18 characters plus "...". Otherwise the page
                            // paints gray with the sharee's last connection time and schedules a
                            // refresh.
                            if (connected) {

                                Log.e("Connected by", "Sharee");
                                connectedByOwner = true;
                                String shareeName = sharee;
                                if (shareeName.length() > 18)
                                    shareeName = shareeName.substring(0, 18) + "...";

                                timeText.setText(String.format(getString(R.string.fobo_share_sharee), shareeName));
                                if (refreshTimer != null) {
                                    refreshTimer.cancel();
                                    refreshTimer.purge();
                                }
                                strokeDrawable = (GradientDrawable) bridgeCornersImage.getBackground();
                                strokeDrawable.setStroke(20, getResources().getColor(R.color.colorblue));
                                battery = shareeRecord.getProperty("battery") != null ? ((Integer) shareeRecord.getProperty("battery")).intValue() : 3000;
                                updateBattery(battery);
                                signalImage.setImageResource(R.drawable.bar_0);
                                FoboApplication.instance.getBitmapHelper().setGrayscale(tagImage, false);
                                ownerTag.setAlertPending(false);

                            } else {
                                Log.e("Connected by", "No one");
                                connectedByOwner = false;
                                strokeDrawable = (GradientDrawable) bridgeCornersImage.getBackground();
                                Log.e("GRAY", "MASTER onConnectionStatusChanged");
                                strokeDrawable.setStroke(20, Color.GRAY);

                                // A missing timestamp falls back to now, which shows as 0 minutes
                                // ago.
                                if (shareeRecord.getProperty("lastConnectionUpdated") != null)
                                    lastSeen = new BigDecimal(shareeRecord.getProperty("lastConnectionUpdated").toString()).intValue();
                                else
                                    lastSeen = (int) (System.currentTimeMillis() / 1000L);

                                scheduleDefaultRefresh();

                                String date = formatLastSeen(lastSeen);
                                timeText.setText(date);

                                batteryImage.setImageResource(R.drawable.btr_gray);
                                signalImage.setImageResource(R.drawable.bar_0);
                                FoboApplication.instance.getBitmapHelper().setGrayscale(tagImage, true);

                            }
                        }
                    });

                }

            });


        } else {
            // Retried once from onResume; the flag is cleared there before the retry.
            needsOwnerRegistration = true;
        }
    }

    public void deregisterShareeCallback() {
        if (shareeTag != null) {
            Log.e("Action", "deregisterShareeTagConnection" + airpair);
            // Drops both callbacks so a paused page gets no events; registerShareeCallback adds
            // new ones.
            shareeTag.unregisterConnectionCallback();
            shareeTag.unregisterStatusCallback();
        }
    }

    public void registerShareeCallback() {
        // Rebuilds the share key from the current user and the airpair argument, then reaches the
        // tag through the share record.
        String userId = FoboApplication.instance.getAuthHelper().getEmail();
        airpair = getArguments().getString("airpair");
        shareeTag = ShareeTag.obtainTag("SHARE::" + airpair + "::" + userId);
        ownerTag = shareeTag.getTag();
        Log.e("action", "RegisterCallback " + shareeTag + " " + isAdded());
        // Both documents and an attached fragment are required; otherwise the needs flag defers
        // the registration to onResume.
        if (ownerTag != null && shareeTag != null && isAdded() && getActivity() != null) {
            Log.e("Action", "registertagcallback" + airpair);

            safezoneStatus = shareeTag.getProperty("safezoneStatus") != null ? (int) shareeTag.getProperty("safezoneStatus") : 0;

            updateSafezone(safezoneStatus);

            shareeTag.registerStatusCallback(new ShareeTag.ShareeStatusCallback() {
                @Override
                public void onOwnerConnected() {
                    TagDetailFragment.this.onOwnerConnected();
                }

                @Override
                public void onOthersConnected() {
                    onOtherConnected();
                }

                @Override
                public void onNoOneConnected() {
                    TagDetailFragment.this.onNoOneConnected();
                }

                @Override
                public void onShareeConnected() {
                    TagDetailFragment.this.onShareeConnected();
                }

                @Override
                public void onConnectionChanged(boolean connected) {
                    updateShareeState(connected);
                }
            });

            //Set up connection status
            shareeTag.registerConnectionCallback(new ShareeTag.ShareeConnectionCallback() {
                @Override
                public void onConnected() {
                    connectedByOwner = true;
                    // Only an alert raised by the owner side leads to a connect warning, and only
                    // under PromptMe (feature 3), with no SOS dialog open and outside the
                    // safezone.
                    if (shareeTag.isOwnerAlerting()) {
                        safezoneStatus = shareeTag.getProperty("safezoneStatus") != null ? (int) shareeTag.getProperty("safezoneStatus") : 0;
                        DialogManager.dismissFindMeDialog();
                        connectionLabel = "Connect";

                        if (shareeTag.getFeature() == 3) {

                            if (sosDialog == null) {

                                if (safezoneStatus != 1) {

                                    // The sharee's lastConnectionUpdated, in seconds, supplies the
                                    // dialog time.
                                    String date = dateFormat.format(new Date(Long.valueOf(shareeTag.getProperty("lastConnectionUpdated").toString()) * 1000));
                                    DialogManager.showWarningDialog(getActivity(),
                                            getString(R.string.dialog_title_warning),
                                            String.format(getString(R.string.error_connect), tagName) + "(" + airpair + ") " + date, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    RingtonePlayer.stopSound();
                                                    FoboApplication.instance.getNotificationHelper().cancelByAirpair((String) shareeTag.getProperty("airpair"));
                                                }

                                            });
                                }
                            }
                        }
                        shareeTag.setAlerting(false);
                    }

                    if ((shareeTag.getFeature() != 1) && currentFunction.equals("FindMe")) {
                        updateFunction(previousFunction, "FindMe");
                    }

                    // Repaints through updateShareeState, which reloads both documents before
                    // painting.
                    updateShareeState(true);
                }

                @Override
                public void onDisconnected() {
                    Log.e("onDisonnected:", "Has notification?" + shareeTag.isOwnerAlerting());
                    // A disconnect with the owner alerting warns unless an SOS dialog is open or
                    // the tag is inside its safezone, and then clears the alerting flag.
                    if (shareeTag.isOwnerAlerting()) {
                        safezoneStatus = shareeTag.getProperty("safezoneStatus") != null ? (int) shareeTag.getProperty("safezoneStatus") : 0;

                        connectionLabel = "Disconnect";
                        if (sosDialog == null)
                            if (safezoneStatus != 1) {
                                DialogManager.dismissFindMeDialog();
                                String date = dateFormat.format(new Date(Long.valueOf(shareeTag.getProperty("lastConnectionUpdated").toString()) * 1000));

                                DialogManager.showWarningDialog(getActivity(),
                                        getString(R.string.dialog_title_warning),
                                        String.format(getString(R.string.error_disconnect), tagName) + "(" + airpair + ") " + date,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                RingtonePlayer.stopSound();
                                                FoboApplication.instance.getNotificationHelper().cancelByAirpair((String) shareeTag.getProperty("airpair"));
                                            }
                                        });
                            }
                        shareeTag.setAlerting(false);
                    }
                    if (shareeTag.getFeature() != 1 && currentFunction.equals("FindMe")) {
                        updateFunction(previousFunction, "FindMe");
                    }

                    // The minute refresh and the gray repaint run whatever the alert state was.
                    scheduleDefaultRefresh();
                    updateShareeState(false);
                }

                @Override
                public void onRssiUpdated(int rssi) {
                    if (shareeTag.getFeature() == 1)
                        updateTagSignal(rssi, isBridge);
                    updateSignal(rssi);
                }


                //when dont move me in sharee tag type
                @Override
                public void onDontMoveStart(long date) {
                    // Same DontMoveMe gating as for owned tags: feature 2 and no SOS dialog.
                    if (shareeTag.getFeature() == 2 && sosDialog == null)
                        shakeLayout(tagFrame, R.string.error_dont_move, date);
                }

                @Override
                public void onDontMoveDisconnect() {
                    if (shareeTag.getFeature() == 2 && sosDialog == null)
                        shakeLayout(tagFrame, R.string.error_dont_move_disconnect, 0);
                }

                @Override
                public void onBatteryUpdated(int battery) {
                    Log.e("Battery", battery + nameText.getText().toString());
                    updateBattery(battery);

                }

                @Override
                public void onSafezoneChanged(int status) {
                    updateSafezone(status);
                }

                @Override
                public void onRingingChanged(final Boolean ringing) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ringing) {
                                // Opens the SOS dialog with the shared tag's feature; the listener
                                // ends SOS the same way the owned-tag path does.
                                sosDialog = DialogManager.showSosDialog(getActivity(), airpair, shareeTag.getFeature(), 15, 0, isShareeTag, null, new SosDialog.SosStateListener() {
                                    @Override
                                    public void onSosChanged(boolean isSos) {
                                        if (isSos && FoboApplication.instance.getSosHelper().getSosType() == 0) {
                                            sosDialog = null;
                                            updateFunction(previousFunction, "SosMe");
                                            FoboApplication.instance.getSosHelper().stopSos(3);
                                        }
                                    }
                                });
                            } else {
                                sosDialog = null;
                                updateFunction(previousFunction, "SosMe");
                            }
                        }
                    });
                }

                @Override
                public void onLockChanged(Boolean locked) {
                    updateDontMoveMeView(locked);
                }

                @Override
                public void onLastSeen(final int time) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            shareeTag.setAlerting(false);
                            String date = dateFormat.format(new Date(Long.valueOf(time) * 1000));

                            DialogManager.showWarningDialog(getActivity(),
                                    getString(R.string.dialog_title_warning),
                                    String.format(getString(R.string.owner_disconnected_dialog), tagName) + "(" + airpair + ") " + date,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            RingtonePlayer.stopSound();
                                            FoboApplication.instance.getNotificationHelper().cancelByAirpair((String) shareeTag.getProperty("airpair"));
                                        }
                                    });
                        }
                    });
                }

                @Override
                public void onPreFunctionChanged(final String preFunction) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Returns from FindMe to the function the tag reports.
                            updateFunction(preFunction, "FindMe");
                        }
                    });
                }

                @Override
                public void onRingChanged(Boolean ringing) {
                    // A ring start shows the dialog whose button stops ringing on the shared tag;
                    // either way the ringing flag is reset, and a stop also clears alerting.
                    if (ringing) {

                        DialogManager.showWarningDialog(getActivity(), getString(R.string.label_title_congratulation),
                                getString(R.string.fobo_button_find_phone_message_2),

                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        shareeTag.stopRinging();
                                        FoboApplication.instance.getNotificationHelper().cancelByAirpair((String) shareeTag.getProperty("airpair"));
                                    }
                                });
                        shareeTag.setRinging(false);
                    } else {
                        shareeTag.setAlerting(false);
                        shareeTag.setRinging(false);
                    }
                }

                @Override
                public void onSensitivityFar() {
                    DialogManager.showWarningDialog(getActivity(),
                            getString(R.string.dialog_title_warning),
                            String.format(getString(R.string.error_sensitivity_far), tagName),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    RingtonePlayer.stopSound();
                                    FoboApplication.instance.getNotificationHelper().cancelByAirpair((String) shareeTag.getProperty("airpair"));
                                }
                            });
                    // Clears both flags once the far-sensitivity warning is on screen.
                    shareeTag.setAlerting(false);
                    shareeTag.setSensitivityAlert(false);
                }
            });


        } else
            needsShareeRegistration = true;

    }

    /**
     * Applies a lock change from the tag. Locked means DontMoveMe took effect, so the button is
     * highlighted and the failure timeout is cancelled. Unlocked means DontMoveMe ended: the page
     * returns to FindMe with its dialog, or re-highlights the mode that was current.
     */
    public void updateDontMoveMeView(final Boolean dontMoved) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("UpdateView", "FROM Dontmoveme" + String.valueOf(dontMoved) + "Preclick:" + currentFunction);
                dontMoveMeRequested = true;
                // updateFunction is skipped when DontMoveMe is already current, so a repeat lock
                // event does not gray and re-highlight the same button.
                if (dontMoved) {
                    if (!currentFunction.equals("DontMoveMe"))
                        updateFunction("DontMoveMe", currentFunction);
                    handler.removeCallbacks(dontMoveMeDisabler);
                } else {
                    // currentFunction is FindMe when a FindMe tap arrived while DontMoveMe was
                    // active; the unlock now completes that switch, flipping the frame and opening
                    // the FindMe dialog.
                    if (currentFunction.equals("FindMe")) {
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.flip);
                        tagFrame.startAnimation(anim);
                        anim.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation arg0) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation arg0) {

                            }

                            @Override
                            public void onAnimationEnd(Animation arg0) {
                                tagImage.setVisibility(View.VISIBLE);
                                tagSignalImage.setVisibility(View.GONE);
                                if (isShareeTag)
                                    sharedTagIcon.setVisibility(View.VISIBLE);

                            }
                        });
                        GradientDrawable changeBackgroundImage = (GradientDrawable) dontMoveMeIcon.getBackground();
                        GradientDrawable changeBackgroundView = (GradientDrawable) dontMoveMeView.getBackground();

                        // Grays DontMoveMe and highlights FindMe directly, because
                        // updateFunction's DontMoveMe path left the buttons untouched.
                        changeBackgroundImage.setStroke(1, Color.parseColor("#cccccc"));
                        changeBackgroundView.setColor(Color.parseColor("#cccccc"));
                        dontMoveMeIcon.setEnabled(true);
                        dontMoveMeXIcon.setVisibility(View.GONE);


                        GradientDrawable changeBackgroundImage2 = (GradientDrawable) findMeIcon.getBackground();
                        GradientDrawable changeBackgroundView2 = (GradientDrawable) findMeView.getBackground();
                        changeBackgroundImage2.setStroke(1, getResources().getColor(R.color.colorPrimaryDark));
                        changeBackgroundView2.setColor(getResources().getColor(R.color.colorPrimaryDark));
                        findMeIcon.setEnabled(false);
                        findMeXIcon.bringToFront();
                        findMeXIcon.setVisibility(View.VISIBLE);
                        functionText.setText("FindMe");
                        if (isShareeTag) {
                            // A connected tag offers map or ring; ring sets feature 1 and flips to
                            // the signal image, and dismissing without ringing returns to the
                            // saved mode.
                            if (shareeTag.isConnected()) {
                                DialogManager.showFindMeDialog(getActivity(), getString(R.string.dialog_button_map),
                                        getString(R.string.dialog_button_ring),
                                        getString(R.string.label_text_disconnect_first),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                DialogManager.dismissFindMeDialog();
                                                Intent intent = new Intent(getActivity(), MapActivity.class);
                                                Bundle data = new Bundle(1);
                                                data.putString("bda", shareeTag.getProperty("bda").toString());
                                                data.putString("type", isBridge ? "bridge" : "max");
                                                data.putString("airpair", airpair);
                                                data.putBoolean("isShareeTag", isShareeTag);
                                                data.putString("preClick", previousFunction);
                                                intent.putExtras(data);
                                                startActivity(intent);
                                            }
                                        }, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                shareeTag.setFeature(1);
                                                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.flip);
                                                tagFrame.startAnimation(anim);
                                                anim.setAnimationListener(new Animation.AnimationListener() {

                                                    @Override
                                                    public void onAnimationStart(Animation arg0) {

                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animation arg0) {

                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animation arg0) {
                                                        tagSignalImage.setVisibility(View.VISIBLE);
                                                        sharedTagIcon.setVisibility(View.GONE);
                                                        tagImage.setVisibility(View.GONE);
                                                    }
                                                });
                                                DialogManager.dismissFindMeDialog();
                                            }
                                        }, new FindMeDialog.FindMeListener() {
                                            @Override
                                            public void onDismissed(boolean dismissed) {
                                                if (shareeTag.getFeature() != 1)
                                                    updateFunction(previousFunction, "FindMe");
                                            }
                                        });
                            } else {
                                // A disconnected tag offers its last connected location on the
                                // map, or Close, which resends the saved mode's feature.
                                DialogManager.showFindMeDialog(getActivity(), getString(R.string.dialog_button_map),
                                        getString(R.string.label_text_close),
                                        getString(R.string.label_text_last_connected_location),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                DialogManager.dismissFindMeDialog();
                                                Intent intent = new Intent(getActivity(), MapActivity.class);
                                                Bundle data = new Bundle(1);
                                                data.putString("bda", shareeTag.getProperty("bda").toString());
                                                data.putString("type", isBridge ? "bridge" : "max");
                                                data.putString("airpair", airpair);
                                                data.putBoolean("isShareeTag", isShareeTag);

                                                data.putString("preClick", previousFunction);
                                                intent.putExtras(data);
                                                startActivity(intent);
                                            }
                                        }, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                sendFunctionCommand(previousFunction, true);
                                                DialogManager.dismissFindMeDialog();
                                            }
                                        }, new FindMeDialog.FindMeListener() {
                                            @Override
                                            public void onDismissed(boolean dismissed) {
                                                updateFunction(previousFunction, "FindMe");
                                            }
                                        });
                            }
                        } else {
                            if (ownerTag.isConnected()) {
                                DialogManager.showFindMeDialog(getActivity(), getString(R.string.dialog_button_map),
                                        getString(R.string.dialog_button_ring),
                                        getString(R.string.label_text_disconnect_first),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                DialogManager.dismissFindMeDialog();
                                                Intent intent = new Intent(getActivity(), MapActivity.class);
                                                Bundle data = new Bundle(1);
                                                data.putString("bda", ownerTag.getProperty("bda").toString());
                                                data.putString("type", isBridge ? "bridge" : "max");
                                                data.putString("airpair", airpair);
                                                data.putBoolean("isShareeTag", isShareeTag);

                                                data.putString("preClick", previousFunction);
                                                intent.putExtras(data);
                                                startActivity(intent);
                                            }
                                        }, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                ownerTag.setFeature(1);
                                                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.flip);
                                                tagFrame.startAnimation(anim);
                                                anim.setAnimationListener(new Animation.AnimationListener() {

                                                    @Override
                                                    public void onAnimationStart(Animation arg0) {

                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animation arg0) {

                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animation arg0) {
                                                        tagSignalImage.setVisibility(View.VISIBLE);
                                                        tagImage.setVisibility(View.GONE);
                                                    }
                                                });
                                                DialogManager.dismissFindMeDialog();
                                            }
                                        }, new FindMeDialog.FindMeListener() {
                                            @Override
                                            public void onDismissed(boolean dismissed) {
                                                if (ownerTag.getFeature() != 1)
                                                    updateFunction(previousFunction, "FindMe");
                                            }
                                        });
                            } else {
                                DialogManager.showFindMeDialog(getActivity(), getString(R.string.dialog_button_map),
                                        getString(R.string.label_text_close),
                                        getString(R.string.label_text_last_connected_location),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                DialogManager.dismissFindMeDialog();
                                                Intent intent = new Intent(getActivity(), MapActivity.class);
                                                Bundle data = new Bundle(1);
                                                data.putString("bda", ownerTag.getProperty("bda").toString());
                                                data.putString("type", isBridge ? "bridge" : "max");
                                                data.putString("airpair", airpair);
                                                data.putBoolean("isShareeTag", isShareeTag);
                                                data.putString("preClick", previousFunction);
                                                intent.putExtras(data);
                                                startActivity(intent);
                                            }
                                        }, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                sendFunctionCommand(previousFunction, false);
                                                DialogManager.dismissFindMeDialog();
                                            }
                                        }, new FindMeDialog.FindMeListener() {
                                            @Override
                                            public void onDismissed(boolean dismissed) {
                                                updateFunction(previousFunction, "FindMe");
                                            }
                                        });
                            }
                        }
                    } else {

                        // Not FindMe: the unlock restores the button of the function that was
                        // current, e.g. "RemindMe" grays iv_dontmoveme and highlights iv_remindme.
                        // The id helpers lowercase names, so "DontmoveMe" still finds
                        // iv_dontmoveme.
                        String preClick = currentFunction;
                        ImageView imageView_Remove = (ImageView) rootView.findViewById(getImageViewId(getActivity(), "DontmoveMe"));
                        View view_Remove = rootView.findViewById(getViewId(getActivity(), "DontmoveMe"));

                        GradientDrawable changeBackgroundImage = (GradientDrawable) imageView_Remove.getBackground();
                        GradientDrawable changeBackgroundView = (GradientDrawable) view_Remove.getBackground();

                        changeBackgroundImage.setStroke(1, Color.parseColor("#cccccc"));
                        changeBackgroundView.setColor(Color.parseColor("#cccccc"));
                        imageView_Remove.setEnabled(true);

                        ImageView imageView_Add = (ImageView) rootView.findViewById(getImageViewId(getActivity(), preClick));
                        View view_add = rootView.findViewById(getViewId(getActivity(), preClick));

                        GradientDrawable changeBackgroundImage2 = (GradientDrawable) imageView_Add.getBackground();
                        GradientDrawable changeBackgroundView2 = (GradientDrawable) view_add.getBackground();
                        changeBackgroundImage2.setStroke(1, getResources().getColor(R.color.colorPrimaryDark));
                        changeBackgroundView2.setColor(getResources().getColor(R.color.colorPrimaryDark));
                        imageView_Add.setEnabled(false);
                        functionText.setText(preClick);

                        // RemindMe and PromptMe become the saved mode and are sent to the tag
                        // again; other modes are only sent when no mode has been saved yet.
                        if (preClick.toLowerCase().equals("promptme") || preClick.toLowerCase().equals("remindme")) {

                            previousFunction = preClick;
                            FoboApplication.instance.putStringPreference(airpair + "_PRE_FUNCTION", previousFunction);
                            if (isShareeTag)
                                sendFunctionCommand(preClick, true);
                            else
                                sendFunctionCommand(preClick, false);

                        } else {

                            if (previousFunction == null) {
                                previousFunction = "RemindMe";
                                FoboApplication.instance.putStringPreference(airpair + "_PRE_FUNCTION", previousFunction);
                                if (isShareeTag)
                                    sendFunctionCommand(preClick, true);
                                else
                                    sendFunctionCommand(preClick, false);
                            }
                        }
                        // Hides the DontMoveMe "x" overlay, since the lock is now off.
                        ImageView imageView_RemoveX = (ImageView) rootView.findViewById(getImageViewId(getActivity(), "dontmovemex"));
                        imageView_RemoveX.setVisibility(View.GONE);
                    }
                }
                // Either outcome means the tag answered, so the pending enable timeout and the
                // loading dialog are no longer needed.
                handler.removeCallbacks(dontMoveMeEnabler);
                DialogManager.dismissLoadingDialog();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();


        // Flags are cleared before retrying, so a second failure sets them again rather than
        // looping.
        if (needsOwnerRegistration) {
            needsOwnerRegistration = false;
            registerOwnerCallback();
        }

        if (needsShareeRegistration) {
            needsShareeRegistration = false;
            registerShareeCallback();
        }

        // A missing database means no signed-in session, so the page hands over to login and
        // closes its activity.
        tagManager = FoboApplication.instance.getAuthHelper().getDatabase();
        if (tagManager == null) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
            getActivity().finish();
        }
    }

    @Override
    public void onPause() {
        // The SOS dialog is dismissed before the listeners are dropped, so it does not outlive the
        // paused page; super.onPause runs last.
        if (shareeTag != null)
            shareeTag.unregisterStatusCallback();
        if (sosDialog != null) {
            sosDialog.dismiss();
            sosDialog = null;
        }
        deregisterOwnerCallback();
        deregisterShareeCallback();
        super.onPause();
    }

    /**
     * Bridge colours are black, white, red and pink; max colours add orange, blue and green, and
     * "pink" shows tag_maroon. "photo" loads the saved picture, while a null or unknown colour
     * keeps the current image.
     */
    public void setTagColor(ImageView tagImage, String color) {
        if (color != null) {
            if (isBridge) {
                if (color.equals("black")) {
                    tagImage.setImageResource(R.drawable.fbr_black);
                } else if (color.equals("white")) {
                    tagImage.setImageResource(R.drawable.fbr_white);
                } else if (color.equals("red")) {
                    tagImage.setImageResource(R.drawable.fbr_red);
                } else if (color.equals("pink")) {
                    tagImage.setImageResource(R.drawable.fbr_pink);
                } else if (color.equals("photo")) {
                    loadTagImage(tagImage, isBridge);
                }
            } else {
                if (color.equals("black")) {
                    tagImage.setImageResource(R.drawable.tag_black);
                } else if (color.equals("white")) {
                    tagImage.setImageResource(R.drawable.tag_white);
                } else if (color.equals("orange")) {
                    tagImage.setImageResource(R.drawable.tag_orange);
                } else if (color.equals("blue")) {
                    tagImage.setImageResource(R.drawable.tag_blue);
                } else if (color.equals("pink")) {
                    tagImage.setImageResource(R.drawable.tag_maroon);
                } else if (color.equals("green")) {
                    tagImage.setImageResource(R.drawable.tag_green);
                } else if (color.equals("photo")) {
                    loadTagImage(tagImage, isBridge);
                }
            }
        }
    }

    /**
     * Only re-registers once a view exists and the tag document was loaded; otherwise nothing
     * happens.
     */
    public void refreshOnResume() {
        if (rootView != null) {
            if (isShareeTag) {
                if (shareeTag != null) {
                    registerShareeCallback();
                }
            } else {
                if (ownerTag != null) {
                    registerOwnerCallback();
                }
            }
        }
    }


    public void scheduleDefaultRefresh() {
        // Schedules a recheck 60,000 ms, one minute, from now.
        Date scheduledTime = new Date(System.currentTimeMillis() + 60000);
        scheduleStatusTimer(scheduledTime);
    }

    /**
     * One-shot refresh at the given time on the Timer's own thread; a time already past runs at
     * once. The task posts to the UI thread only while the fragment is attached, then repaints the
     * owned or shared tag from its current connection flag.
     */
    public void scheduleStatusTimer(Date timestamp) {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }

        // Sets a timer at expiry time
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                if (getActivity() != null && isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("update", "Update start");
                            Log.e("isConnectedBy", String.valueOf(connectedByOwner));
                            if (isShareeTag) {
                                if (shareeTag != null) {
                                    if (shareeTag.isConnected())
                                        updateShareeState(true);
                                    else
                                        updateShareeState(false);
                                }

                            } else {
                                if (ownerTag != null) {
                                    if (ownerTag.isConnected()) {
                                        updateOwnerState(true);
                                    } else {
                                        Log.e("Gray", "Timer Disconnected");
                                        updateOwnerState(false);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }, timestamp
        );
    }

    /**
     * Repaints an owned tag. Views are looked up again from rootView each time, and the ring
     * follows the tag type. Disconnected uses the newest last-seen time and schedules a recheck;
     * connected cancels any recheck.
     */
    public void updateOwnerState(final Boolean isConnected) {
        if (getActivity() != null && isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    safezoneStatus = ownerTag.getProperty("safezoneStatus") != null ? (int) ownerTag.getProperty("safezoneStatus") : 0;

                    battery = ownerTag.getProperty("battery") != null ? ((Integer) ownerTag.getProperty("battery")).intValue() : 3000;
                    timeText = (TextView) rootView.findViewById(R.id.tvTime);

                    if (isBridge) {
                        bridgeCornersImage = (ImageView) rootView.findViewById(R.id.ivBridgeCorners);
                        strokeDrawable = (GradientDrawable) bridgeCornersImage.getBackground();
                    } else {
                        maxStatusImage = (ImageView) rootView.findViewById(R.id.isMaxStatus);
                        strokeDrawable = (GradientDrawable) maxStatusImage.getBackground();
                    }
                    if (!isConnected) {
                        Log.e("Status", "Disconnected");

                        int lastDisconnected = -1;
                        // Uses the first shared record with this airpair; a match without
                        // lastConnectionUpdated is not handled.
                        for (ShareeTag tag : ShareeTag.getTags()) {
                            if (tag != null && tag.getProperty("airpair") != null) {
                                if (tag.getProperty("airpair").equals(airpair)) {
                                    lastDisconnected = new BigDecimal(tag.getProperty("lastConnectionUpdated").toString()).intValue();
                                    break;
                                }
                            }
                        }

                        // The sharee's time wins when it is newer, e.g. sharee 1000 against owner
                        // 900 gives 1000. Otherwise the owner's lastConnectionUpdated is used, or
                        // lastConnected when that is missing.
                        if (lastDisconnected != -1 && (ownerTag.getProperty("lastConnectionUpdated") == null || lastDisconnected > new BigDecimal(ownerTag.getProperty("lastConnectionUpdated").toString()).intValue())) {
                            lastSeen = lastDisconnected;
                        } else {
                            BigDecimal lastTime = ownerTag.getProperty("lastConnectionUpdated") == null ? new BigDecimal(ownerTag.getProperty("lastConnected").toString()) : new BigDecimal(ownerTag.getProperty("lastConnectionUpdated").toString());
                            lastSeen = lastTime.intValue();
                        }

                        scheduleDefaultRefresh();

                        //change tag image to gray
                        FoboApplication.instance.getBitmapHelper().setGrayscale(tagImage, true);

                        strokeDrawable.setStroke(20, Color.GRAY);

                        Log.e("Last disconnected date:", new Date(lastSeen * 1000L).toLocaleString());
                        String date = formatLastSeen(lastSeen);
                        timeText.setText(date);
                        batteryImage.setImageResource(R.drawable.btr_gray);
                        signalImage.setImageResource(R.drawable.bar_0);

                        // Resets the FindMe image to no bars, and the FindMe dialog is closed
                        // because an unreachable tag cannot ring.
                        tagSignalImage.setImageResource(R.drawable.fbar_0);

                        DialogManager.dismissFindMeDialog();
                    } else {
                        Log.e("Status", "Connected");
                        FoboApplication.instance.getBitmapHelper().setGrayscale(tagImage, false);
                        strokeDrawable.setStroke(20, getResources().getColor(R.color.colorconnect));
                        timeText.setText(getString(R.string.label_text_now));
                        updateBattery(battery);
                        updateSignal(signal);
                        // Under FindMe (feature 1) the tag image shows the stored RSSI; any other
                        // feature closes a leftover FindMe dialog.
                        if (ownerTag.getFeature() == 1)
                            updateTagSignal(signal, isBridge);
                        else
                            DialogManager.dismissFindMeDialog();

                        //release timer
                        if (refreshTimer != null) {
                            refreshTimer.cancel();
                            refreshTimer.purge();
                        }
                    }
                    updateSafezone(safezoneStatus);
                }
            });
        }
    }

    /**
     * Repaints a shared tag. Arguments, documents and views are reloaded on each call so the
     * painting uses current documents. Painting needs both the share record and the tag; otherwise
     * nothing changes.
     */
    public void updateShareeState(final Boolean isConnected) {
        if (getActivity() != null && isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    isNew = getArguments().getBoolean("isNew");
                    isShareeTag = getArguments().getBoolean("isShareeTag");

                    String userId = FoboApplication.instance.getAuthHelper().getEmail();
                    if (!isNew) {
                        tagManager = FoboApplication.instance.getAuthHelper().getDatabase();
                        airpair = getArguments().getString("airpair");
                        if (isShareeTag) {
                            shareeTag = ShareeTag.obtainTag("SHARE::" + airpair + "::" + userId);
                            ownerTag = shareeTag.getTag();
                        } else {
                            ownerTag = tagManager.getTag(airpair, false);
                        }
                    }

                    if (shareeTag != null && ownerTag != null) {
                        safezoneStatus = shareeTag.getProperty("safezoneStatus") != null ? (int) shareeTag.getProperty("safezoneStatus") : 0;

                        // Last seen is the later of the owner's and the sharee's
                        // lastConnectionUpdated, e.g. 900 and 1000 give 1000; with neither stored
                        // it is 0, and the caption stays empty.
                        int lastDisconnected = 0;
                        if (ownerTag.getProperty("lastConnectionUpdated") != null) {
                            lastDisconnected = new BigDecimal(ownerTag.getProperty("lastConnectionUpdated").toString()).intValue();
                        }

                        int lastConnected = 0;
                        if (shareeTag.getProperty("lastConnectionUpdated") != null) {
                            lastConnected = new BigDecimal(shareeTag.getProperty("lastConnectionUpdated").toString()).intValue();
                        }

                        if (lastConnected > lastDisconnected)
                            lastSeen = lastConnected;
                        else
                            lastSeen = lastDisconnected;

                        battery = shareeTag.getProperty("battery") != null ? ((Integer) shareeTag.getProperty("battery")).intValue() : 3000;

                        timeText = (TextView) rootView.findViewById(R.id.tvTime);

                        bridgeCornersImage = (ImageView) rootView.findViewById(R.id.ivBridgeCorners);
                        strokeDrawable = (GradientDrawable) bridgeCornersImage.getBackground();

                        // Connected paints this device's live state with the colorconnect ring and
                        // cancels the recheck.
                        if (isConnected) {

                            Log.e("Status", "Sharee Connected");
                            FoboApplication.instance.getBitmapHelper().setGrayscale(tagImage, false);
                            strokeDrawable.setStroke(20, getResources().getColor(R.color.colorconnect));
                            tagName = (String) ownerTag.getProperty("name");
                            tagColor = (String) ownerTag.getProperty("color");

                            battery = shareeTag.getProperty("battery") != null ? ((Integer) shareeTag.getProperty("battery")).intValue() : 3000;
                            updateBattery(battery);
                            setTagColor(tagImage, tagColor);
                            nameText.setText(tagName);

                            connectedByOwner = true;
                            timeText.setText(getString(R.string.label_text_now));
                            updateSignal(signal);
                            if (shareeTag.getFeature() == 1) {
                                updateTagSignal(signal, isBridge);
                            }
                            if (refreshTimer != null) {
                                refreshTimer.cancel();
                                refreshTimer.purge();
                            }


                        } else {
                            // Disconnected grays the page, shows the last-seen age and schedules a
                            // one-minute recheck.
                            Log.e("Status", "Sharee Disconnected");

                            connectedByOwner = false;
                            tagName = (String) ownerTag.getProperty("name");
                            tagColor = (String) ownerTag.getProperty("color");

                            setTagColor(tagImage, tagColor);
                            nameText.setText(tagName);
                            scheduleDefaultRefresh();

                            FoboApplication.instance.getBitmapHelper().setGrayscale(tagImage, true);
                            Log.e("GRAY", "SHAREE UPDATE DISCONNECTED STATUS");
                            strokeDrawable.setStroke(20, Color.GRAY);

                            Log.e("Last disconnected date:", new Date(lastSeen * 1000L).toLocaleString());
                            String date = formatLastSeen(lastSeen);

                            timeText.setText(date);

                            batteryImage.setImageResource(R.drawable.btr_gray);
                            signalImage.setImageResource(R.drawable.bar_0);
                            tagSignalImage.setImageResource(R.drawable.fbar_0);
                        }
                        updateSafezone(safezoneStatus);
                    }
                }
            });
        }
    }

    /**
     * Shared pages always decode the photo from the tag document; owned pages only decode when no
     * cached bitmap exists for this airpair. The cached circular thumbnail is then displayed, and
     * any exception shows the stock black image for the tag type.
     */
    public void loadTagImage(ImageView tagImage, boolean isBridge) {
        Bitmap picture = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inSampleSize = FoboApplication.instance.getBitmapHelper().calculateInSampleSize(options, tagImage.getWidth(), tagImage.getMaxHeight());
        try {
            if (isShareeTag || FoboApplication.instance.getBitmapHelper().getBitmap(airpair) == null) {
                InputStream photoStream = ownerTag.getPhotoStream();
                picture = BitmapFactory.decodeStream(photoStream, null, options);
                FoboApplication.instance.getBitmapHelper().cacheCircularThumbnail(picture, airpair, isBridge);
            }
            picture = FoboApplication.instance.getBitmapHelper().getBitmap(airpair);
            Log.e("Camera", "camera found");
        } catch (Exception e) {
            if (isBridge)
                picture = BitmapFactory.decodeResource(getResources(), R.drawable.fbr_black);
            else
                picture = BitmapFactory.decodeResource(getResources(), R.drawable.tag_black);
            e.printStackTrace();

        }
        tagImage.setImageBitmap(picture);
    }


    public void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    public void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Each case starts from currentFunction; a null current function leaves most taps with no
        // effect.
        switch (view.getId()) {


            case R.id.iv_findmex:
            case R.id.iv_findme:

                if (currentFunction != null) {
                    // A second FindMe tap ends FindMe and returns to the saved mode; bridge tags
                    // also stop the alert on the tag.
                    if (currentFunction.equals("FindMe")) {

                        updateFunction(previousFunction, "FindMe");

                        if (isBridge) {
                            if (isShareeTag)
                                shareeTag.stopAlert();
                            else
                                ownerTag.stopBridgeFeature();
                        }

                    } else {
                        // While DontMoveMe is active no dialog opens; the updateFunction call
                        // below then takes its DontMoveMe release path, and the unlock event opens
                        // the FindMe dialog later.
                        if (!currentFunction.equals("DontMoveMe")) {
                            if (isShareeTag) {

                                if (shareeTag.isConnected()) {

                                    DialogManager.showFindMeDialog(getActivity(), getString(R.string.dialog_button_map),
                                            getString(R.string.dialog_button_ring),
                                            getString(R.string.label_text_disconnect_first),
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    DialogManager.dismissFindMeDialog();
                                                    Intent intent = new Intent(getActivity(), MapActivity.class);
                                                    Bundle data = new Bundle(1);
                                                    data.putString("bda", shareeTag.getProperty("bda").toString());
                                                    data.putString("type", isBridge ? "bridge" : "max");
                                                    data.putString("airpair", airpair);
                                                    data.putBoolean("isShareeTag", isShareeTag);

                                                    data.putString("preClick", previousFunction);
                                                    intent.putExtras(data);
                                                    startActivity(intent);
                                                }
                                            }, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // Ringing sets feature 1 and flips the frame to the
                                                    // signal image; dismissing the dialog returns to the
                                                    // saved mode unless feature 1 was set.
                                                    shareeTag.setFeature(1);
                                                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.flip);
                                                    tagFrame.startAnimation(anim);
                                                    anim.setAnimationListener(new Animation.AnimationListener() {

                                                        @Override
                                                        public void onAnimationStart(Animation arg0) {

                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animation arg0) {

                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animation arg0) {
                                                            tagSignalImage.setVisibility(View.VISIBLE);
                                                            sharedTagIcon.setVisibility(View.GONE);
                                                            tagImage.setVisibility(View.GONE);
                                                        }
                                                    });
                                                    DialogManager.dismissFindMeDialog();
                                                }
                                            }, new FindMeDialog.FindMeListener() {
                                                @Override
                                                public void onDismissed(boolean dismissed) {
                                                    if (shareeTag.getFeature() != 1)
                                                        updateFunction(previousFunction, "FindMe");

                                                }
                                            });
                                } else {
                                    DialogManager.showFindMeDialog(getActivity(), getString(R.string.dialog_button_map),
                                            getString(R.string.label_text_close),
                                            getString(R.string.label_text_last_connected_location),
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    DialogManager.dismissFindMeDialog();
                                                    Intent intent = new Intent(getActivity(), MapActivity.class);
                                                    Bundle data = new Bundle(1);
                                                    data.putString("bda", shareeTag.getProperty("bda").toString());
                                                    data.putString("type", isBridge ? "bridge" : "max");
                                                    data.putString("airpair", airpair);
                                                    data.putBoolean("isShareeTag", isShareeTag);

                                                    data.putString("preClick", previousFunction);
                                                    intent.putExtras(data);
                                                    startActivity(intent);
                                                }
                                            }, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // For an unreachable tag, Close resends the saved
                                                    // mode's feature to the tag.
                                                    sendFunctionCommand(previousFunction, true);
                                                    DialogManager.dismissFindMeDialog();
                                                }
                                            }, new FindMeDialog.FindMeListener() {
                                                @Override
                                                public void onDismissed(boolean dismissed) {
                                                    updateFunction(previousFunction, "FindMe");
                                                }
                                            });
                                }
                            } else {
                                if (ownerTag.isConnected()) {

                                    DialogManager.showFindMeDialog(getActivity(), getString(R.string.dialog_button_map),
                                            getString(R.string.dialog_button_ring),
                                            getString(R.string.label_text_disconnect_first),
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    DialogManager.dismissFindMeDialog();
                                                    Intent intent = new Intent(getActivity(), MapActivity.class);
                                                    Bundle data = new Bundle(1);
                                                    data.putString("bda", ownerTag.getProperty("bda").toString());
                                                    data.putString("type", isBridge ? "bridge" : "max");
                                                    data.putString("airpair", airpair);
                                                    data.putBoolean("isShareeTag", isShareeTag);

                                                    data.putString("preClick", previousFunction);
                                                    intent.putExtras(data);
                                                    startActivity(intent);
                                                }
                                            }, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    ownerTag.setFeature(1);
                                                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.flip);
                                                    tagFrame.startAnimation(anim);
                                                    anim.setAnimationListener(new Animation.AnimationListener() {

                                                        @Override
                                                        public void onAnimationStart(Animation arg0) {

                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animation arg0) {

                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animation arg0) {
                                                            tagSignalImage.setVisibility(View.VISIBLE);
                                                            tagImage.setVisibility(View.GONE);
                                                        }
                                                    });
                                                    DialogManager.dismissFindMeDialog();
                                                }
                                            }, new FindMeDialog.FindMeListener() {
                                                @Override
                                                public void onDismissed(boolean dismissed) {
                                                    if (ownerTag.getFeature() != 1)
                                                        updateFunction(previousFunction, "FindMe");

                                                }
                                            });

                                } else {
                                    DialogManager.showFindMeDialog(getActivity(), getString(R.string.dialog_button_map),
                                            getString(R.string.label_text_close),
                                            getString(R.string.label_text_last_connected_location),
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    DialogManager.dismissFindMeDialog();
                                                    Intent intent = new Intent(getActivity(), MapActivity.class);
                                                    Bundle data = new Bundle(1);
                                                    data.putString("bda", ownerTag.getProperty("bda").toString());
                                                    data.putString("type", isBridge ? "bridge" : "max");
                                                    data.putBoolean("isShareeTag", isShareeTag);
                                                    data.putString("airpair", airpair);
                                                    data.putString("preClick", previousFunction);
                                                    intent.putExtras(data);
                                                    startActivity(intent);
                                                }
                                            }, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    sendFunctionCommand(previousFunction, false);
                                                    DialogManager.dismissFindMeDialog();
                                                }
                                            }, new FindMeDialog.FindMeListener() {
                                                @Override
                                                public void onDismissed(boolean dismissed) {
                                                    updateFunction(previousFunction, "FindMe");
                                                }
                                            });
                                }
                            }
                        }
                        // Highlights FindMe with whichever function was current as the one to gray
                        // out.
                        updateFunction("FindMe", currentFunction);
                    }
                }
                break;

            case R.id.iv_dontmovemex:

                if (currentFunction != null) {
                    // The overlay either releases DontMoveMe or sends the DontMoveMe feature
                    // behind a loading dialog, without the ten-second timeout the main button
                    // arms.
                    if (currentFunction.toLowerCase().equals("dontmoveme")) {
                        updateFunction(previousFunction, "DontMoveMe");
                    } else {
                        DialogManager.showLoadingDialog(getActivity(), getString(R.string.enable_dont_move_me), null);
                        if (isShareeTag)
                            sendFunctionCommand("DontMoveMe", true);
                        else
                            sendFunctionCommand("DontMoveMe", false);
                    }
                }
                break;

            case R.id.iv_sosmex:
                if (currentFunction != null) {
                    // The overlay stops SOS with code 3 before restoring the saved mode, or
                    // switches to SosMe when it is not current.
                    if (currentFunction.toLowerCase().equals("sosme")) {
                        FoboApplication.instance.getSosHelper().stopSos(3);
                        updateFunction(previousFunction, "SosMe");
                    } else {
                        updateFunction("SosMe", currentFunction);
                    }
                }
                break;


            case R.id.iv_dontmoveme:
                // DontMoveMe needs a live connection; otherwise a wait-for-connection warning
                // shows and nothing changes.
                if (isShareeTag) {

                    if (shareeTag != null) {

                        if (shareeTag.isConnected()) {

                            dontMoveMeRequested = false;
                            if (currentFunction != null) {
                                if (currentFunction.toLowerCase().equals("dontmoveme")) {
                                    updateFunction(previousFunction, "DontMoveMe");
                                } else {

                                    DialogManager.showLoadingDialog(getActivity(), getString(R.string.enable_dont_move_me), null);
                                    sendFunctionCommand("DontMoveMe", true);
                                    // If no lock event arrives within 10,000 ms, the disabler
                                    // turns the DontMoveMe flag off and warns;
                                    // updateDontMoveMeView cancels it when the lock arrives.
                                    handler.postDelayed(dontMoveMeDisabler, 10000L);

                                }
                            }
                        } else {
                            DialogManager.showWarningDialog(getActivity(),
                                    getString(R.string.dialog_title_warning),
                                    getString(R.string.error_wait_connection), null);
                        }

                    }
                } else {
                    if (ownerTag != null) {
                        if (ownerTag.isConnected()) {
                            dontMoveMeRequested = false;
                            if (currentFunction != null) {
                                if (currentFunction.toLowerCase().equals("dontmoveme")) {
                                    updateFunction(previousFunction, "DontMoveMe");
                                } else {
                                    DialogManager.showLoadingDialog(getActivity(), getString(R.string.enable_dont_move_me), null);
                                    sendFunctionCommand("DontMoveMe", false);
                                    handler.postDelayed(dontMoveMeDisabler, 10000L);
                                }
                            }
                        } else {
                            DialogManager.showWarningDialog(getActivity(),
                                    getString(R.string.dialog_title_warning),
                                    getString(R.string.error_wait_connection), null);
                        }

                    }
                }
                break;

            case R.id.iv_sosme:
                // The saved mode's feature is sent before SOS starts, since sendFunctionCommand
                // writes nothing for SosMe.
                if (isShareeTag)
                    sendFunctionCommand(previousFunction, true);
                else
                    sendFunctionCommand(previousFunction, false);
                if (currentFunction != null) {
                    if (currentFunction.toLowerCase().equals("sosme")) {
                        updateFunction(previousFunction, "SosMe");

                    } else {

                        updateFunction("SosMe", currentFunction);
                        int helperCounter = 0;
                        // Counts accepted helpers by scanning every document in the database for a
                        // "helper" property and a "status" of "accepted".
                        Query query = FoboApplication.instance.getDatabaseHelper().getDatabase().createAllDocumentsQuery();
                        try {
                            for (Iterator<QueryRow> it = query.run(); it.hasNext(); ) {
                                QueryRow row = it.next();
                                Document doc = row.getDocument();
                                if (doc.getProperty("helper") != null && doc.getProperty("status").equals("accepted"))
                                    helperCounter++;
                            }
                        } catch (CouchbaseLiteException e) {
                            e.printStackTrace();
                        }

                        // With no helper, SOS cannot reach anyone, so the dialog offers to add
                        // one; cancelling returns to the saved mode.
                        if (helperCounter == 0) {
                            DialogManager.showConfirmDialog(getActivity(),
                                    getString(R.string.sos__add_helper),
                                    getString(R.string.dialog_button_ok),
                                    getString(R.string.sos_no_helper),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Intent intent = new Intent(getActivity(), HelperActivity.class);
                                            startActivity(intent);
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            updateFunction(previousFunction, "SosMe");
                                        }
                                    });

                        } else {
                            // With helpers, the SOS dialog opens with the tag's current feature;
                            // the listener ends SOS the same way as the ringing path.
                            if (isShareeTag) {
                                sosDialog = DialogManager.showSosDialog(getActivity(), airpair, shareeTag.getFeature(), 15, 0, isShareeTag, null, new SosDialog.SosStateListener() {
                                    @Override
                                    public void onSosChanged(boolean isSos) {

                                        if (isSos && FoboApplication.instance.getSosHelper().getSosType() == 0) {
                                            sosDialog = null;
                                            updateFunction(previousFunction, "SosMe");

                                            FoboApplication.instance.getSosHelper().stopSos(3);
                                        }
                                    }
                                });
                            } else {
                                sosDialog = DialogManager.showSosDialog(getActivity(), airpair, ownerTag.getFeature(), 15, 0, isShareeTag, null, new SosDialog.SosStateListener() {
                                    @Override
                                    public void onSosChanged(boolean isSos) {

                                        if (isSos && FoboApplication.instance.getSosHelper().getSosType() == 0) {
                                            sosDialog = null;
                                            updateFunction(previousFunction, "SosMe");
                                            FoboApplication.instance.getSosHelper().stopSos(3);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case R.id.iv_promptme:
                updateFunction("PromptMe", currentFunction);
                break;

            case R.id.iv_remindme:
                updateFunction("RemindMe", currentFunction);
                break;

            case R.id.tvFunction:
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Bitmap image;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Illustrations decode at half size; PNG is lossless, so the quality value of 50
                // has no effect.
                options.inSampleSize = 2;

                // The label text is the current function name, which picks the illustration and
                // help text; any other text shows nothing.
                String function = functionText.getText().toString();
                switch (function) {
                    case "FindMe":
                        image = BitmapFactory.decodeResource(getResources(),
                                R.drawable.find_me1, options);
                        image.compress(Bitmap.CompressFormat.PNG, 50, stream);
                        DialogManager.showInformationDialog(getActivity(),
                                getString(R.string.label_text_find_me),
                                stream,
                                getString(R.string.text_find_me_detail),
                                null);
                        break;
                    case "DontMoveMe":
                        image = BitmapFactory.decodeResource(getResources(),
                                R.drawable.dont_move_me1, options);
                        image.compress(Bitmap.CompressFormat.PNG, 50, stream);
                        DialogManager.showInformationDialog(getActivity(),
                                getString(R.string.label_text_dont_move_me),
                                stream,
                                getString(R.string.text_dont_move_me_detail),
                                null);
                        break;
                    case "PromptMe":
                        image = BitmapFactory.decodeResource(getResources(),
                                R.drawable.prompt_me1, options);
                        image.compress(Bitmap.CompressFormat.PNG, 50, stream);
                        DialogManager.showInformationDialog(getActivity(),
                                getString(R.string.label_text_prompt_me),
                                stream,
                                getString(R.string.text_prompt_me_detail),
                                null);
                        break;
                    case "SosMe":
                        image = BitmapFactory.decodeResource(getResources(),
                                R.drawable.sos_me1, options);
                        image.compress(Bitmap.CompressFormat.PNG, 50, stream);
                        DialogManager.showInformationDialog(getActivity(),
                                getString(R.string.label_text_sos_me),
                                stream,
                                getString(R.string.text_sos_me_detail),
                                null);
                        break;
                    case "RemindMe":
                        image = BitmapFactory.decodeResource(getResources(),
                                R.drawable.remind_me1, options);
                        image.compress(Bitmap.CompressFormat.PNG, 50, stream);
                        DialogManager.showInformationDialog(getActivity(),
                                getString(R.string.label_text_remind_me),
                                stream,
                                getString(R.string.text_remind_me_detail),
                                null);
                        break;


                }
        }
    }

    /**
     * Moves the highlight from preClick to newFunction and returns without changes when preClick
     * is null or the fragment is detached. Leaving DontMoveMe only releases the lock and arms a
     * ten-second timeout, so the buttons are restyled later by updateDontMoveMeView. Any other
     * move restyles the buttons at once and sends RemindMe or PromptMe to the tag.
     */
    public void updateFunction(final String newFunction, final String preClick) {
        Log.e("UpdateView", newFunction + " vs " + preClick + "->" + isAdded() + "Activity: " + getActivity());
        if (preClick != null && isAdded() && getActivity() != null) {

            // The lock is released only while the tag is connected; owned tags also stop their
            // disconnect timer first.
            if (preClick.toLowerCase().equals("dontmoveme")) {

                if (isShareeTag) {
                    if (shareeTag.isConnected()) {
                        shareeTag.releaseLock();
                    }
                } else {
                    if (ownerTag.isConnected()) {
                        ownerTag.stopDisconnectTimer();
                        ownerTag.releaseLock();
                    }
                }
                DialogManager.showLoadingDialog(getActivity(), getString(R.string.disable_dont_move_me), null);
                // If no unlock event arrives within 10,000 ms, the enabler puts DontMoveMe back
                // and warns that disabling failed.
                handler.postDelayed(dontMoveMeEnabler, 10000L);
            } else {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.flip);
                // Leaving FindMe flips the frame back and restores the tag picture, plus the
                // shared badge on shared pages.
                if (preClick.equals("FindMe")) {
                    tagFrame.startAnimation(anim);
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation arg0) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {

                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            tagImage.setVisibility(View.VISIBLE);
                            tagSignalImage.setVisibility(View.GONE);
                            if (isShareeTag)
                                sharedTagIcon.setVisibility(View.VISIBLE);
                        }
                    });
                }

                ImageView imageView_Remove = (ImageView) rootView.findViewById(getImageViewId(getActivity(), preClick));
                View view_Remove = rootView.findViewById(getViewId(getActivity(), preClick));

                GradientDrawable changeBackgroundImage = (GradientDrawable) imageView_Remove.getBackground();
                GradientDrawable changeBackgroundView = (GradientDrawable) view_Remove.getBackground();

                changeBackgroundImage.setStroke(1, Color.parseColor("#cccccc"));
                changeBackgroundView.setColor(Color.parseColor("#cccccc"));

                imageView_Remove.setEnabled(true);

                // SosMe and FindMe have "x" overlays hidden here, e.g. "SosMe" + "x" finds
                // iv_sosmex.
                if (preClick.toLowerCase().equals("sosme") || preClick.toLowerCase().equals("dontmoveme") || preClick.toLowerCase().equals("findme")) {
                    if (!preClick.toLowerCase().equals("dontmoveme")) {
                        ImageView imageView_RemoveX = (ImageView) rootView.findViewById(getImageViewId(getActivity(), preClick + "x"));
                        imageView_RemoveX.setVisibility(View.GONE);
                    }

                }

                ImageView imageView_Add = (ImageView) rootView.findViewById(getImageViewId(getActivity(), newFunction));
                View view_add = rootView.findViewById(getViewId(getActivity(), newFunction));


                GradientDrawable changeBackgroundImage2 = (GradientDrawable) imageView_Add.getBackground();
                GradientDrawable changeBackgroundView2 = (GradientDrawable) view_add.getBackground();
                changeBackgroundImage2.setStroke(1, getResources().getColor(R.color.colorPrimaryDark));
                changeBackgroundView2.setColor(getResources().getColor(R.color.colorPrimaryDark));
                imageView_Add.setEnabled(false);
                functionText.setText(newFunction);
                // Only RemindMe and PromptMe become the saved mode. For example, RemindMe to SosMe
                // with a saved "RemindMe" sends nothing, while PromptMe is saved under airpair +
                // "_PRE_FUNCTION" and sets feature 3.
                if (newFunction.toLowerCase().equals("promptme") || newFunction.toLowerCase().equals("remindme")) {

                    previousFunction = newFunction;
                    FoboApplication.instance.putStringPreference(airpair + "_PRE_FUNCTION", previousFunction);

                    if (isShareeTag)
                        sendFunctionCommand(newFunction, true);
                    else
                        sendFunctionCommand(newFunction, false);

                } else {

                    // The first non-basic mode chosen with nothing saved sets "RemindMe" as the
                    // saved mode and sends the chosen function.
                    if (previousFunction == null) {
                        previousFunction = "RemindMe";
                        FoboApplication.instance.putStringPreference(airpair + "_PRE_FUNCTION", previousFunction);
                        if (isShareeTag)
                            sendFunctionCommand(newFunction, true);
                        else
                            sendFunctionCommand(newFunction, false);

                    }
                }

                // Active modes get their "x" overlay brought forward so it can be tapped to end
                // them.
                if (newFunction.toLowerCase().equals("sosme") || newFunction.toLowerCase().equals("findme") || newFunction.toLowerCase().equals("dontmoveme")) {
                    ImageView imageView_RemoveX = (ImageView) rootView.findViewById(getImageViewId(getActivity(), newFunction + "x"));
                    imageView_RemoveX.bringToFront();
                    imageView_RemoveX.setVisibility(View.VISIBLE);

                }

            }
            // currentFunction changes even on the DontMoveMe path, where the buttons have not been
            // restyled yet.
            currentFunction = newFunction;
        }


    }

    /**
     * Feature codes written: RemindMe 0, DontMoveMe 2, PromptMe 3. SosMe, FindMe, any other name
     * and null write nothing.
     */
    public void sendFunctionCommand(final String newFunction, Boolean isSharee) {
        if (newFunction != null) {
            if (isSharee) {
                if (newFunction.equals("RemindMe")) {
                    shareeTag.setFeature(0);
                } else if (newFunction.equals("PromptMe")) {
                    shareeTag.setFeature(3);
                } else if (newFunction.equals("SosMe")) {
                } else if (newFunction.equals("DontMoveMe")) {
                    shareeTag.setFeature(2);
                } else if (newFunction.equals("FindMe")) {
                }
            } else {
                if (newFunction.equals("RemindMe")) {
                    ownerTag.setFeature(0);
                } else if (newFunction.equals("PromptMe")) {
                    ownerTag.setFeature(3);
                } else if (newFunction.equals("SosMe")) {
                } else if (newFunction.equals("DontMoveMe")) {

                    ownerTag.setFeature(2);
                } else if (newFunction.equals("FindMe")) {
                }
            }
        }
    }

    /**
     * Grays one button: its icon gets a 1 px #cccccc stroke and its highlight view a #cccccc fill.
     */
    public void dimFunctionButton(String function, String originFunction) {
        ImageView imageView_Remove = (ImageView) rootView.findViewById(getImageViewId(getActivity(), function));
        View view_Remove = rootView.findViewById(getViewId(getActivity(), originFunction));

        GradientDrawable changeBackgroundImage = (GradientDrawable) imageView_Remove.getBackground();
        GradientDrawable changeBackgroundView = (GradientDrawable) view_Remove.getBackground();

        changeBackgroundImage.setStroke(1, Color.parseColor("#cccccc"));
        changeBackgroundView.setColor(Color.parseColor("#cccccc"));
    }

    /**
     * Resolves "view_" + name in lowercase, e.g. "DontMoveMe" becomes view_dontmoveme;
     * getIdentifier returns 0 when no such id exists.
     */
    public static int getViewId(Context context, String name) {
        String idName = "view_" + name;
        return context.getResources().getIdentifier(
                idName.toLowerCase(), "id", context.getPackageName());
    }

    /**
     * Resolves "iv_" + name in lowercase, e.g. "FindMe" + "x" becomes iv_findmex.
     */
    public static int getImageViewId(Context context, String name) {
        String idName = "iv_" + name;
        return context.getResources().getIdentifier(
                idName.toLowerCase(), "id", context.getPackageName());
    }


    public void shakeLayout(final RelativeLayout layout, final int message, final long date) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Moves ±30 px sideways for 70 ms, repeating 4 times with reversal, so five passes
                // take about 350 ms before the dialog opens.
                TranslateAnimation shaking = new TranslateAnimation(-30, 30, 0, 0);
                shaking.setDuration(70);
                shaking.setRepeatCount(4);
                shaking.setRepeatMode(Animation.REVERSE);
                layout.startAnimation(shaking);
                shaking.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation arg0) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // A disconnect during DontMoveMe clears the alert and movement flags and
                        // opens a confirm dialog. Its history button resends DontMoveMe and opens
                        // the history activity; its cancel button stops the sound, clears the
                        // notification and resends DontMoveMe.
                        if (message == R.string.error_dont_move_disconnect) {
                            if (isShareeTag) {
                                shareeTag.setAlerting(false);
                                shareeTag.setMovementAlert(false);
                            } else {
                                ownerTag.setAlertPending(false);
                                ownerTag.setMovementAlert(false);
                            }
                            historyDialog = DialogManager.showConfirmDialog(getActivity(),
                                    getString(R.string.button_show_history),
                                    getString(R.string.dialog_button_cancel),
                                    String.format(getString(message), tagName) + "\n( " + airpair + " )",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                            sendFunctionCommand("DontMoveMe", isShareeTag);
                                            Intent intent = new Intent(getActivity(), DontMoveMeActivity.class);
                                            intent.putExtra("airpair", airpair);
                                            intent.putExtra("isShareeTag", isShareeTag);
                                            startActivity(intent);
                                            historyDialog = null;
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            RingtonePlayer.stopSound();
                                            FoboApplication.instance.getNotificationHelper().cancelByAirpair((String) ownerTag.getProperty("airpair"));
                                            sendFunctionCommand("DontMoveMe", isShareeTag);
                                            historyDialog = null;
                                        }
                                    });
                        } else {
                            // Movement warnings are skipped while the history dialog is open.
                            // dateFormat reads the long as milliseconds, so date must arrive in
                            // milliseconds.
                            if (historyDialog == null) {
                                if (isShareeTag) {
                                    shareeTag.setAlerting(false);
                                    shareeTag.setMovementAlert(false);
                                } else {
                                    ownerTag.setAlertPending(false);
                                    ownerTag.setMovementAlert(false);
                                }
                                Log.e("CHECK", date + "");
                                DialogManager.showWarningDialog(getActivity(),
                                        getString(R.string.dialog_title_warning),
                                        String.format(getString(message), tagName) + "\n( " + airpair + " )" + "\n( " + dateFormat.format(date) + " )",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                RingtonePlayer.stopSound();
                                                FoboApplication.instance.getNotificationHelper().cancelByAirpair((String) ownerTag.getProperty("airpair"));
                                            }
                                        });
                            }

                        }
                    }
                });
            }
        });
    }


    /**
     * Draws one side of the add-tag chooser. The bridge side opens settings with an empty airpair,
     * and the max side opens the QR scanner; both need network and close the host activity.
     */
    private void updateTagType(Boolean bridge) {

        if (bridge) {
            hideView(bridgeCornersImage);
            hideView(fobMaxIcon);
            hideView(fobBridgeDeselectIcon);
            showView(fobBridgeIcon);
            showView(fobMaxDeselectIcon);
            tagImage.setImageResource(R.drawable.bridge_deselect);
            tagImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Check if Internet present
                    if (!BaseActivity.isNetworkAvailable(getActivity())) {
                        DialogManager.showWarningDialog(getActivity(),
                                getString(R.string.dialog_title_warning),
                                getString(R.string.error_message_network_connection), null);

                    } else {
                        isBridge = true;

                        Intent intent = new Intent(getActivity(), SettingActivity.class);
                        intent.putExtra("isNew", isNew);
                        intent.putExtra("airpair", "");
                        intent.putExtra("type", "bridge");
                        intent.putExtra("isShareeTag",isShareeTag);

                        startActivity(intent);

                        getActivity().finish();
                    }

                }
            });

            tutorialTitleText.setText(getString(R.string.label_text_tutorial_title_fobotag));
            tutorial1Text.setText(getString(R.string.label_text_bridge_tutorial_1));
            tutorial2Text.setText(getString(R.string.label_text_bridge_tutorial_2));

        } else {
            hideView(maxStatusImage);
            hideView(fobBridgeIcon);
            hideView(fobMaxDeselectIcon);
            showView(fobMaxIcon);
            showView(fobBridgeDeselectIcon);

            tagImage.setImageResource(R.drawable.max_deselect);
            tagImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Check if Internet present
                    if (!BaseActivity.isNetworkAvailable(getActivity())) {
                        DialogManager.showWarningDialog(getActivity(),
                                getString(R.string.dialog_title_warning),
                                getString(R.string.error_message_network_connection), null);
                    } else {
                        isBridge = false;


                        Intent intent = new Intent(getActivity(), ZXingScannerActivity.class);

                        startActivity(intent);

                        getActivity().finish();
                    }

                }
            });
            tutorialTitleText.setText(getString(R.string.label_text_tutorial_title_fobomax));
            tutorial1Text.setText(getString(R.string.label_text_tutorial_1));
            tutorial2Text.setText(getString(R.string.label_text_tutorial_2));

        }


        // Padding shrinks the chooser picture inside its frame.
        applyPadding(tagImage);
        tagImage.setEnabled(true);
    }

    /**
     * Runs when releasing DontMoveMe gets no unlock event in ten seconds: it puts the DontMoveMe
     * view back, sets the tag's DontMoveMe flag, and warns that disabling failed.
     */
    private Runnable dontMoveMeEnabler = new Runnable() {
        @Override
        public void run() {
            updateDontMoveMeView(true);
            if (isShareeTag) {
                if (shareeTag != null) {
                    shareeTag.setDontMoveActive(true);
                }
            } else {
                if (ownerTag != null) {
                    ownerTag.setDontMoveAlert(true);
                }
            }
            DialogManager.showWarningDialog(getActivity(),
                    getString(R.string.dialog_title_warning),
                    getString(R.string.error_disable_dont_move_me), null);
        }
    };

    /**
     * Runs when enabling DontMoveMe gets no lock event in ten seconds: it clears the tag's
     * DontMoveMe flag, closes the loading dialog and warns that enabling failed.
     */
    private Runnable dontMoveMeDisabler = new Runnable() {
        @Override
        public void run() {

            if (isShareeTag) {
                if (shareeTag != null) {
                    shareeTag.setDontMoveActive(false);
                }
            } else {
                if (ownerTag != null) {
                    ownerTag.setDontMoveAlert(false);
                }
            }

            DialogManager.dismissLoadingDialog();
            DialogManager.showWarningDialog(getActivity(),
                    getString(R.string.dialog_title_warning),
                    getString(R.string.error_enable_dont_move_me), null);
        }
    };

    private void applyPadding(View view) {
        final float scale = getResources().getDisplayMetrics().density;
        // Converts 30 dp to pixels with rounding, e.g. density 3.0 gives 30 × 3 + 0.5 = 90.5,
        // which truncates to 90 px.
        int padding = (int) (30 * scale + 0.5f);
        view.setPadding(padding, padding, padding, padding);
    }

    /**
     * Used on the add-tag page, where no tag exists for the function buttons or the picture to act
     * on.
     */
    public void disableButtons() {
        promptMeIcon.setEnabled(false);
        findMeIcon.setEnabled(false);
        remindMeIcon.setEnabled(false);
        dontMoveMeIcon.setEnabled(false);
        sosMeIcon.setEnabled(false);
        sosMeXIcon.setEnabled(false);
        findMeXIcon.setEnabled(false);
        dontMoveMeXIcon.setEnabled(false);
        tagImage.setEnabled(false);
        functionText.setEnabled(false);
    }

    public void enableButtons() {
        promptMeIcon.setEnabled(true);
        findMeIcon.setEnabled(true);
        remindMeIcon.setEnabled(true);
        dontMoveMeIcon.setEnabled(true);
        sosMeIcon.setEnabled(true);
        sosMeXIcon.setEnabled(true);
        findMeXIcon.setEnabled(true);
        dontMoveMeXIcon.setEnabled(true);
        tagImage.setEnabled(true);
        functionText.setEnabled(true);
    }

    /**
     * true makes the function label non-clickable and false makes it clickable; the view is looked
     * up again from rootView each time.
     */
    public void setFunctionClickable(boolean state) {
        functionText = (TextView) rootView.findViewById(R.id.tvFunction);
        if (state) {
            functionText.setClickable(false);
        } else {
            functionText.setClickable(true);
        }
    }

}
