/*
 * Provides a full-screen form for adding a sharee to a tag, or for renaming or removing an
 * existing one, and writes the result to the local Couchbase Lite database. newInstance passes the
 * mode, the sharee details, the tag ids and the emails already shared through the arguments, and
 * the ShareeListener through a field; onCreate restores them and onCreateView binds the form. The
 * save button validates input and calls addSharee or updateSharee, each writing a share document
 * keyed SHARE::airpairId::email and keeping the tag's shareList in step. The delete link asks for
 * confirmation and then calls removeSharee.
 */
package com.norrarix.fobobridge.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.couchbase.lite.CouchbaseLiteException;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.documents.TagListDocument;
import com.norrarix.fobobridge.documents.TagModel;
import com.norrarix.fobobridge.documents.WatchedDocument;
import com.norrarix.fobobridge.dialogs.DialogManager;
import com.norrarix.fobobridge.dialogs.EmailValidator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Full Screen dialog for adding,editing or removing a sharee
 */
public class ShareeDialog extends DialogFragment {

    /**
     * True selects the add form; false selects the edit form, where the email is fixed and delete
     * is shown.
     */
    private Boolean isAdd;
    /**
     * The sharee's email from the arguments; removeSharee and the delete prompt use this value,
     * not the text field.
     */
    private String email;
    private String name;
    private String airpairId;
    private String bda;
    /**
     * Emails already shared for this tag, used to reject duplicates when adding; onCreate replaces
     * it with the arguments' list, so the factory must get a non-null list for the size check on
     * save.
     */
    private ArrayList<String> emailList = new ArrayList<>();
    private WatchedDocument shareDocument;
    /**
     * Must be set through newInstance, because saving and removing call it without a null check.
     */
    private ShareeListener callback;

    public interface ShareeListener{
        void onShareeSaved(String name, String email);
        void onShareeRemoved(String name, String email);
    }

