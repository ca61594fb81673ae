/*
 * Opens and closes the app's dialogs as DialogFragments on the calling activity's fragment
 * manager, keeping each shown fragment in one of several static slots. Every show method first
 * dismisses whatever its slot holds, builds the new fragment with that class's newInstance, sets
 * whether it can be cancelled and shows it under a fixed tag. Most dialogs share one slot, so
 * opening any of them closes the others there, while the SOS and helper dialogs share a second
 * slot and sharing, group search and find-me get slots of their own that can stay open alongside.
 * Callers must pass a Context that is a BaseActivity, because each show casts it. Errors from
 * dismiss are printed and swallowed, so a dialog that is already closed or detached does not stop
 * the next one.
 */
package com.norrarix.fobobridge.dialogs;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.util.Log;
import android.view.View;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.activities.BaseActivity;
import com.norrarix.fobobridge.dialog.AppPickerDialog;
import com.norrarix.fobobridge.dialog.ChoiceDialog;
import com.norrarix.fobobridge.dialog.ConfirmDialog;
import com.norrarix.fobobridge.dialog.ConnectionInfoDialog;
import com.norrarix.fobobridge.dialog.FindMeDialog;
import com.norrarix.fobobridge.dialog.GroupSearchDialog;
import com.norrarix.fobobridge.dialog.ImageInfoDialog;
import com.norrarix.fobobridge.dialog.LoadingDialog;
import com.norrarix.fobobridge.dialog.ShareeDialog;
import com.norrarix.fobobridge.dialog.SosDialog;
import com.norrarix.fobobridge.dialog.SosProfileDialog;
import com.norrarix.fobobridge.dialog.TimeRangeDialog;
import com.norrarix.fobobridge.dialog.TimeZoneListDialogFragment;
import com.norrarix.fobobridge.dialog.WarningDialogFragment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;

public class DialogManager {

    /**
     * Slots are never set back to null after a dismiss, so a later show or dismiss calls dismiss
     * on a fragment that may already be closed, which the try blocks absorb; each slot keeps at
     * most one live dialog.
     */
    private static DialogFragment currentDialog, helperDialog, foboShareDialog, groupSearchDialog, findMeDialog, groupSearchRequestDialog, findMeRequestDialog;

