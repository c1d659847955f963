/*
 * Shows a loading label and posts the device's IMEI and version code to the init endpoint through
 * the shared Volley queue. On a success status it copies the user fields, the ad settings and the
 * ad unit id arrays into the static fields of Utils. Four user fields also go to preferences, so
 * Utils.getUserDetail can restore them in a later process. It then opens MainActivity and
 * finishes. Any other status, a parse error, a request error or no connection at start leaves it
 * on this screen with an error dialog.
 */
package com.zennovio;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zennovio.menu.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the device's user and the app's settings, keeps them, then opens the home
 * screen.
 */
public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        TextView txtPleaseWait = findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
        txtPleaseWait.setText("Loading...");

        // Without a connection no request is sent, and the screen stays on the loading label after
        // the dialog is dismissed.
        if (Utils.isNetworkAvailable(this)) {
            getUser(APIConstant.API_INIT);
        } else {
            Utils.showErrorDialog(this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    // keep the user and the settings, and the user in the preferences for later starts
    private void parseJSONResponse(String response) {
        try {
            JSONObject responseObj = new JSONObject(response);
            // getString throws JSONException when a key is missing. In that case the fields
            // assigned before the missing key keep their new values, and the generic error dialog
            // shows instead of the home screen.
            if (responseObj.getString("status").equals("success")) {
                Utils.userId = responseObj.getString("user_id");
                Utils.mobileNo = responseObj.getString("mobile_no");
                Utils.balance = responseObj.getString("balance");
                Utils.incomeType = responseObj.getString("income_type");
                Utils.mainMessage = responseObj.getString("main_message");
                Utils.AdsPath = responseObj.getString("ads_path");
                Utils.AdsLink = responseObj.getString("ads_link");
                Utils.isAdsClickable = responseObj.getBoolean("ads_clickable");
                Utils.bannerIds = responseObj.getJSONArray("banner_ids");
                Utils.fullScreenIds = responseObj.getJSONArray("full_screen_ids");
                // apply writes in the background. MainActivity reads the values from Utils in
                // memory, so it does not wait on this write.
                getSharedPreferences(Utils.PREFERENCES, MODE_PRIVATE).edit()
                        .putString("user_id", Utils.userId)
                        .putString("mobile_no", Utils.mobileNo)
                        .putString("balance", Utils.balance)
                        .putString("income_type", Utils.incomeType)
                        .apply();
                startActivity(new Intent(this, MainActivity.class));
                // Finishing takes the splash off the back stack, so Back from the home screen does
                // not come back here.
                finish();
            } else {
                // optString gives an empty string when the reply has no message key, so the dialog
                // then shows only its title.
                Utils.showErrorDialog(this, "Response From Server", responseObj.optString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    private void getUser(String apiPath) {
        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Volley delivers responses on the main thread, which is why the parse step can
                // start an activity and show dialogs directly.
                parseJSONResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showErrorDialog(SplashScreen.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // imeiNo starts empty in Utils, so the server gets an empty value unless it was
                // assigned before this request.
                params.put("imei_no", Utils.imeiNo);
                params.put("version_code", Utils.version_code);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = Utils.getRequestQueue(this);
        queue.add(strReq);
    }
}
