package com.norrarix.fobobridge.dialogs;

import android.app.Activity;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.norrarix.fobobridge.FoboApplication;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class RequestSender implements FoboApplication.ActivityListener {

    private Activity activity;
    private RequestQueue requestQueue;

    @Override
    public void onActivityChanged(Activity activity) {
        this.activity = activity;
    }

    public RequestSender(Activity activity) {
        this.activity = activity;
        this.requestQueue = Volley.newRequestQueue(FoboApplication.instance);
    }

    public URL getAuthUrl() {
        return buildUrl("gateway.example", "8002", "auth");
    }

    public URL buildUrl(String host, String port, String endpoint) {
        try {
            return new URL("https://"+host+":"+port+"/" + endpoint);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public URL getBridgeUrl() {
        return buildUrl("gateway.example", "4982", "bridge");
    }

    public URL getSyncUrl() {
        return buildUrl("gateway.example", "4984", "fobo-bridge");
    }

    public boolean sendJsonRequest(URL url, JSONObject postData, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        return sendJsonRequest(Request.Method.POST, url, postData, responseListener, errorListener);
    }

    public boolean sendJsonRequest(int method, URL url, JSONObject postData, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        if(url == null) {
            return false;
        }

        JsonObjectRequest req = new JsonObjectRequest(method, url.toString(), postData, responseListener, errorListener);
        // 10 s timeout, no retries
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0F));

        // Adding the request only queues it, so a true result means the request was queued, not
        // that it succeeded.
        requestQueue.add(req);

        return true;
    }

    public boolean isReady(Context context) {
        // Always returns true; the context is not read.
        return true;
    }
}
