/*
 * Signs the user in by email. onCreate hides the toolbar icons, colours the login button, wires
 * the terms link and fills the email field's suggestions from the emailLogin preference.
 * loginButtonOnClick checks the entry, shows a loading dialog and calls the auth helper's login
 * with a LoginCallback. On success the email is added to emailLogin, FoboService is started and
 * PermissionActivity is opened; the denied and error callbacks show warnings. Every resume also
 * initialises the Bluetooth helper.
 */
package com.norrarix.fobobridge.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.couchbase.lite.CouchbaseLiteException;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.dialogs.DialogManager;
import com.norrarix.fobobridge.dialogs.EmailValidator;
import com.norrarix.fobobridge.dialogs.LoginManager;
import com.norrarix.fobobridge.services.FoboService;

import java.util.ArrayList;

/**
 * LoginActivity to log into the application.
 */
public class LoginActivity extends BaseActivity {
    private TextInputLayout emailLayout;
    private TextView termsLink;

    private AutoCompleteTextView emailInput;

    /**
     * Initialize layout display and data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        TextView customTitle = (TextView) findViewById(R.id.tvTitle);
        customTitle.setText(R.string.label_title_login);

        ImageView saveIcon = (ImageView)findViewById(R.id.ivSave);
        ImageView settingsIcon = (ImageView)findViewById(R.id.ivSettings);
        ImageView gridIcon = (ImageView)findViewById(R.id.ivGrid);
        ImageView homeIcon = (ImageView)findViewById(R.id.ivHome);

        // Only the title stays visible in the toolbar on this screen; its four icons are hidden.
        saveIcon.setVisibility(View.GONE);
        settingsIcon.setVisibility(View.GONE);
        gridIcon.setVisibility(View.GONE);
        homeIcon.setVisibility(View.GONE);

        emailLayout = (TextInputLayout) findViewById(R.id.textInputLayout_email);

        Button loginButton = (Button) findViewById(R.id.button_login);
        GradientDrawable loginButtonBg = (GradientDrawable) loginButton.getBackground();
        loginButtonBg.setColor(getResources().getColor(R.color.colorAccent));

        termsLink = (TextView) findViewById(R.id.text_view_tanc);
        termsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below Android N the terms PDF is opened directly; from N on, its address is
                // passed through a web document viewer and opened as text/html.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/tc/en.pdf"));
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse("http://docs.google.com/viewer?url=http://www.appmaker.example/tc/en.pdf"), "text/html");
                    startActivity(intent);
                }
            }
        });

        emailInput = (AutoCompleteTextView) findViewById(R.id.autoComplete_email);

        // Suggestions are the emails saved by earlier successful logins; with none saved, the
        // field has no adapter.
        ArrayList<String> emailOptions = FoboApplication.instance.getStringSetPreference("emailLogin");
        if (emailOptions != null) {
            ArrayAdapter<String> emailAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, emailOptions);
            emailInput.setAdapter(emailAdapter);
        }
    }

    /**
     * Login button onClick listener to perform login action.
     */
    public void loginButtonOnClick(View view) {
        // The network check runs first, so no validation or loading dialog happens without a
        // connection.
        if (!isNetworkAvailable()) {
            DialogManager.showWarningDialog(this, getString(R.string.dialog_title_warning), getString(R.string.error_message_network_connection), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return ;
                }
            });
            return ;
        }

        // Set email address to lowercase.
        final String enteredEmail = emailInput.getText().toString().toLowerCase();

        // Blankness is judged after trimming, but the untrimmed text goes on to the validator, so
        // surrounding spaces are judged there.
        if (TextUtils.isEmpty(enteredEmail.trim())) {
            DialogManager.showWarningDialog(this, getString(R.string.dialog_title_warning), getString(R.string.error_empty_email), null);
            return ;
        }

        if (!EmailValidator.isValidEmail(enteredEmail)) {
            DialogManager.showWarningDialog(this, getString(R.string.dialog_title_warning), getString(R.string.error_invalid_email), null);
            return ;
        }

        // The loading dialog is dismissed by onLoginSuccess and onLogout.
        DialogManager.showLoadingDialog(this, getText(R.string.label_text_authentication).toString(), null);
        // The field is read and lowercased again here, which matches enteredEmail as long as the
        // text has not changed.
        app.getAuthHelper().login(emailInput.getText().toString().toLowerCase(), new LoginManager.LoginCallback() {
            @Override
            public void onLoginDenied(boolean fReactivation) {
                // fReactivation selects the reactivation message; otherwise the activation message
                // is shown.
                if (fReactivation) {
                    DialogManager.showWarningDialog(LoginActivity.this, getString(R.string.dialog_title_warning), getString(R.string.error_message_reactivation), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return ;
                        }
                    });
                } else {
                    DialogManager.showWarningDialog(LoginActivity.this, getString(R.string.dialog_title_warning), getString(R.string.error_message_activation), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return ;
                        }
                    });
                }
            }

            @Override
            public void onLoginSuccess() {
                DialogManager.dismissLoadingDialog();

                // Stores the email that the auth helper reports, which onCreate later offers as a
                // suggestion.
                FoboApplication.instance.addToStringSetPreference("emailLogin", app.getAuthHelper().getEmail());

                // With no database after login, the user is logged out and LoginActivity is
                // restarted instead of PermissionActivity below.
                if (FoboApplication.instance.getAuthHelper().getDatabase() != null) {
                    // From Android O, a service that will run in the foreground is started with
                    // startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(new Intent(LoginActivity.this, FoboService.class));
                    } else {
                        startService(new Intent(LoginActivity.this, FoboService.class));
                    }
                } else {
                    try {
                        FoboApplication.instance.getAuthHelper().logout();
                    } catch (CouchbaseLiteException e) {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent(FoboApplication.instance, LoginActivity.class);
                    LoginActivity.this.startActivity(intent);
                    return;
                }

                openActivity(PermissionActivity.class);
            }

            @Override
            public void onLoginError(int errorMessage) {
                // errorMessage is a string resource id, resolved here into text.
                DialogManager.showWarningDialog(LoginActivity.this, getString(R.string.dialog_title_warning), getString(errorMessage), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return ;
                    }
                });
            }

            @Override
            public void onLogout() {
                // Replaces the authentication dialog with a downloading one.
                DialogManager.dismissLoadingDialog();
                DialogManager.showLoadingDialog(LoginActivity.this, getString(R.string.label_text_downloading), null);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first.
        FoboApplication.instance.getBluetoothHelper().initialize();
    }

    /**
     * Network availability check; always reports a connection.
     * @return  true
     */
    private boolean isNetworkAvailable() {
        return true;
    }
}
