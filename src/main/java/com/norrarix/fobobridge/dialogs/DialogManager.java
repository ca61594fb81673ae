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

/**
 * Keeps one static reference per dialog slot, so showing a dialog replaces only the earlier dialog
 * held in the same slot. Dialogs in different slots can be on screen together. Every method
 * assumes the passed Context is a BaseActivity and throws ClassCastException otherwise.
 */
public class DialogManager {

    /**
     * References are never cleared after dismiss, so a non-null field does not mean the dialog is
     * still showing. The instanceof checks in the dismiss methods keep them from closing an
     * unrelated dialog of that slot.
     */
    private static DialogFragment currentDialog, helperDialog, foboShareDialog, groupSearchDialog, findMeDialog, groupSearchRequestDialog, findMeRequestDialog;

    /**
     * Closes only a LoadingDialog. If another dialog has since taken the currentDialog slot, this
     * does nothing.
     */
    public static void dismissLoadingDialog() {
        if (currentDialog != null && currentDialog instanceof LoadingDialog) {
            try {
                // dismiss can throw when the fragment is already gone or its activity state is
                // saved, so the failure is logged and ignored.
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces whatever dialog sits in the shared currentDialog slot, even a warning or confirm
     * dialog.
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
        currentDialog.show(((BaseActivity) context).getFragmentManager(), "LoadingDialog");
    }

    public static void showWarningDialog(Context context, String message, String title,
                                         DialogInterface.OnClickListener onClickListener) {

        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentDialog = WarningDialogFragment.newInstance(title, message, onClickListener);
        currentDialog.setCancelable(false);
        // Only this show call is guarded, so a failing show here is logged instead of reaching the
        // caller. The same failure in the other show methods propagates.
        try {
            currentDialog.show(((BaseActivity) context).getFragmentManager(), "WarningInfoDialog");
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public static void showAlertDialog(Context context, String message, boolean addConnection, DialogInterface.OnClickListener onClickListener) {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentDialog = ConnectionInfoDialog.newInstance(message, addConnection, onClickListener);
        currentDialog.setCancelable(false);
        currentDialog.show(((BaseActivity) context).getFragmentManager(), "AlertInfoDialog");
    }

    public static void showInformationDialog(Context context, String message, ByteArrayOutputStream byteArrayOutputStream, String btnText, DialogInterface.OnClickListener onClickListener) {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentDialog = ImageInfoDialog.newInstance(message, byteArrayOutputStream, btnText, onClickListener);
        currentDialog.setCancelable(false);
        currentDialog.show(((BaseActivity) context).getFragmentManager(), "InformationDialog");
    }

    /**
     * In this overload, positiveBtnText is the first argument to ConfirmDialog.newInstance and
     * message is the second. This is the reverse of the title overload below, so keep each call's
     * argument order as it stands.
     */
    public static ConfirmDialog showConfirmDialog(Context context, String message, String negativeBtnText, String positiveBtnText, DialogInterface.OnClickListener onNegativeListener, DialogInterface.OnClickListener onPositiveListener) {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentDialog = ConfirmDialog.newInstance(positiveBtnText, message, negativeBtnText, onNegativeListener, onPositiveListener);
        currentDialog.setCancelable(false);
        currentDialog.show(((BaseActivity) context).getFragmentManager(), "ConfirmDialog");
        return (ConfirmDialog) currentDialog;
    }

    public static void showConfirmDialog(Context context, String message, String title, String negativeBtnText, String positiveBtnText, DialogInterface.OnClickListener onNegativeListener, DialogInterface.OnClickListener onPositiveListener) {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The order here is message first, then positiveBtnText, then title. It differs from the
        // two-button overload above.
        currentDialog = ConfirmDialog.newInstance(message, positiveBtnText, title, negativeBtnText, onNegativeListener, onPositiveListener);
        currentDialog.setCancelable(false);
        currentDialog.show(((BaseActivity) context).getFragmentManager(), "ConfirmDialog");
    }

    /**
     * This uses its own slot, so a group search request can appear on top of a loading or confirm
     * dialog without closing it. The instance is returned so the caller can act on it later.
     */
    public static ConfirmDialog showGroupSearchRequestDialog(Context context, String message, String title,
                                                             String positiveBtnText, DialogInterface.OnClickListener onNegativeListener,
                                                             DialogInterface.OnClickListener onPositiveListener) {
        if (groupSearchRequestDialog != null) {
            try {
                groupSearchRequestDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        groupSearchRequestDialog = ConfirmDialog.newInstance(positiveBtnText, message, title, onNegativeListener, onPositiveListener);
        groupSearchRequestDialog.setCancelable(false);
        groupSearchRequestDialog.show(((BaseActivity) context).getFragmentManager(), "GroupSearchRequestDialog");
        return (ConfirmDialog) groupSearchRequestDialog;
    }

    /**
     * The notification is cancelled even when no request dialog exists, so calling this with
     * nothing open is harmless.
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
     * This shares the fragment tag "FindMeDialog" with showFindMeDialog but uses a separate field.
     * Looking the tag up in the fragment manager may therefore find either dialog.
     */
    public static ConfirmDialog showFindMeRequestDialog(Context context, String message, String title,
                                                        String positiveBtnText, DialogInterface.OnClickListener onNegativeListener,
                                                        DialogInterface.OnClickListener onPositiveListener) {
        if (findMeRequestDialog != null) {
            try {
                findMeRequestDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        findMeRequestDialog = ConfirmDialog.newInstance(positiveBtnText, message, title, onNegativeListener, onPositiveListener);
        findMeRequestDialog.setCancelable(false);
        findMeRequestDialog.show(((BaseActivity) context).getFragmentManager(), "FindMeDialog");
        return (ConfirmDialog) findMeRequestDialog;
    }

    public static void showFindMeDialog(Context context, String message, String title, String positiveBtnText, View.OnClickListener onNegativeListener, View.OnClickListener onPositiveListener, FindMeDialog.FindMeListener findMeListener) {
        if (findMeDialog != null) {
            try {
                findMeDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        findMeDialog = FindMeDialog.
                newInstance(message, title, positiveBtnText,
                        onNegativeListener, onPositiveListener, findMeListener);
        // This is the only find-me dialog that can be cancelled by back or an outside touch. The
        // field keeps pointing at it after that.
        findMeDialog.setCancelable(true);
        findMeDialog.show(((BaseActivity) context).getFragmentManager(), "FindMeDialog");
    }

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
     * Shares helperDialog with showSosDialog, so opening one closes the other. No setCancelable
     * call is made, so the fragment default applies.
     */
    public static void showHelperDialog(Context context, Boolean addHelper, String title, String numbers, String email, DialogInterface.OnClickListener onClickListener) {
        if (helperDialog != null) {
            try {
                helperDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        helperDialog = SosProfileDialog.newInstance(addHelper, title, numbers, email, onClickListener);
        helperDialog.show(((BaseActivity) context).getFragmentManager(), "HelperDialog");
    }

    public static void showPickerDialog(Context context, String message, int s, ChoiceDialog.OnOptionSelectedListener optionSelectedListener) {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentDialog = ChoiceDialog.newInstance(message, s, optionSelectedListener);
        currentDialog.setCancelable(false);
        currentDialog.show(((BaseActivity) context).getFragmentManager(), "PickerDialog");
    }

    public static ChoiceDialog showGroupSearchActionPickerDialog(Context context, String message, int s, boolean groupSearch, ChoiceDialog.OnOptionSelectedListener optionSelectedListener) {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentDialog = ChoiceDialog.newInstance(message, s, groupSearch, optionSelectedListener);
        currentDialog.setCancelable(false);
        currentDialog.show(((BaseActivity) context).getFragmentManager(), "GroupSearchActionPickerDialog");
        return (ChoiceDialog) currentDialog;
    }

    /**
     * The first pair of hours and minutes is passed before the second pair, as
     * TimeRangeDialog.newInstance expects. No setCancelable call is made, so it stays cancelable
     * by default.
     */
    public static void showTimeZoneDialog(Context context, int hours, int minutes, int hours1, int minutes1, DialogInterface.OnClickListener onClickListener, TimeRangeDialog.TimeRangeListener timeRangeListener) {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentDialog = TimeRangeDialog.newInstance(hours, minutes, hours1, minutes1, onClickListener, timeRangeListener);
        currentDialog.show(((BaseActivity) context).getFragmentManager(), "TimeZoneDialog");
    }

    /**
     * The returned SosDialog is the same instance stored in helperDialog. A later showHelperDialog
     * call will dismiss it.
     */
    public static SosDialog showSosDialog(Context context, String message, int seconds, int minutes, int backRes, Boolean helperInfo, DialogInterface.OnClickListener onClickListener, SosDialog.SosStateListener sosStateListener) {
        if (helperDialog != null) {
            try {
                helperDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        helperDialog = SosDialog.newInstance(message, seconds, minutes, backRes, helperInfo, onClickListener, sosStateListener);
        helperDialog.setCancelable(false);
        helperDialog.show(((BaseActivity) context).getFragmentManager(), "SosDialog");
        return (SosDialog) helperDialog;
    }

    public static void showFoboShareDialog(Context context, Boolean addSharee, String title, String email, ArrayList<String> numberArray, String message, String number, ShareeDialog.ShareeListener continueClickListener) {
        if (foboShareDialog != null) {
            try {
                foboShareDialog.dismiss();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        foboShareDialog = ShareeDialog.newInstance(addSharee, title, email, numberArray, message, number, continueClickListener);
        foboShareDialog.setCancelable(false);
        foboShareDialog.show(((BaseActivity) context).getFragmentManager(), "FoboShareDialog");
    }

    /**
     * show is passed before lat, lon and dist, which is a different order from this method's own
     * parameters. Keep the call's order matched to GroupSearchDialog.newInstance.
     */
    public static void showGroupSearchDialog(Context context, ArrayList<String> numbers, ArrayList<String> emails, ArrayList<String> groupSearchHelper, ArrayList<String> recipient, String groupName, String userName, String key, String bda, double lat, double lon, double dist, float duration, boolean show, GroupSearchDialog.SelectionListener selectionListener) {
        if (groupSearchDialog != null) {
            try {
                groupSearchDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        groupSearchDialog = GroupSearchDialog.newInstance(numbers, emails, groupSearchHelper, recipient, groupName, userName, key, bda, show, lat, lon, dist, duration, selectionListener);
        groupSearchDialog.setCancelable(false);
        groupSearchDialog.show(((BaseActivity) context).getFragmentManager(), "GroupSearchDialog");
    }

    public static void dismissGroupSearchDialog() {
        if (groupSearchDialog != null && groupSearchDialog instanceof GroupSearchDialog) {
            try {
                groupSearchDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showTimeZoneListDialog(Context context, String message, TimeZoneListDialogFragment.TimeZoneListListener timeZoneListener, ArrayList<String> strings) {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentDialog = TimeZoneListDialogFragment.newInstance(message, timeZoneListener, strings);
        currentDialog.setCancelable(true);
        currentDialog.show(((BaseActivity) context).getFragmentManager(), "TimeZoneListDialog");

    }

    /**
     * Unlike the other dismiss methods, an exception from dismiss is not caught here and reaches
     * the caller.
     */
    public static void dismissTimeZoneListDialog() {
        if (currentDialog != null && currentDialog instanceof TimeZoneListDialogFragment) {
            currentDialog.dismiss();
        }
    }

    public static void showInstalledAppsDialog(Context context, ArrayList<String> s, Map<String, PackageInfo> map, ArrayList<String> packages, AppPickerDialog.OnAppSelectedListener onAppSelectedListener) {
        // The new dialog is created before the previous one is dismissed
        DialogFragment prevDialog = currentDialog;
        currentDialog = AppPickerDialog.newInstance(s, packages, map, onAppSelectedListener);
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