    public static ShareeDialog newInstance(Boolean isAdd, String name, String email, ArrayList<String> emailList, String airpairId, String bda, ShareeListener callback) {
        ShareeDialog dialog = new ShareeDialog();
        Bundle args = new Bundle(1);
        args.putBoolean("isAdd", isAdd);
        args.putString("email", email);
        args.putString("name", name);
        args.putString("airpair",airpairId);
        args.putString("bda", bda);
        args.putStringArrayList("emailList",emailList);
        dialog.callback = callback;
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAdd = getArguments().getBoolean("isAdd");
        airpairId = getArguments().getString("airpair");
        email = getArguments().getString("email");
        name = getArguments().getString("name");
        bda = getArguments().getString("bda");
        emailList = getArguments().getStringArrayList("emailList");
        // Set in onCreate, before the dialog is created, so the fragment's dialog uses the
        // full-screen theme with no frame.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        // A dialog the system restores has lost its callback and could not update the sharee list,
        // so it closes and the user opens it again from the screen.
        if (callback == null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_fobo_share, null);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Stretches the window over the whole screen; the transparent background lets the layout
        // draw everything, including the blank area that closes the form.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        RelativeLayout rlBlank = view.findViewById(R.id.rlBlank);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        TextView tvPositive = view.findViewById(R.id.tvPositive);
        TextView tvNegative = view.findViewById(R.id.tvNegative);
        ImageView ivClose = view.findViewById(R.id.ivClose);
        TextInputLayout textInputLayout_name = view.findViewById(R.id.textInputLayout_name);
        final EditText etNickname = view.findViewById(R.id.etNickname);
        final EditText etEmail = view.findViewById(R.id.etEmail);

        // Add mode starts with empty fields and hides delete. Edit mode fills both fields, locks
        // the email, which forms the share document id in updateSharee, and gives the nickname
        // keyboard a Done action.
        if(isAdd){
            tvTitle.setText(getString(R.string.label_add_sharee));
            tvPositive.setText(getString(R.string.dialog_button_add));
            tvNegative.setVisibility(View.GONE);
        }else{
            etNickname.setText(name);
            etEmail.setText(email);
            etEmail.setEnabled(false);
            etNickname.setImeOptions(EditorInfo.IME_ACTION_DONE);
            tvTitle.setText(getString(R.string.label_edit_sharee));
            tvPositive.setText(getString(R.string.dialog_button_save_upperCase));
            tvNegative.setText(getString(R.string.dialog_button_delete));
        }

        tvNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This form closes first. If the user confirms, the second dialog runs the
                // removal, reports it to the callback and calls dismiss again; its null negative
                // listener means cancel only closes the prompt.
                dismiss();
                String confirmSharee = name +" ("+ email+")";
                DialogManager.showConfirmDialog(getActivity(), getString(R.string.dialog_title_warning), getString(R.string.dialog_button_confirm_lower), getString(R.string.dialog_button_cancel), String.format(getString(R.string.sharee_delete_confirm),confirmSharee), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // removeSharee prints save errors instead of throwing, so onShareeRemoved
                        // runs whether or not the tag was saved.
                        removeSharee();
                        callback.onShareeRemoved(name,email);
                        dismiss();
                    }
                }, null);
            }
        });

        // A tap on the blank area around the form closes it without saving.
        rlBlank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        tvPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nickname = etNickname.getText().toString().trim();
                String email = etEmail.getText().toString().toLowerCase().trim();
                TagListDocument tagListDocument = FoboApplication.instance.getAuthHelper().getDatabase();
                // The signed-in user's email from the tag list document; calling toString requires
                // this property to be present.
                String authEmail = tagListDocument.getProperty("email").toString();
                if(isAdd){
                    // All four conditions must hold: nickname non-empty, email non-empty, email
                    // well formed, and email not the user's own. Otherwise one invalid-email
                    // warning is shown.
                    if(!nickname.equals("")&&!email.equals("")&&EmailValidator.isValidEmail(email)&&!email.equals(authEmail)){
                        if(emailList.size()!=0){
                            if(!emailList.contains(email)){
                                addSharee(email,nickname);
                                TagModel tagModel = FoboApplication.instance.getAuthHelper().getDatabase().getTag(airpairId, true);
                                // Called after addSharee returns, whether or not the save inside
                                // it succeeded, with the same id key as the share document.
                                tagModel.registerShareSession("SHARE::"+airpairId+"::"+email);
                            }else {
                                DialogManager.showWarningDialog(getActivity(),getString(R.string.dialog_title_warning),getString(R.string.error_email_exist),null);
                            }
                        }else{
                            addSharee(email,nickname);
                            TagModel tagModel = FoboApplication.instance.getAuthHelper().getDatabase().getTag(airpairId, true);
                            tagModel.registerShareSession("SHARE::"+airpairId+"::"+email);
                        }
                    }else{
                        DialogManager.showWarningDialog(getActivity(),getString(R.string.dialog_title_warning),getString(R.string.email_invalid_message),null);
                    }
                }else{
                    // In edit mode only the nickname can change; an empty nickname writes nothing
                    // and leaves the dialog open.
                    if(!nickname.equals("")){
                        updateSharee(nickname,email);
                    }
                }
            }
        });

        return view;
    }

    /**
     * Builds the share document for the fixed id with only the new name set and saves it after the
     * tag. The toast, the callback and dismiss happen only when both saves succeed; a failure
     * leaves the form open.
     */
    private void updateSharee(String name, String email) {
        TagListDocument tagListDocument = FoboApplication.instance.getAuthHelper().getDatabase();
        shareDocument = new WatchedDocument("SHARE::"+airpairId+"::"+email);
        shareDocument.setProperty("name", name);
        TagModel tagModel = tagListDocument.getTag(airpairId, false);
        ArrayList<String> shareList = new ArrayList<>();
        // Uses the stored list when one is present and a new list otherwise; the stored value must
        // be an ArrayList of strings for this cast.
        if(tagModel.getProperty("shareList")!=null){
            shareList = (ArrayList<String>) tagModel.getProperty("shareList");
        }
        // The email is added only if it is absent, which keeps shareList free of duplicates when
        // an existing sharee is saved again.
        if(!shareList.contains(email)){
            shareList.add(email);
            tagModel.setProperty("shareList", shareList);
        }
        try {
            // The tag is saved first, so if the share document save then fails, the shareList
            // change is already stored.
            tagModel.save();
            shareDocument.save();
            Toast.makeText(getActivity(),getString(R.string.sharee_save),Toast.LENGTH_SHORT).show();
            callback.onShareeSaved(name,email);
            dismiss();
        } catch (CouchbaseLiteException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void addSharee(String email,String name) {
        TagListDocument tagListDocument = FoboApplication.instance.getAuthHelper().getDatabase();
        String id = "SHARE::"+airpairId+"::"+email;
        shareDocument = new WatchedDocument(id);
        shareDocument.setProperty("airpair", airpairId);
        // Id format is SHARE::airpairId::email, the same key registerShareSession receives after
        // this call.
        shareDocument.setProperty("partialAirpair", FoboApplication.instance.getBluetoothHelper().truncateId(bda, airpairId, true));
        shareDocument.setProperty("bda", bda);
        // The owner is the signed-in user's email from the tag list document; the sharee is the
        // entered email.
        shareDocument.setProperty("owner", tagListDocument.getProperty("email"));
        shareDocument.setProperty("sharee", email);
        shareDocument.setProperty("name", name);
        shareDocument.setProperty("status", 0);
        shareDocument.setProperty("type", "share");
        // Timestamps are stored in whole seconds: milliseconds divided by 1000, so 5999 ms becomes
        // 5.
        shareDocument.setProperty("lastInstalled", (new Date().getTime()) / 1000);
        shareDocument.setProperty("lastConnected", (new Date().getTime()) / 1000);
        shareDocument.setProperty("lastConnectionUpdated", 0);
        try {
            shareDocument.save();
            // The callback and dismiss run only if the share document save succeeds; on failure
            // the exception is printed and the tag list is left as it was.
            callback.onShareeSaved(name,email);
            // addSharee is called only when isAdd is true, so the add toast is the one that shows
            // here.
            if(isAdd){
                Toast.makeText(getActivity(),getString(R.string.sharee_add),Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getActivity(),getString(R.string.sharee_save),Toast.LENGTH_SHORT).show();
            }
            dismiss();
        } catch (CouchbaseLiteException ex) {
            ex.printStackTrace();
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        // The tag's shareList is updated only once the share document is saved; the contains
        // check avoids duplicate entries.
        TagModel tagModel = tagListDocument.getTag(airpairId, false);
        ArrayList<String> shareList = new ArrayList<>();
        if(tagModel.getProperty("shareList")!=null){
            shareList = (ArrayList<String>) tagModel.getProperty("shareList");
        }
        if(!shareList.contains(email)){
            shareList.add(email);
            tagModel.setProperty("shareList", shareList);
        }
        try {
            // A failed tag save is only printed, after the sharee has already been reported as
            // saved and the dialog dismissed.
            tagModel.save();
        } catch (CouchbaseLiteException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the email taken from the arguments from the tag's shareList and saves the tag. The
     * share document itself is not changed here, and an email that is not in the list still leads
     * to a save of the unchanged tag.
     */
    private void removeSharee() {
        TagListDocument tagListDocument = FoboApplication.instance.getAuthHelper().getDatabase();
        TagModel tagModel = tagListDocument.getTag(airpairId, false);
        ArrayList<String> shareList = new ArrayList<>();
        if(tagModel.getProperty("shareList")!=null){
            shareList = (ArrayList<String>) tagModel.getProperty("shareList");
        }
        if(shareList.contains(email)){
            shareList.remove(email);
            tagModel.setProperty("shareList", shareList);
        }
        try {
            tagModel.save();
        } catch (CouchbaseLiteException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }



}
