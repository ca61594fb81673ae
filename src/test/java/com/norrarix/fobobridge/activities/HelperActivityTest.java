/*
 * Tests the helper request flow between two accounts that share one gateway. Each test signs in as
 * one user and acts on HelperActivity's two pager tabs. Tab 0 lists the user's own helpers and tab
 * 1 lists the people who asked them. switchUser waits until the gateway holds the shared link
 * document in the expected status, then signs in as the other user. That link document, named by
 * LINK, carries status and lastRequested, and both users' screens show it. Dialogs are found by
 * fragment tag, rows by laying out the tab's RecyclerView.
 */
package com.norrarix.fobobridge.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.TestSupport;
import com.norrarix.fobobridge.documents.ProfileDocument;
import com.norrarix.fobobridge.gateway.Gateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J12: one user asks another to be their helper from the helper screen; the other signs in and
 * accepts, rejects or removes; re-requests wait out the one-day cool-down.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperActivityTest {

    public static final String HELPEE = "helpee@x.com";
    public static final String HELPER = "helper@x.com";
    /**
     * The id of the shared link document: the helpee's email, two colons, then the helper's email.
     */
    private static final String LINK = HELPEE + "::" + HELPER;
    private Gateway gateway;

    @Before
    public void startGateway() throws Exception {
        // Both accounts are known to the gateway, so either can sign in.
        gateway = Gateway.start(HELPEE, HELPER);
    }

    @After
    public void stopGateway() throws Exception {
        // Stops this session's replication, which would otherwise sign out the next test's session.
        FoboApplication.instance.getAuthHelper().logout();
        gateway.close();
    }

    @Test
    public void helpeeRequestsAndHelperAcceptsThenRemoves() throws Exception {
        TestSupport.signIn(HELPEE);
        // The SOS profile must be saved before settings will open the helper screen.
        HelperActivity screen = saveProfileAndOpen("Hanna", "Call me");
        addHelper(screen, "Hal", HELPER);
        assertEquals("Helper request sent.", ShadowToast.getTextOfLatestToast());
        // On the helpee's own tab a fresh request shows the pending icon.
        assertRow(screen, 0, HELPER, "Hal", R.drawable.crop_pending);
        // Waits until the gateway holds the request, then signs in as the helper.
        switchUser(HELPER, "requested");

        HelperActivity helperScreen = open();
        // The helper sees the request on tab 1, under the helpee's profile name.
        assertRow(helperScreen, 1, HELPEE, "Hanna", R.drawable.crop_pending);
        // On a pending request, the first picker option accepts it.
        choose(helperScreen, 1, R.id.bt_button1);
        assertTrue(TestSupport.idleUntil(() -> "accepted".equals(status()), 5000));
        // A null name skips the name check.
        assertRow(helperScreen, 1, HELPEE, null, R.drawable.crop_accepted);

        // The accepted helpee opens their SOS list; removing them takes them off both lists.
        row(helperScreen, 1).performClick();
        assertEquals(HelpeeSosListActivity.class.getName(),
                shadowOf(helperScreen).getNextStartedActivity().getComponent().getClassName());
        // On an accepted row the same option removes the link, after a confirmation dialog.
        choose(helperScreen, 1, R.id.bt_button1);
        ((AlertDialog) dialog(helperScreen, "ConfirmDialog").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.idleUntil(() -> list(helperScreen, 1).getAdapter().getItemCount() == 0, 5000));
        // The helpee's copy of the link ends up as deleted, and their list is empty.
        switchUser(HELPEE, "deleted");
        assertEquals(0, list(open(), 0).getAdapter().getItemCount());
    }

    @Test
    public void rejectedRequestIsRepeatedOnlyAfterTheCoolDown() throws Exception {
        TestSupport.signIn(HELPEE);
        addHelper(open(), "Hal", HELPER);
        switchUser(HELPER, "requested");
        // The second picker option rejects the request.
        choose(open(), 1, R.id.bt_button2);
        switchUser(HELPEE, "rejected");

        HelperActivity screen = open();
        // The helpee's row now shows the rejected icon.
        assertRow(screen, 0, HELPER, "Hal", R.drawable.crop_rejected);
        // A rejected request may be repeated at once ...
        choose(screen, 0, R.id.bt_button1);
        assertTrue(TestSupport.idleUntil(() -> "requested".equals(status()), 5000));
        // ... a pending one only a day after it was sent.
        choose(screen, 0, R.id.bt_button1);
        // The request was sent moments ago, so just under a day is left; the pattern accepts
        // either 23 or 24 hours.
        assertTrue(warning(screen).matches("You can request again in 2[34] hours."));
        // A day is 86400 seconds, so going back 86401 seconds puts the last request just past the
        // cool-down.
        long dayAgo = System.currentTimeMillis() / 1000 - 86401;
        ProfileDocument backdated = new ProfileDocument(LINK);
        backdated.setProperty("lastRequested", dayAgo);
        // Saving the backdated time into the link document lets the next request through.
        backdated.save();
        choose(screen, 0, R.id.bt_button1);
        // A new request writes a lastRequested later than the backdated one.
        assertTrue(TestSupport.idleUntil(() -> ((Number) link().getProperty("lastRequested")).longValue() > dayAgo, 5000));
        assertEquals("requested", status());
    }

    @Test
    public void helperEmailMustBeValidNewAndNotYourOwn() throws Exception {
        TestSupport.signIn(HELPEE);
        HelperActivity screen = open();
        addHelper(screen, "Hal", HELPER);
        // The duplicate check ignores case, so a mixed-case copy of the helper's email is refused.
        assertEquals("This email is already in the list.", addHelper(screen, "Hal", "Helper@X.com"));
        // Your own email is refused even when typed in a different case.
        assertEquals("You cannot add yourself.", addHelper(screen, "Me", "Helpee@x.com"));
        // An address with nothing after the @ is not valid.
        assertEquals("Please enter a valid email.", addHelper(screen, "Bo", "bo@"));
    }

    /**
     * Settings' helper entry asks for the SOS profile first; once it is saved the entry opens the
     * helper screen.
     */
    public static HelperActivity saveProfileAndOpen(String name, String message) {
        // Settings is built fresh here, so the first tap sees no saved profile.
        GeneralSettingActivity settings = Robolectric.buildActivity(GeneralSettingActivity.class).setup().get();
        TestSupport.idleUntil(() -> false, 100);
        // Without a profile, the first tap only asks whether to create one.
        clickPreference(settings, "preference_sos_helper_helpee");
        ((AlertDialog) dialog(settings, "ConfirmDialog").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> false, 100);
        View form = dialog(settings, "HelperDialog").getView();
        ((EditText) form.findViewById(R.id.etName)).setText(name);
        ((EditText) form.findViewById(R.id.etMessage)).setText(message);
        form.findViewById(R.id.tv_save).performClick();
        // The message is stored as sosMessage in the signed-in user's database.
        assertEquals(message, FoboApplication.instance.getAuthHelper().getDatabase().getProperty("sosMessage"));
        // With the profile saved, the same tap now starts the helper screen, which is built from
        // that intent.
        clickPreference(settings, "preference_sos_helper_helpee");
        HelperActivity screen = Robolectric.buildActivity(HelperActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        TestSupport.idleUntil(() -> false, 300);
        return screen;
    }

    /**
     * Finds the row whose adapter item is the preference itself and clicks it with the adapter's
     * own item id. A key with no shown row fails the test.
     */
    static void clickPreference(GeneralSettingActivity settings, String key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                TestSupport.idleUntil(() -> false, 100);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /**
     * Builds the helper screen with no extras and waits out 300 so its lists can load.
     */
    public static HelperActivity open() {
        HelperActivity screen = Robolectric.buildActivity(HelperActivity.class).setup().get();
        TestSupport.idleUntil(() -> false, 300);
        return screen;
    }

    /** Fills the add-helper dialog from the FAB and saves; returns the warning shown, if any. */
    public static String addHelper(HelperActivity screen, String name, String email) {
        screen.findViewById(R.id.fab).performClick();
        TestSupport.idleUntil(() -> false, 100);
        View form = dialog(screen, "HelperDialog").getView();
        ((EditText) form.findViewById(R.id.etName)).setText(name);
        ((EditText) form.findViewById(R.id.etEmail)).setText(email);
        form.findViewById(R.id.tv_save).performClick();
        TestSupport.idleUntil(() -> false, 300);
        // Null when no warning was shown.
        return warning(screen);
    }

    public static String warning(Activity screen) {
        DialogFragment warning = dialog(screen, "WarningInfoDialog");
        // Null when the fragment is gone, has no dialog or is no longer showing.
        if (warning == null || warning.getDialog() == null || !warning.getDialog().isShowing()) return null;
        String text = ((TextView) warning.getDialog().findViewById(R.id.textView_warning_message)).getText().toString();
        // Dismissed after reading, so a later call cannot return this same warning again.
        warning.dismiss();
        TestSupport.idleUntil(() -> false, 50);
        return text;
    }

    public static DialogFragment dialog(Activity screen, String tag) {
        // Idling the main looper first lets pending fragment transactions commit, so a dialog that
        // was just shown can be found by its tag. Returns null if no fragment carries the tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
    }

    /** Long-presses the first row of a tab and taps an option of the action picker. */
    public static void choose(HelperActivity screen, int page, int option) {
        // A long press opens the PickerDialog whose option views are clicked next.
        row(screen, page).performLongClick();
        TestSupport.idleUntil(() -> false, 100);
        dialog(screen, "PickerDialog").getDialog().findViewById(option).performClick();
        TestSupport.idleUntil(() -> false, 300);
    }

    /**
     * Shows the tab without animation, takes its fragment from the pager adapter and measures and
     * lays out the list at 480 by 800, so that it has child rows to return.
     */
    static RecyclerView list(HelperActivity screen, int page) {
        ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
        pager.setCurrentItem(page, false);
        TestSupport.idleUntil(() -> false, 100);
        HelperActivity.HelperPagerAdapter adapter = (HelperActivity.HelperPagerAdapter) pager.getAdapter();
        RecyclerView list = adapter.getItem(page).getView().findViewById(R.id.my_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    public static View row(HelperActivity screen, int page) {
        RecyclerView list = list(screen, page);
        // Waits up to 5000 for the list to get items.
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter().getItemCount() > 0, 5000));
        // Laid out again so rows exist for items that arrived while waiting.
        list.layout(0, 0, 480, 800);
        return list.getChildAt(0);
    }

    static void assertRow(HelperActivity screen, int page, String email, String name, int icon) {
        View row = row(screen, page);
        assertEquals(email, ((TextView) row.findViewById(R.id.tv_email)).getText().toString());
        if (name != null) assertEquals(name, ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // The icon is compared by the resource id its drawable was created from.
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.iv_status)).getDrawable()).getCreatedFromResId());
    }

    static Document link() {
        // Read from the signed-in user's local database, not from the gateway.
        return FoboApplication.instance.getDatabaseHelper().getDocument(LINK);
    }

    static String status() {
        return (String) link().getProperty("status");
    }

    /** Waits until the gateway holds the link in the given state, signs out and signs in as the other user. */
    public static void switchUser(String email, String linkStatus) throws Exception {
        // Taken before logout, because the gateway query below is made for this user.
        String current = FoboApplication.instance.getAuthHelper().getEmail();
        assertTrue("synced " + linkStatus, TestSupport.idleUntil(() -> {
            try {
                // A plain text search for the status field in the user's gateway documents.
                return TestSupport.gatewayDocuments(current).contains("\"status\":\"" + linkStatus + "\"");
            } catch (Exception e) {
                // An error while fetching counts as not synced yet, so polling goes on until the
                // limit.
                return false;
            }
        }, 10000));
        FoboApplication.instance.getAuthHelper().logout();
        TestSupport.signIn(email);
        // After signing in as the other user, waits until their local copy has the same status.
        assertTrue(TestSupport.idleUntil(() -> linkStatus.equals(status()), 10000));
    }
}
