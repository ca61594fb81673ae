/*
 * Keeps the signed-in account in the app's private shared preferences and runs login and logout
 * around it. login posts this device's id and an email through the application's RequestSender. A
 * reply echoing the same device id stores the email and secret key, opens and syncs the user
 * database, and writes a TagListDocument with device details. Once that document is ready, tags
 * owned by anyone else are purged before success is reported and GPS starts. logout reverses these
 * steps and clears the stored email, which is what isLoggedIn checks.
 */
package com.norrarix.fobobridge.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.couchbase.lite.CouchbaseLiteException;
import com.norrarix.fobobridge.FoboApplication;
import com.norrarix.fobobridge.R;
import com.norrarix.fobobridge.activities.LoginActivity;
import com.norrarix.fobobridge.documents.CouchDocument;
import com.norrarix.fobobridge.documents.GroupSearchHelper;
import com.norrarix.fobobridge.documents.GroupSearchMaster;
import com.norrarix.fobobridge.documents.ShareeTag;
import com.norrarix.fobobridge.documents.TagListDocument;
import com.norrarix.fobobridge.documents.TagModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager implements FoboApplication.ActivityListener
{
    /**
     * Per-user document built from the stored email; null until openDatabase finds an email or a
     * login succeeds, and set back to null by logout.
     */
    private TagListDocument database;
    /**
     * Current screen, replaced on every onActivityChanged; reloadSession opens the login screen
     * from it and skips that when it is null.
     */
    private Activity activity;
    private RequestSender requestSender;

    public LoginManager(Activity activity) {
        this.activity = activity;

        // Taken once from the application; every login request goes through this sender.
        requestSender = FoboApplication.instance.getInternetHelper();
    }

    @Override
    public void onActivityChanged(Activity activity) {
        this.activity = activity;
    }



    /*****************************************************************************************************************
     *
     * Getters and Setters
     *
     *****************************************************************************************************************/


    public String getDeviceUuid() {
        // The device id is kept under the "password" key of the same private preferences file that
        // holds email, token and secret key.
        String deviceId = FoboApplication.instance.getSharedPreferences("foboBridgePreference", Context.MODE_PRIVATE).getString("password", null);

        // On the first call a random UUID is created and committed synchronously, so later calls
        // and every login request send the same id.
        if(deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            FoboApplication.instance.getSharedPreferences("foboBridgePreference", Context.MODE_PRIVATE).edit().putString("password", deviceId).commit();
        }

        return deviceId;
    }

    public String getEmail() {
        // Null when nobody is logged in, because logout writes null here; isLoggedIn relies on
        // that.
        return FoboApplication.instance.getSharedPreferences("foboBridgePreference", Context.MODE_PRIVATE).getString("email", null);
    }

    public String getToken() {
        return FoboApplication.instance.getSharedPreferences("foboBridgePreference", Context.MODE_PRIVATE).getString("token", null);
    }

    public TagListDocument getDatabase() {
        return database;
    }

    public void openDatabase() {
        // Without a stored email nothing is opened, and getDatabase keeps returning its previous
        // value, which is null after logout or on a fresh start.
        if(isLoggedIn()) {
            database = new TagListDocument(getEmail());
        }
    }

    public boolean isLoggedIn() {
        return getEmail() != null;
    }





    /*****************************************************************************************************************
     *
     * Preference Handling
     *
     *****************************************************************************************************************/


    private void saveEmail(String email) {
        FoboApplication.instance.getSharedPreferences("foboBridgePreference", Context.MODE_PRIVATE).edit().putString("email", email).commit();
    }

    private void saveSecretKey(String secretKey) {
        FoboApplication.instance.getSharedPreferences("foboBridgePreference", Context.MODE_PRIVATE).edit().putString("secretKey", secretKey).commit();
    }

    /**
     * The token is written to preferences even with no document open, so login can later copy it
     * into the user document.
     */
    public void saveToken(String token) {
        FoboApplication.instance.getSharedPreferences("foboBridgePreference", Context.MODE_PRIVATE).edit().putString("token", token).commit();

        //save token
        if(database != null) {
            // Mirrored into the open user document as well; a failed save is only logged, and the
            // preference stays written.
            database.setProperty("token", token);

            try {
                database.save();
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }




    /*****************************************************************************************************************
     *
     * Login handling
     *
     *****************************************************************************************************************/

    /**
     * Callback used for getting callbacks from the login process.
     *  onLoginSuccess: Everything is ok and login was successful, secret key was saved.
     *  onLoginDenied: Login request was sent but we were denied access.
     *  onLoginError: There was an error building, sending or handling the request.
     */
    public interface LoginCallback {
        void onLoginSuccess();
        void onLoginError(int errorTextId);
        void onLoginDenied(boolean deviceConflict);
        void onLogout();
    }

    /**
     * login sends an email and the device uuid to the server and awaits validation.
     *
     * After validation, it will save the received secret key and email address.
     */
    public void login(String email, final LoginCallback callback) {
        // Request body: database name, this device's id, the email passed in, and a secret field.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("db", "fobo-bridge");
            jsonObject.put("deviceUuid", getDeviceUuid());
            jsonObject.put("email", email);
            jsonObject.put("s3cr3t", "YOUR_API_SECRET");
        }
        catch (JSONException e) {
            e.printStackTrace();
            callback.onLoginError(R.string.error_generating_login_request);
        }

        // The two listeners below handle the reply and any error; a false return is reported at
        // the end as a send error.
        boolean requestSent = requestSender.sendJsonRequest(requestSender.getBridgeUrl(), jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if(response != null) {
                    // All three fields must be present; a reply missing any of them is treated as
                    // a bad response.
                    if(!response.has("deviceUuid") || !response.has("email") || !response.has("secretKey")) {
                        callback.onLoginError(R.string.error_receiving_login_response);
                    }
                    else {
                        try {
                            // The echoed id must equal this device's stored id; otherwise nothing
                            // is saved and the user stays logged out.
                            if(response.getString("deviceUuid").equals(getDeviceUuid())) {
                                // The email is saved first because isLoggedIn and the
                                // TagListDocument below both read it through getEmail().
                                saveEmail(response.getString("email"));
                                saveSecretKey(response.getString("secretKey"));

                                FoboApplication.instance.getDatabaseHelper().openDatabase();
                                FoboApplication.instance.getDatabaseHelper().startUserSync();


                                database = new TagListDocument(getEmail());
                                database.setProperty("appVersion", FoboApplication.instance.getAppVersion());
                                // Stored as whole seconds, by integer division of milliseconds;
                                // for example, 5999 ms becomes 5.
                                database.setProperty("lastLogin", Long.valueOf(new Date().getTime() / 1000));
                                database.setProperty("model", FoboApplication.instance.getDeviceName());
                                database.setProperty("osVersion", FoboApplication.instance.getAndroidVersion());
                                // Copies any token saved earlier by saveToken, which may be null.
                                database.setProperty("token", getToken());
                                // If this save throws, control jumps to the catch blocks below.
                                // Bluetooth start, onLogout and the tag cleanup are skipped and
                                // onLoginError is reported, although the email and secret key are
                                // already stored.
                                database.save();

                                FoboApplication.instance.getBluetoothHelper().initialize();


                                // onLogout fires here, after Bluetooth is initialised and before
                                // the ready callback that reports onLoginSuccess.
                                callback.onLogout();


                                // Tag cleanup waits until the document reports ready;
                                // onLoginSuccess and GPS start only run after it.
                                database.whenReady(new CouchDocument.ReadyCallback() {

                                    @Override
                                    public void onReady() {

                                        boolean tagWasRemoved = false;

                                        List<TagModel> keys;
                                        // A copy is walked, as removeTag below changes the list.
                                        synchronized (database.getTags()) {
                                            keys = new ArrayList<TagModel>(database.getTags());
                                        }
                                        // Remove every tag not owned by the logged in user
                                        for(TagModel tagKey : keys) {
                                            // The owner is compared with the document's "email"
                                            // property. A tag with no owner counts as foreign, and
                                            // each removed tag also has purge called on it.
                                            if(tagKey.getProperty("owner") == null || !tagKey.getProperty("owner").equals(database.getProperty("email"))) {
                                                tagWasRemoved = true;
                                                database.removeTag(tagKey);
                                                tagKey.purge();
                                            }
                                        }

                                        // The document is saved only when a tag was removed; a
                                        // failed save is logged and success is still reported.
                                        if(tagWasRemoved) {
                                            try {
                                                database.save();
                                            } catch (CouchbaseLiteException e) {
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        callback.onLoginSuccess();

                                        FoboApplication.instance.getGpsHelper().startLocating();
                                    }
                                });


                            }
                            else {
                                callback.onLoginError(R.string.error_receiving_wrong_device_uuid);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onLoginError(R.string.error_receiving_login_response);
                        }
                        catch (CouchbaseLiteException e) {
                            e.printStackTrace();
                            callback.onLoginError(R.string.error_receiving_login_response);
                        } catch (IOException e) {
                            e.printStackTrace();
                            callback.onLoginError(R.string.error_receiving_login_response);
                        }
                    }
                }
                else {
                    callback.onLoginError(R.string.error_receiving_login_response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                volleyError.printStackTrace();
                // Without an HTTP response, as with no connection or a timeout, there is no status
                // code, so the generic error text is used.
                if(volleyError.networkResponse != null) {
                    switch(volleyError.networkResponse.statusCode) {
                        // 401 is a plain denial and 403 is reported as a device conflict through
                        // onLoginDenied(true). 500 and any other status get the same error text.
                        case 401:
                            callback.onLoginDenied(false);
                            break;
                        case 403:
                            callback.onLoginDenied(true);
                            break;
                        case 500:
                            callback.onLoginError(R.string.error_receiving_login_response);
                            break;
                        default:
                            callback.onLoginError(R.string.error_receiving_login_response);
                            break;
                    }
                }
                else {
                    callback.onLoginError(R.string.error_receiving_login_response);
                }
            }
        });

        if(!requestSent) {
            callback.onLoginError(R.string.error_sending_login_request);
        }
    }

    /*****************************************************************************************************************
     *
     * Logout handling
     *
     *****************************************************************************************************************/
    /**
     * Logout resets the tag features and the stored email and secretKey values.
     */
    public void logout() throws CouchbaseLiteException {

        // Teardown roughly reverses login: Bluetooth off, tag features and static registries
        // cleared, database closed, GPS stopped, and the stored identity removed last.
        FoboApplication.instance.getBluetoothHelper().shutdown();


        // Feature values are zeroed and their "<id>_FEATURE" preferences removed only while a user
        // document is open, covering owned tags and sharee tags alike. The static lists below are
        // cleared either way.
        if(getDatabase() != null) {
            for(TagModel tagModel : getDatabase().getTags()) {
                tagModel.setFeature(0);
                FoboApplication.instance.removePreference(tagModel.getTagId() + "_FEATURE");
            }
            for (ShareeTag shareeTag : ShareeTag.getTags()) {
                shareeTag.setFeature(0);
                FoboApplication.instance.removePreference(shareeTag.getAirpair() + "_FEATURE");
            }
        }
        ShareeTag.clearTags();
        GroupSearchHelper.clearHelpers();
        GroupSearchMaster.clearMasters();

        FoboApplication.instance.getDatabaseHelper().close();

        FoboApplication.instance.getGpsHelper().stopLocationUpdates();

        // getDatabase now returns null until the next openDatabase or successful login.
        database = null;


        // Clearing the email makes isLoggedIn false. The device id and token stay in preferences,
        // so the next login sends the same device id.
        saveEmail(null);
        saveSecretKey(null);
    }

    /**
     * Another device took the account: this session ends as a logout does and the login screen opens.
     */
    public void reloadSession() throws CouchbaseLiteException {
        // If logout throws CouchbaseLiteException, the login screen is not opened.
        logout();
        if (activity != null) {
            activity.startActivity(new Intent(activity, LoginActivity.class));
        }
    }

}