    /**
     * Closes the shared slot only while it still holds a LoadingDialog, so a warning or confirm
     * dialog that has since replaced the loading one is left open.
     */
    public static void dismissLoadingDialog() {
        if (currentDialog != null && currentDialog instanceof LoadingDialog) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The listener is handed to the LoadingDialog, and the dialog is made non-cancellable, so it
     * stays until dismissLoadingDialog or another shared-slot dialog replaces it.
     */
    public static void showLoadingDialog(Context context, String message, DialogInterface.OnClickListener onClickListener) {
        Log.i("Open App", "Showing Loading.");
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentDialog = LoadingDialog.newInstance(message, onClickListener);
        currentDialog.setCancelable(false);
        // The cast throws ClassCastException if the Context is not a BaseActivity, for example an
        // application context; at that point the previous dialog is already dismissed and the slot
        // already holds the new fragment.
        currentDialog.show(((BaseActivity) context).getFragmentManager(), "LoadingDialog");
    }

    public static void showWarningDialog(Context context, String title, String message,
                                         DialogInterface.OnClickListener onClickListener) {

        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentDialog = WarningDialogFragment.newInstance(message, title, onClickListener);
        currentDialog.setCancelable(false);
        // Of the shared-slot dialogs, only the warning wraps show in a try, so a failed show is
        // printed instead of thrown, yet currentDialog still points at the unshown fragment.
        try {
            currentDialog.show(((BaseActivity) context).getFragmentManager(), "WarningInfoDialog");
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * isBridge is forwarded unchanged to ConnectionInfoDialog alongside the title and listener;
     * the dialog has no message argument.
     */
    public static void showAlertDialog(Context context, String title, boolean isBridge, DialogInterface.OnClickListener onClickListener) {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentDialog = ConnectionInfoDialog.newInstance(title, isBridge, onClickListener);
        currentDialog.setCancelable(false);
        currentDialog.show(((BaseActivity) context).getFragmentManager(), "AlertInfoDialog");
    }

    /**
     * The image bytes travel as the stream itself, so the caller should not reset or reuse it
     * while the dialog may still read it.
     */
    public static void showInformationDialog(Context context, String title, ByteArrayOutputStream byteArrayOutputStream, String message, DialogInterface.OnClickListener onClickListener) {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentDialog = ImageInfoDialog.newInstance(title, byteArrayOutputStream, message, onClickListener);
        currentDialog.setCancelable(false);
        currentDialog.show(((BaseActivity) context).getFragmentManager(), "InformationDialog");
    }

    /**
     * Callers pass the button texts before the message, while ConfirmDialog.newInstance takes the
     * message first.
     */
    public static ConfirmDialog showConfirmDialog(Context context, String action, String negativeAction, String message, DialogInterface.OnClickListener onPositiveListener, DialogInterface.OnClickListener onNegativeListener) {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentDialog = ConfirmDialog.newInstance(message, action, negativeAction, onPositiveListener, onNegativeListener);
        currentDialog.setCancelable(false);
        currentDialog.show(((BaseActivity) context).getFragmentManager(), "ConfirmDialog");
        // The cast succeeds because the slot was just assigned a ConfirmDialog, and returning it
        // lets the caller keep a handle after the shared slot moves on to another dialog.
        return (ConfirmDialog) currentDialog;
    }

    /**
     * Unlike the overload above, this one also takes a title and returns nothing, so callers
     * cannot reach the shown dialog.
     */
    public static void showConfirmDialog(Context context, String title, String action, String negativeAction, String message, DialogInterface.OnClickListener onPositiveListener, DialogInterface.OnClickListener onNegativeListener) {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Callers pass the title first and the message after the button texts.
        currentDialog = ConfirmDialog.newInstance(title, message, action, negativeAction, onPositiveListener, onNegativeListener);
        currentDialog.setCancelable(false);
        currentDialog.show(((BaseActivity) context).getFragmentManager(), "ConfirmDialog");
    }

    /**
     * Uses its own slot instead of currentDialog, so a group search request can appear over a
     * loading, warning or picker dialog without closing it; a second request replaces only the
     * first.
     */
    public static ConfirmDialog showGroupSearchRequestDialog(Context context, String action, String negativeAction,
                                                             String message, DialogInterface.OnClickListener onPositiveListener,
                                                             DialogInterface.OnClickListener onNegativeListener) {
        if (groupSearchRequestDialog != null) {
            try {
                groupSearchRequestDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        groupSearchRequestDialog = ConfirmDialog.newInstance(message, action, negativeAction, onPositiveListener, onNegativeListener);
        groupSearchRequestDialog.setCancelable(false);
        groupSearchRequestDialog.show(((BaseActivity) context).getFragmentManager(), "GroupSearchRequestDialog");
        return (ConfirmDialog) groupSearchRequestDialog;
    }

    /**
     * The map notification is cancelled before the request dialog is closed, and this happens even
     * when no request was ever shown; the dismiss has no type check because the slot only ever
     * holds ConfirmDialog.
     */
    public static void resetGroupSearchRequest() {
        FoboApplication.instance.getNotificationHelper().cancelMapNotification();
        if (groupSearchRequestDialog != null) {

            try {
                groupSearchRequestDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Shown under the tag "FindMeDialog", the same tag showFindMeDialog uses, though the two live
     * in separate slots and are dismissed separately.
     */
    public static ConfirmDialog showFindMeRequestDialog(Context context, String action, String negativeAction,
                                                        String message, DialogInterface.OnClickListener onPositiveListener,
                                                        DialogInterface.OnClickListener onNegativeListener) {
        if (findMeRequestDialog != null) {
            try {
                findMeRequestDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        findMeRequestDialog = ConfirmDialog.newInstance(message, action, negativeAction, onPositiveListener, onNegativeListener);
        findMeRequestDialog.setCancelable(false);
        findMeRequestDialog.show(((BaseActivity) context).getFragmentManager(), "FindMeDialog");
        return (ConfirmDialog) findMeRequestDialog;
    }

    /**
     * Takes View click listeners rather than DialogInterface ones and is the one find-me dialog
     * left cancellable, so the user can back out of it without either button.
     */
    public static void showFindMeDialog(Context context, String action, String negativeAction, String message, View.OnClickListener onPositiveListener, View.OnClickListener onNegativeListener, FindMeDialog.FindMeListener findMeListener) {
        if (findMeDialog != null) {
            try {
                findMeDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        findMeDialog = FindMeDialog.
                newInstance(action, negativeAction, message,
                        onPositiveListener, onNegativeListener, findMeListener);
        findMeDialog.setCancelable(true);
        findMeDialog.show(((BaseActivity) context).getFragmentManager(), "FindMeDialog");
    }

    /**
     * Only this slot's FindMeDialog is closed; a find-me request dialog in its own slot stays
     * open.
     */
    public static void dismissFindMeDialog() {
        if (findMeDialog != null && findMeDialog instanceof FindMeDialog) {
            try {
                findMeDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Shares helperDialog with the SOS dialog, so opening a helper profile closes a running SOS
     * dialog and vice versa; with no setCancelable call it stays cancellable.
     */
    public static void showHelperDialog(Context context, Boolean addHelper, String name, String email, String message, DialogInterface.OnClickListener onClickListener) {
        if (helperDialog != null) {
            try {
                helperDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        helperDialog = SosProfileDialog.newInstance(addHelper, name, email, message, onClickListener);
        helperDialog.show(((BaseActivity) context).getFragmentManager(), "HelperDialog");
    }

    /**
     * listRes is passed straight to ChoiceDialog, which supplies the options; the chosen option
     * comes back through optionSelectedListener.
     */
    public static void showPickerDialog(Context context, String title, int listRes, ChoiceDialog.OnOptionSelectedListener optionSelectedListener) {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentDialog = ChoiceDialog.newInstance(title, listRes, optionSelectedListener);
        currentDialog.setCancelable(false);
        currentDialog.show(((BaseActivity) context).getFragmentManager(), "PickerDialog");
    }

    /**
     * Same as showPickerDialog but forwards the groupSearch flag and returns the ChoiceDialog so
     * the caller can reach it after the shared slot changes.
     */
    public static ChoiceDialog showGroupSearchActionPickerDialog(Context context, String title, int listRes, boolean groupSearch, ChoiceDialog.OnOptionSelectedListener optionSelectedListener) {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentDialog = ChoiceDialog.newInstance(title, listRes, groupSearch, optionSelectedListener);
        currentDialog.setCancelable(false);
        currentDialog.show(((BaseActivity) context).getFragmentManager(), "GroupSearchActionPickerDialog");
        return (ChoiceDialog) currentDialog;
    }

    /**
     * The start hour and minute are passed before the end hour and minute, as
     * TimeRangeDialog.newInstance expects. No setCancelable call is made, so it stays cancelable
     * by default.
     */
    public static void showTimeZoneDialog(Context context, int startHour, int startMinute, int endHour, int endMinute, DialogInterface.OnClickListener onClickListener, TimeRangeDialog.TimeRangeListener timeRangeListener) {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentDialog = TimeRangeDialog.newInstance(startHour, startMinute, endHour, endMinute, onClickListener, timeRangeListener);
        currentDialog.show(((BaseActivity) context).getFragmentManager(), "TimeZoneDialog");
    }

    /**
     * The airpair, pre-feature, minutes and seconds values go to SosDialog unchanged, in the same
     * order; the returned SosDialog lets the caller reach the dialog while it is shown.
     */
    public static SosDialog showSosDialog(Context context, String airpair, int preFeature, int minutes, int seconds, Boolean isShareeTag, DialogInterface.OnClickListener onClickListener, SosDialog.SosStateListener sosStateListener) {
        if (helperDialog != null) {
            try {
                helperDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        helperDialog = SosDialog.newInstance(airpair, preFeature, minutes, seconds, isShareeTag, onClickListener, sosStateListener);
        helperDialog.setCancelable(false);
        helperDialog.show(((BaseActivity) context).getFragmentManager(), "SosDialog");
        return (SosDialog) helperDialog;
    }

    /**
     * The email list, airpair id and bda are handed on unchanged; the result of adding or editing
     * a sharee arrives through shareeListener instead of a click listener.
     */
    public static void showFoboShareDialog(Context context, Boolean addSharee, String name, String email, ArrayList<String> emailList, String airpairId, String bda, ShareeDialog.ShareeListener shareeListener) {
        if (foboShareDialog != null) {
            try {
                foboShareDialog.dismiss();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        foboShareDialog = ShareeDialog.newInstance(addSharee, name, email, emailList, airpairId, bda, shareeListener);
        foboShareDialog.setCancelable(false);
        foboShareDialog.show(((BaseActivity) context).getFragmentManager(), "FoboShareDialog");
    }

    /**
     * groupSearchStarted is passed before the last place, which is a different order from this
     * method's own parameters. Keep the call's order matched to GroupSearchDialog.newInstance.
     */
    public static void showGroupSearchDialog(Context context, ArrayList<String> helperNames, ArrayList<String> helperEmails, ArrayList<String> helperStatuses, ArrayList<String> shareeList, String airpair, String bda, String deviceType, String tagName, double lastDisconnected, double lastLat, double lastLng, float lastAccuracy, boolean groupSearchStarted, GroupSearchDialog.SelectionListener selectionListener) {
        if (groupSearchDialog != null) {
            try {
                groupSearchDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The three helper lists are passed side by side, so callers must keep names, emails and
        // statuses in the same order and of equal length.
        groupSearchDialog = GroupSearchDialog.newInstance(helperNames, helperEmails, helperStatuses, shareeList, airpair, bda, deviceType, tagName, groupSearchStarted, lastDisconnected, lastLat, lastLng, lastAccuracy, selectionListener);
        groupSearchDialog.setCancelable(false);
        groupSearchDialog.show(((BaseActivity) context).getFragmentManager(), "GroupSearchDialog");
    }

    /**
     * Closes only the group search dialog; a pending group search request in its own slot is
     * closed by resetGroupSearchRequest instead.
     */
    public static void dismissGroupSearchDialog() {
        if (groupSearchDialog != null && groupSearchDialog instanceof GroupSearchDialog) {
            try {
                groupSearchDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * chosenNames goes to the list fragment as given, and the dialog is cancellable, so the
     * listener may never be called if the user backs out.
     */
    public static void showTimeZoneListDialog(Context context, String airpair, TimeZoneListDialogFragment.TimeZoneListListener timeZoneListener, ArrayList<String> chosenNames) {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentDialog = TimeZoneListDialogFragment.newInstance(airpair, timeZoneListener, chosenNames);
        currentDialog.setCancelable(true);
        currentDialog.show(((BaseActivity) context).getFragmentManager(), "TimeZoneListDialog");

    }

    /**
     * Unlike the other dismiss methods this one has no try, so an exception from dismiss reaches
     * the caller.
     */
    public static void dismissTimeZoneListDialog() {
        if (currentDialog != null && currentDialog instanceof TimeZoneListDialogFragment) {
            currentDialog.dismiss();
        }
    }

    public static void showInstalledAppsDialog(Context context, ArrayList<String> appNames, Map<String, PackageInfo> packageInfoMap, ArrayList<String> appPackageNames, AppPickerDialog.OnAppSelectedListener onAppSelectedListener) {
        // The new dialog is created before the previous one is dismissed
        DialogFragment prevDialog = currentDialog;
        // Package names are passed before the PackageInfo map, which is the reverse of this
        // method's own parameter order.
        currentDialog = AppPickerDialog.newInstance(appNames, appPackageNames, packageInfoMap, onAppSelectedListener);
        if (prevDialog != null) {
            try {
                prevDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentDialog.setCancelable(true);
        currentDialog.show(((BaseActivity) context).getFragmentManager(), "InstalledAppsDialog");
    }

    /**
     * Closes the shared slot only while it still holds the app picker, so a dialog that has since
     * replaced it stays open.
     */
    public static void dismissInstalledAppsDialog() {
        if (currentDialog != null && currentDialog instanceof AppPickerDialog) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
