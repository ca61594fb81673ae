/*
 * Handles incoming Firebase messages by branching on the "messageType" data key, and only when
 * that key is present and the auth helper's database is non-null. An "sos" message needs both
 * "name" and "helpee" data. It posts an SOS notification and, if an activity is current, shows a
 * dialog. A "helper" message builds its text from the notification's localization keys, posts a
 * page notification, and offers a way to open HelperActivity. Other types, including
 * "groupSearchRequest", are dropped. The helpers and the current activity all come from the shared
 * FoboApplication.instance.
 */
package com.norrarix.fobobridge.services;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.activities.BaseActivity;
import com.norrarix.fobobridge.activities.HelpeeSosListActivity;
import com.norrarix.fobobridge.activities.HelperActivity;
import com.norrarix.fobobridge.dialogs.DialogManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

public class FoboFirebaseMessagingService extends FirebaseMessagingService {

    NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // These are final so the anonymous click listener in the "helper" branch can capture them;
        // only that branch assigns them.
        final int titleId, contentId;

        if (remoteMessage != null) {
            Log.i("Firebase", "Message received " + remoteMessage.toString() + "->" + remoteMessage.getData());

            // The message data is read through this local inside the click listeners, so the data
            // seen when a dialog button is tapped is this message's data.
            Map<String, String> messageData = remoteMessage.getData();
            if (remoteMessage.getData().containsKey("messageType") && FoboApplication.instance.getAuthHelper().getDatabase() != null) {
                if (remoteMessage.getData().get("messageType").equals("sos")) {
                    // If the sender name or the helpee is missing, nothing is shown at all.
                    if (messageData.get("name") == null || messageData.get("helpee") == null)
                        return;
                    // The text has three lines: name and request text, then the helpee in
                    // parentheses, then the SOS label and the message. For a name N, helpee H and
                    // message M, that gives "N <request>\n( H )\n<label> M".
                    final String content = messageData.get("name") + " " + getString(R.string.text_request_help) + "\n"
                            + "( " + messageData.get("helpee") + " )\n" + getString(R.string.sos_text_message) + " " + messageData.get("message");
                    FoboApplication.instance.getNotificationHelper().showSosNotification(getString(R.string.dialog_title_warning), content, messageData.get("name"), messageData.get("helpee"));

                    // The current activity must be a BaseActivity for this cast. When it is null,
                    // only the system notification is shown.
                    BaseActivity activity = (BaseActivity) FoboApplication.instance.getCurrentActivity();

                    if (activity != null) {
                        // If the SOS list is already open, a plain warning is enough.
                        // Acknowledging it only clears the SOS notification.
                        if (activity instanceof HelpeeSosListActivity) {
                            DialogManager.showWarningDialog(activity, getString(R.string.dialog_title_emergency), content, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    FoboApplication.instance.getNotificationHelper().cancelSosNotification();
                                }
                            });
                        } else {
                            // On any other screen, a confirm dialog offers the details or later
                            // choices. The listener given here opens HelpeeSosListActivity, and
                            // null is passed for the last argument.
                            DialogManager.showConfirmDialog(activity, getString(R.string.dialog_title_emergency), getString(R.string.sos_details), getString(R.string.dialog_button_later), content,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // The capacity of 1 is only an initial size. The
                                            // Bundle grows to hold all six entries.
                                            Bundle bundle = new Bundle(1);
                                            bundle.putString("email", messageData.get("helpee"));
                                            bundle.putString("name", messageData.get("name"));
                                            bundle.putString("title", getString(R.string.dialog_title_warning));
                                            bundle.putBoolean("ownNotification", true);
                                            bundle.putString("content", content);
                                            bundle.putBoolean("isPrompted", true);
                                            // The notification is cleared before navigating, so
                                            // the SOS stays visible only as the list screen.
                                            FoboApplication.instance.getNotificationHelper().cancelSosNotification();

                                            Intent intent = new Intent(activity, HelpeeSosListActivity.class);
                                            intent.putExtras(bundle);
                                            activity.startActivity(intent);
                                        }
                                    }, null);
                        }
                    }
                } else if (remoteMessage.getData().get("messageType").equals("helper")) {
                    // The localization keys are resolved by name to string resources in this
                    // package, so the sender controls which local strings are used.
                    titleId = getResources().getIdentifier(remoteMessage.getNotification().getTitleLocalizationKey(), "string", getPackageName());
                    contentId = getResources().getIdentifier(remoteMessage.getNotification().getBodyLocalizationKey(), "string", getPackageName());
                    // Only the first body localization argument is used. String.format fills it
                    // into the body string, in both the notification and the dialog.
                    final String arg = remoteMessage.getNotification().getBodyLocalizationArgs()[0];

                    // The "page" data value is parsed as a decimal int and passed along to pick
                    // the page to show.
                    FoboApplication.instance.getNotificationHelper().showPageNotification(getString(titleId),
                            String.format(getString(contentId), arg),
                            Integer.parseInt(messageData.get("page")));

                    BaseActivity activity = (BaseActivity) FoboApplication.instance.getCurrentActivity();


                    // In this branch the dialog appears over any current activity. Confirming it
                    // opens HelperActivity with the same title, body and page.
                    if (activity != null) {
                        DialogManager.showWarningDialog(activity,
                                getString(titleId),
                                String.format(getString(contentId), arg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Bundle bundle = new Bundle(1);
                                        bundle.putString("content", String.format(getString(contentId), arg));
                                        bundle.putString("title", getString(titleId));
                                        bundle.putInt("page", Integer.parseInt(messageData.get("page")));
                                        bundle.putBoolean("ownNotification", true);

                                        Intent intent = new Intent(activity, HelperActivity.class);
                                        intent.putExtras(bundle);
                                        activity.startActivity(intent);
                                    }
                                });
                    }
                } else if (remoteMessage.getData().get("messageType").equals("groupSearchRequest")) {
                    // group search requests are not handled
                }
            }
        }
    }
}
