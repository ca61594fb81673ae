/*
 * Shows a full-screen dialog that works in one of two modes chosen by isAdd. In the first mode it
 * adds or edits an SOS helper; in the second it edits the signed-in user's own name and SOS
 * message. In helper mode, Save requires a non-blank name and email and scans the all-helpers view
 * for a document that already lists the email. It then rejects the user's own address and checks
 * the email format before calling sendHelperRequest. In profile mode, Save requires all three
 * fields and passes name and message to updateProfile. Cancel and a tap on the blank area both
 * just dismiss.
 */
package com.norrarix.fobobridge.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryRow;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.dialogs.DialogManager;
import com.norrarix.fobobridge.dialogs.EmailValidator;
import com.norrarix.fobobridge.documents.TagListDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds its content in onCreateView and is created through newInstance, whose arguments onCreate
 * reads.
 */
public class SosProfileDialog extends DialogFragment {

    private String email;
    private String name;
    private String message;
    /**
     * True selects helper mode; false selects profile mode with the message field.
     */
    private Boolean isAdd;

    /**
     * Set directly by newInstance and not stored in the arguments Bundle.
     */
    DialogInterface.OnClickListener onSaveListener;

    /**
     * In helper mode, name and email must be non-null, because onCreateView compares both with "".
     * An empty name gives the add title, and an empty email makes the email field editable.
     */
    public static SosProfileDialog newInstance(Boolean isAdd, String name, String email, String message, DialogInterface.OnClickListener onSaveListener) {
        SosProfileDialog frag = new SosProfileDialog();
        frag.onSaveListener = onSaveListener;
        Bundle args = new Bundle(1);
        args.putBoolean("isAdd", isAdd);
        args.putString("email", email);
        args.putString("name", name);
        args.putString("message", message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        email = getArguments().getString("email");
        name = getArguments().getString("name");
        message = getArguments().getString("message");
        // getBoolean returns false when the key is missing, which selects profile mode.
        isAdd = getArguments().getBoolean("isAdd");
        // Called in onCreate so that the style applies when the dialog is created.
        setStyle(STYLE_NO_TITLE,android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.dialog_add_sos_profile, null);

        // Clears the window background and stretches the window to the full screen, so the
        // inflated layout draws the whole dialog.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        RelativeLayout rlBlank = v.findViewById(R.id.rlBlank);
        TextView tvTitle = v.findViewById(R.id.tv_title);
        TextView tvCancel = v.findViewById(R.id.tv_cancel);
        TextView tvSave = v.findViewById(R.id.tv_save);
        TextView tvNote = v.findViewById(R.id.tvNote);


        TextInputLayout inputLayoutName = v.findViewById(R.id.textInputLayout_name);
        final EditText etName = v.findViewById(R.id.etName);
        final EditText etEmail = v.findViewById(R.id.etEmail);
        final EditText etMessage = v.findViewById(R.id.etMessage);

        Log.e("HelperDialog", email + "->" + name + "->" + message);
        etEmail.setText(email);

        etName.setText(name);
        etMessage.setText(message);

        // The email is read-only unless helper mode starts with an empty email, which enables it a
        // few lines below.
        etEmail.setEnabled(false);

        if (isAdd) {
            // A prefilled name means an existing helper, so the title and button read edit/save
            // instead of add.
            if (name.equals("")) {
                tvTitle.setText(getString(R.string.sos_title_add_helper));
                tvSave.setText(getString(R.string.dialog_button_add));
            } else {
                tvTitle.setText(getString(R.string.sos_title_edit_helper));
                tvSave.setText(getString(R.string.dialog_button_save_upperCase));
            }
            // The message field and note belong only to the profile, so helper mode hides them.
            etMessage.setVisibility(View.GONE);
            tvNote.setVisibility(View.GONE);

            if (email.equals("")) {
                etEmail.setEnabled(true);
            }
            etEmail.setImeOptions(EditorInfo.IME_ACTION_DONE);

            tvSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean contains = false;
                    String email = etEmail.getText().toString();
                    String name = etName.getText().toString();
                    // trim() makes input of spaces only count as blank.
                    if (email.trim().length() != 0 && name.trim().length() != 0) {
                        Query q = FoboApplication.instance.getDatabaseHelper().getAllHelpersView().createQuery();
                        // With prefetch on, each row carries its document, so getDocument in the
                        // loop returns it without a separate lookup.
                        q.setPrefetch(true);

                        try {
                            for (QueryRow row : q.run()) {
                                Document document = row.getDocument();
                                // A row counts as a duplicate when its helper map has the typed
                                // email, lowercased as sendHelperRequest stores it, as any value.
                                if (document.getProperty("helper") != null && ((Map<String, Object>) document.getProperty("helper")).containsValue(email.toLowerCase())) {
                                    contains = true;
                                    break;
                                }
                            }
                        } catch (CouchbaseLiteException e) {
                            e.printStackTrace();
                        }

                        // The rows of this keyed run are not read. If it throws, the owner and
                        // format checks are skipped and the dialog stays open.
                        if (!contains) {
                            List<Object> startKeyList = new ArrayList<>();
                            startKeyList.add(email);

                            q.setKeys(startKeyList);
                            try {
                                q.run();

                                // The email is lowercased before it is compared with the signed-in
                                // email, so the user's own address is refused whatever its case.
                                if (email.toLowerCase().equals(FoboApplication.instance.getAuthHelper().getEmail())) {
                                    DialogManager.showWarningDialog(getActivity(), getString(R.string.dialog_title_warning), getString(R.string.error_owner_email), null);
                                } else {
                                    if (EmailValidator.isValidEmail(email)) {
                                        try {
                                            // Passes the email as typed, not lowercased.
                                            FoboApplication.instance.getSosHelper().sendHelperRequest(email, name);
                                            Toast.makeText(getActivity(), getString(R.string.sos_save), Toast.LENGTH_SHORT).show();
                                        } catch (CouchbaseLiteException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        // The dialog closes after a valid email even if
                                        // sendHelperRequest threw. The success toast appears only
                                        // when sendHelperRequest returns normally.
                                        dismiss();

                                    } else {
                                        DialogManager.showWarningDialog(getActivity(), getString(R.string.dialog_title_warning), getString(R.string.error_invalid_email), null);
                                    }

                                }

                            } catch (CouchbaseLiteException e) {
                                e.printStackTrace();
                            }

                        } else {
                            // Email id already registered
                            DialogManager.showWarningDialog(getActivity(), getString(R.string.dialog_title_warning), getString(R.string.error_email_exist), null);

                        }
                    } else {
                        // All fields are required.
                        DialogManager.showWarningDialog(getActivity(), getString(R.string.dialog_title_warning), getString(R.string.error_blank_name_email), null);

                    }
                }
            });
        } else {
            // Profile mode keeps the email field disabled, so its prefilled value is sent through
            // the non-blank check.
            tvTitle.setText(getString(R.string.sos_title_my_profile));
            tvNote.setVisibility(View.VISIBLE);
            etMessage.setVisibility(View.VISIBLE);
            tvSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String email = etEmail.getText().toString();
                    String name = etName.getText().toString();
                    String message = etMessage.getText().toString();
                    // All three fields must contain more than whitespace; otherwise the
                    // blank-field warning is shown and the dialog stays open.
                    if (!TextUtils.isEmpty(email.trim()) && !TextUtils.isEmpty(name.trim()) && !TextUtils.isEmpty(message.trim())) {
                        TagListDocument document = FoboApplication.instance.getAuthHelper().getDatabase();
                        try {
                            // Only name and message are passed, so the email is not written here.
                            document.updateProfile(name,message);
                        } catch (CouchbaseLiteException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Dismisses even when updateProfile threw, because both exceptions are
                        // only printed.
                        dismiss();

                    } else {
                        // All fields are required.
                        DialogManager.showWarningDialog(getActivity(), getString(R.string.dialog_title_warning), getString(R.string.error_blank_filed), null);

                    }
                }
            });
        }

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Tapping the blank area closes the dialog without saving, the same as Cancel.
        rlBlank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }
}
