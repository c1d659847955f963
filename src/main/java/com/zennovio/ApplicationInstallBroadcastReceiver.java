/*
 * Handles a package broadcast whose data URI names a package, storing the name without its
 * "package:" prefix both in EarnMoreFragment.downloadPackageName and in this receiver. It reloads
 * user details, font, screen size and device id into Utils, because the later requests read them
 * from there. It then posts to the install endpoint when the package matches the one the user
 * picked in EarnMoreFragment with NewAppInstall set. Separately, it posts to the click endpoint
 * when ViewTaskActivity has recorded a banner or interstitial click. Both requests go through the
 * shared Volley queue as form posts, and their responses update Utils.balance and show toasts.
 */
package com.zennovio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zennovio.earnmore.EarnMoreFragment;
import com.zennovio.menu.MainActivity;
import com.zennovio.task.ViewTaskActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationInstallBroadcastReceiver extends BroadcastReceiver {
    /**
     * Saved on each onReceive so that the asynchronous Volley callbacks have a context for toasts
     * and the queue.
     */
    private Context mContext;
    /**
     * Set true once an impression response parses as JSON; nothing in this class resets it.
     */
    public static boolean isSuccessfulInstall = false;
    private String packageName;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            mContext = context;
            Uri data = intent.getData();
            // E.g. "package:com.example.app" becomes "com.example.app". A broadcast without data
            // throws here, the outer catch prints it, and no request is sent.
            EarnMoreFragment.downloadPackageName = data.toString().replace("package:", "");
            packageName = data.toString().replace("package:", "");
            // Must run before either request is built, since both read Utils.userId and related
            // fields filled by this call.
            Init(context);
            // Credits only when a package name exists, an install is pending from
            // EarnMoreFragment, and the installed package is the one that was clicked; any other
            // install is ignored.
            if (!EarnMoreFragment.downloadPackageName.equals("") && EarnMoreFragment.NewAppInstall && EarnMoreFragment.downloadPackageName.equals(EarnMoreFragment.clickedPackageName)) {
                sendAppRequest(APIConstant.API_INSTALL_APP);
            }
            if (ViewTaskActivity.isClickedOnBanner || ViewTaskActivity.isClickedOnInterstitial) {
                // Both flags are cleared before sending, so a later broadcast does not report the
                // same click a second time.
                ViewTaskActivity.isClickedOnBanner = false;
                ViewTaskActivity.isClickedOnInterstitial = false;
                sendImpressionRequest(APIConstant.API_ADs_APP);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    // load user details, font, screen size and device id
    private void Init(Context context) {
        Utils.getUserDetail(context);
        Utils.font = Typeface.createFromAsset(context.getAssets(), Utils.fontName);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        Utils.screenWidth = displayMetrics.widthPixels;
        Utils.screenHeight = displayMetrics.heightPixels;
        // The text box height here is one twelfth of the screen, e.g. 1920 / 12 = 160, while Init
        // uses one fourteenth.
        Utils.textBoxSize = displayMetrics.heightPixels / 12;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId can throw without the phone-state permission; the catch leaves
            // Utils.imeiNo as it was.
            Utils.imeiNo = telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // parse the response for the application response
    private void parseAppResponse(String responseString, final String amount) {
        JSONObject responseObj;
        try {
            responseObj = new JSONObject(responseString);
            // Keeps the previous balance when the response has no balance key.
            Utils.balance = responseObj.has("balance") ? responseObj.getString("balance") : Utils.balance;
            // The action bar is refreshed before the status check, so a returned balance shows
            // even when the credit failed.
            MainActivity.setActionBarBalance(mContext);
            // The status is compared case-insensitively. A missing status key throws
            // JSONException, which falls into the failure toast below.
            if(responseObj.getString("status").toLowerCase().equals("success")) {
                if (responseObj.has("message")) {
                    // The toast uses the amount captured when the request was built, not the
                    // current EarnMoreFragment value, and appears only if the response has a
                    // message key.
                    Toast.makeText(mContext, "Your Account Credited With " + amount + " " + Utils.incomeType + ". Thank You.", Toast.LENGTH_SHORT).show();
                }
                // Clearing the pending-install fields keeps a later broadcast for the same package
                // from matching and crediting again.
                MainActivity.isDownloadCompleted = true;
                EarnMoreFragment.NewAppInstall = false;
                EarnMoreFragment.clickedPackageName = "";
                EarnMoreFragment.downloadPackageName = "";
            }else{
                Toast.makeText(mContext, "Something went wrong. Can't credit " + Utils.incomeType + " to your account", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(mContext, "Something went wrong. Can't credit " + Utils.incomeType + " to your account", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    private void parseImpressionResponse(String responseString) {
        try {
            JSONObject responseObject = new JSONObject(responseString);
            Utils.balance = responseObject.has("balance") ? responseObject.getString("balance") : Utils.balance;
            if (responseObject.has("message")) {
                // The server's message is shown as is; without a message key, no toast appears.
                Toast.makeText(mContext, responseObject.getString("message"), Toast.LENGTH_SHORT).show();
            }
            // Set after any parseable response, even one without balance or message.
            isSuccessfulInstall = true;
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Something went wrong can not credit " + Utils.incomeType + " in your account at the moment.", Toast.LENGTH_SHORT).show();
        }
    }

    // send the post request
    private void sendImpressionRequest(String apiPath) {
        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseImpressionResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, "Something went wrong can not credit " + Utils.incomeType + " in your account at the moment.", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Utils.userId);
                params.put("click_status", "1");
                params.put("package_name", packageName);
                params.put("wifi_status", Utils.getWiFiStatus(mContext));
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Initial timeout of 0 ms, with Volley's default retry count and backoff multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = Utils.getRequestQueue(mContext);
        queue.add(strReq);
    }

    // send the user download an app and wants to credit coins for same
    private void sendAppRequest(String apiPath) {
        // Values are copied into finals when the request is built, so getParams still sends them
        // after parseAppResponse has cleared the EarnMoreFragment fields.
        final String user_id = Utils.userId;
        final String imei_no = Utils.imeiNo;
        final String package_name = EarnMoreFragment.downloadPackageName;
        final String mobile_no = Utils.mobileNo;
        final String amount = EarnMoreFragment.earnMoreAmount;
        final String app_id = EarnMoreFragment.earnMoreId;
        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseAppResponse(response, amount);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley error, including timeouts and non-2xx replies, shows the same
                // generic toast.
                Toast.makeText(mContext, "Internal Server Error", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", user_id);
                params.put("imei_no", imei_no);
                params.put("package_name", package_name);
                params.put("mobile_no", mobile_no);
                params.put("amount", amount);
                params.put("app_id", app_id);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = Utils.getRequestQueue(mContext);
        queue.add(strReq);
    }
}
