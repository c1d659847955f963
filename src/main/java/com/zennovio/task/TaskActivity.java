/*
 * Shows one task screen with impression and install counters and the user's balance, and lets the
 * user start the task in ViewTaskActivity. On create it posts to the config endpoint through
 * getData, builds a banner ad and sets up click tracking: a screen on/off receiver, a timer and a
 * Home-button watcher. When ViewTaskActivity returns, onActivityResult picks a POST (impression,
 * video, config reload or click info) from the result code and the result's "task" extra. Each
 * request shows a progress dialog, and its parse method stores the returned balance in the shared
 * Utils.balance, refreshes the counters through setData on status "success" and shows any server
 * message in a dialog. impression_status and video_status must be set before sendImpression or
 * sendVideo runs, because Volley reads them in getParams when it builds the body.
 */
package com.zennovio.task;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zennovio.APIConstant;
import com.zennovio.ApplicationInstallBroadcastReceiver;
import com.zennovio.HomeWatcher;
import com.zennovio.R;
import com.zennovio.ScreenReceiver;
import com.zennovio.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskActivity extends AppCompatActivity {
    /**
     * Impression counters. setData fills them from the JSON keys totalImpression,
     * successImpression and failImpression, and they show "----" until then.
     */
    private TextView txtTotalImpression, txtSuccessImpression, txtFailImpression, txtBalance;
    /**
     * Install counters. setData fills them from totalInstall, successInstall and failInstall, and
     * they show dashes until a response carries all three keys.
     */
    private TextView txtTotalInstall, txtSuccessInstall, txtFailInstall;
    /**
     * Registered for screen on/off broadcasts in initAds and unregistered in onDestroy, so each
     * activity instance registers it once and unregisters it once.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    /**
     * Each holds "1" or "0" as set by onActivityResult and is sent by sendImpression or sendVideo.
     * Both start empty until a task returns.
     */
    private String impression_status = "", video_status = "";
    /**
     * Value of the launching intent's "task" extra, left empty when the extra is absent. It is
     * forwarded to ViewTaskActivity as the "type" extra.
     */
    String type = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);

        // Used only when the intent has no "task" extra. When "task" is present, the "name" extra
        // replaces it, which gives null if "name" is missing.
        String title = "Task";
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("task")) {
            type = b.getString("task");
            title = b.getString("name");
        }

        ImageView imageViewStart = findViewById(R.id.imageViewStart);
        // The start button is a square a third of the screen width cached in Utils; a 1080 px wide
        // screen gives 360 x 360 px.
        imageViewStart.getLayoutParams().width = Utils.screenWidth / 3;
        imageViewStart.getLayoutParams().height = Utils.screenWidth / 3;
        imageViewStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentViewTaskActivity = new Intent(TaskActivity.this, ViewTaskActivity.class);
                intentViewTaskActivity.putExtra("type", type);
                // onActivityResult never checks this request code 100. It branches on the "task"
                // extra of the returned intent instead.
                startActivityForResult(intentViewTaskActivity, 100);
            }
        });

        txtTotalImpression = findViewById(R.id.txtTotalImpression);
        txtTotalImpression.setTypeface(Utils.font, Typeface.BOLD);
        // Each counter is a tenth of the cached screen height; a 1920 px tall screen gives 192 px.
        txtTotalImpression.getLayoutParams().height = Utils.screenHeight / 10;
        txtTotalImpression.setText("----");

        txtSuccessImpression = findViewById(R.id.txtSuccessImpression);
        txtSuccessImpression.setTypeface(Utils.font, Typeface.BOLD);
        txtSuccessImpression.getLayoutParams().height = Utils.screenHeight / 10;
        txtSuccessImpression.setText("----");

        txtFailImpression = findViewById(R.id.txtFailImpression);
        txtFailImpression.setTypeface(Utils.font, Typeface.BOLD);
        txtFailImpression.getLayoutParams().height = Utils.screenHeight / 10;
        txtFailImpression.setText("----");

        txtTotalInstall = findViewById(R.id.txtTotalInstall);
        txtTotalInstall.setTypeface(Utils.font, Typeface.BOLD);
        txtTotalInstall.getLayoutParams().height = Utils.screenHeight / 10;
        txtTotalInstall.setText("-----------");

        txtSuccessInstall = findViewById(R.id.txtSuccessInstall);
        txtSuccessInstall.setTypeface(Utils.font, Typeface.BOLD);
        txtSuccessInstall.getLayoutParams().height = Utils.screenHeight / 10;
        txtSuccessInstall.setText("-----------");

        txtFailInstall = findViewById(R.id.txtFailInstall);
        txtFailInstall.setTypeface(Utils.font, Typeface.BOLD);
        txtFailInstall.getLayoutParams().height = Utils.screenHeight / 10;
        txtFailInstall.setText("-----------");

        txtBalance = findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        // Shows the balance cached in Utils until a server response replaces it.
        txtBalance.setText(Utils.balance);

        TextView txtName = findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);
        txtName.setText(title);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        // A tap anywhere on the toolbar closes the screen, and so does a tap on its up icon.
        mToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Banner Ads
        initAds();

        // Get Configs Data
        getData(APIConstant.API_CLICK_CONFIG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the single registerReceiver call in initAds, which onCreate always reaches
        // before the activity can be destroyed.
        unregisterReceiver(mReceiver);
    }

    /**
     * Sets up the overlay image over the ad area, the banner, and the click-tracking state that
     * later code reads through Utils: isClickedOnFullScreen, isClickable and the timer.
     */
    private void initAds() {
        final ImageView imageView = findViewById(R.id.imageView);
        // The overlay is hidden when ads may be clicked and shown otherwise. Its empty click
        // listener makes it consume taps, so a visible overlay stops them from reaching anything
        // beneath it.
        if (Utils.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // A banner is built only when unit ids are loaded in Utils, and this screen uses index 1.
        // Any exception from reading that id or building the view is printed, and the screen
        // carries on without a banner.
        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(TaskActivity.this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(1));
                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }
                ((LinearLayout) findViewById(R.id.adView)).addView(adView);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        // Stays true while the ad's overlay is open and goes back to false when it
                        // closes, so other code can tell whether the user is inside an ad.
                        Utils.isClickedOnFullScreen = true;
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        Utils.isClickedOnFullScreen = false;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Check Click
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        // One receiver handles both screen-on and screen-off.
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);
        // The timer starts from the current wall-clock time in milliseconds.
        Utils.setTimer(TaskActivity.this, Calendar.getInstance().getTimeInMillis());
        // Clicks count from this point. Pressing or long-pressing Home sets the flag back to
        // false.
        Utils.isClickable = true;

        HomeWatcher mHomeWatcher = new HomeWatcher(this);
        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {

            @Override
            public void onHomePressed() {
                Utils.isClickable = false;
            }

            @Override
            public void onHomeLongPressed() {
                Utils.isClickable = false;
            }
        });
        // Watching starts only after the listener is attached, so no Home press is missed without
        // a handler.
        mHomeWatcher.startWatch();
    }

    /**
     * Handles the config reply from getData. The balance comes from the reply if present and
     * otherwise stays cached. Counters change only on status "success", and a "message" is shown
     * either way. Unlike the other parse methods, it catches every exception and reports it with
     * the internet error texts.
     */
    private void parseDataResponse(String response) {

        try {
            JSONObject reader = new JSONObject(response);
            Utils.balance = reader.has("balance") ? reader.getString("balance") : Utils.balance;
            txtBalance.setText(Utils.balance);

            // A missing "status" key throws here after the balance has already been updated, so
            // the balance change stays and the error dialog follows.
            if (reader.getString("status").equals("success")) {
                setData(reader);
            }

            // Shown for failure replies as well as successes. Its Okay button also triggers a
            // full-screen ad.
            if (reader.has("message")) {
                showDialog(TaskActivity.this, "Response", reader.getString("message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showErrorDialog(TaskActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**
     * Same steps as parseDataResponse for the impression reply. Only JSONException is caught, and
     * it is reported with the exception error texts.
     */
    private void parseImpressionResponse(String response) {
        try {
            JSONObject reader = new JSONObject(response);
            Utils.balance = reader.has("balance") ? reader.getString("balance") : Utils.balance;
            txtBalance.setText(Utils.balance);

            if (reader.getString("status").equals("success")) {
                setData(reader);
            }

            if (reader.has("message")) {
                showDialog(TaskActivity.this, "Response", reader.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(TaskActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Handles the video reply exactly as parseImpressionResponse handles the impression reply.
     */
    private void parseVideoResponse(String response) {
        try {
            JSONObject reader = new JSONObject(response);
            Utils.balance = reader.has("balance") ? reader.getString("balance") : Utils.balance;
            txtBalance.setText(Utils.balance);
            if (reader.getString("status").equals("success")) {
                setData(reader);
            }
            if (reader.has("message")) {
                showDialog(TaskActivity.this, "Response", reader.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(TaskActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Handles the click-info reply with the same flow. A JSON failure shows the fixed texts
     * "Error" and "Internal Server Error" instead of the Utils texts.
     */
    private void parseClickResponse(String response) {
        try {
            JSONObject reader = new JSONObject(response);
            Utils.balance = reader.has("balance") ? reader.getString("balance") : Utils.balance;
            txtBalance.setText(Utils.balance);
            if (reader.getString("status").equals("success")) {
                setData(reader);
            }
            if (reader.has("message")) {
                showDialog(TaskActivity.this, "Response", reader.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(TaskActivity.this, "Error", "Internal Server Error");
        }
    }

    //Volley Post data
    private void getData(String url) {

        // A translucent progress dialog covers the screen while the request runs. Both Volley
        // listeners dismiss it before doing anything else. Whether Back can close it early depends
        // on Utils.isDialogCancelable.
        final Dialog progressDialog = new Dialog(TaskActivity.this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        TextView txtPleaseWait = progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        // Volley delivers both callbacks on the main thread, so the parse methods can update views
        // directly.
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                parseDataResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Utils.showErrorDialog(TaskActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {

            // The form body carries only the user id, e.g. user_id=42.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                return params;
            }

            // Declares the form encoding that Volley uses to encode the map returned by getParams.
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The app's one queue. The retry policy set just above allows one retry, so the server may
        // receive the same POST twice.
        RequestQueue mRequestQueue = Utils.getRequestQueue(TaskActivity.this);
        // Queued asynchronously, so getData returns at once while the dialog stays up.
        mRequestQueue.add(strReq);
    }

    /**
     * Reports an impression outcome. impression_status must already be "1" or "0", since Volley
     * reads the field in getParams when it builds the body, not when the request is created.
     */
    private void sendImpression(String url) {

        final Dialog progressDialog = new Dialog(TaskActivity.this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        TextView txtPleaseWait = progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                parseImpressionResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Utils.showErrorDialog(TaskActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                params.put("impression_status", impression_status);
                // The Wi-Fi status is read from Utils when the body is built, not when the task
                // finished.
                params.put("wifi_status", Utils.getWiFiStatus(TaskActivity.this));
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Unlike getData, this request's retry policy starts with an initial timeout of 0 instead
        // of the default.
        RequestQueue mRequestQueue = Utils.getRequestQueue(TaskActivity.this);
        mRequestQueue.add(strReq);
    }

    /**
     * Works like sendImpression, but sends video_status to the video task endpoint and hands the
     * reply to parseVideoResponse.
     */
    private void sendVideo(String url) {

        final Dialog progressDialog = new Dialog(TaskActivity.this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        TextView txtPleaseWait = progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                parseVideoResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Utils.showErrorDialog(TaskActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                params.put("video_status", video_status);
                params.put("wifi_status", Utils.getWiFiStatus(TaskActivity.this));
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue mRequestQueue = Utils.getRequestQueue(TaskActivity.this);
        mRequestQueue.add(strReq);
    }

    /**
     * Reports an install task for which no install was recorded. Along with the user id and Wi-Fi
     * status it sends the fixed values click_status "0" and package_name "invalid". Errors show
     * the fixed "Internal Server Error" text.
     */
    private void sendClickInfo(String url) {
        final Dialog progressDialog = new Dialog(TaskActivity.this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
        TextView txtPleaseWait = progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                parseClickResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Utils.showErrorDialog(TaskActivity.this, "Error", "Internal Server Error");
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                params.put("click_status", "0");
                params.put("package_name", "invalid");
                params.put("wifi_status", Utils.getWiFiStatus(TaskActivity.this));
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue mRequestQueue = Utils.getRequestQueue(TaskActivity.this);
        mRequestQueue.add(strReq);
    }

    /**
     * Updates the counters from a success reply. Each group of three changes only when all three
     * of its keys exist: a reply with totalImpression and successImpression but no failImpression
     * leaves every impression counter as it was, while the install group is judged on its own.
     * getString turns a numeric 12 into "12".
     */
    private void setData(JSONObject reader) {

        try {
            if (reader.has("totalImpression") && reader.has("successImpression") && reader.has("failImpression")) {
                txtTotalImpression.setText(reader.getString("totalImpression"));
                txtSuccessImpression.setText(reader.getString("successImpression"));
                txtFailImpression.setText(reader.getString("failImpression"));
            }

            if (reader.has("totalInstall") && reader.has("successInstall") && reader.has("failInstall")) {
                txtTotalInstall.setText(reader.getString("totalInstall"));
                txtSuccessInstall.setText(reader.getString("successInstall"));
                txtFailInstall.setText(reader.getString("failInstall"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With RESULT_OK, "impression" and "video" send status "1" and "install" checks the
        // install flag. With RESULT_CANCELED, only impression and video are reported, with status
        // "0". Other result codes and task values send nothing.
        if (resultCode == RESULT_OK) {
            // The field is set before the send, so the body built later carries it.
            if (data.getStringExtra("task").equals("impression")) {
                impression_status = "1";
                sendImpression(APIConstant.API_IMPRESSION);
            }
            if (data.getStringExtra("task").equals("video")) {
                video_status = "1";
                sendVideo(APIConstant.API_VIDEO_TASK);
            }
            if (data.getStringExtra("task").equals("install")) {
                // The flag from ApplicationInstallBroadcastReceiver is cleared in both branches,
                // so one install is acted on once. A recorded install reloads the stats through
                // getData; otherwise the click info is reported.
                if (ApplicationInstallBroadcastReceiver.isSuccessfulInstall) {
                    ApplicationInstallBroadcastReceiver.isSuccessfulInstall = false;
                    getData(APIConstant.API_CLICK_CONFIG);
                } else {
                    ApplicationInstallBroadcastReceiver.isSuccessfulInstall = false;
                    sendClickInfo(APIConstant.API_ADs_APP);
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            // A cancelled task is still reported to the server, with status "0" instead of "1".
            if (data.getStringExtra("task").equals("impression")) {
                impression_status = "0";
                sendImpression(APIConstant.API_IMPRESSION);
            }
            if (data.getStringExtra("task").equals("video")) {
                video_status = "0";
                sendVideo(APIConstant.API_VIDEO_TASK);
            }
        }
    }

    /**
     * Builds a message dialog that Back cannot close. Only its Okay button closes it, and that
     * button first asks Utils to show a full-screen ad with argument 0 before dismissing. Any
     * failure while building it is printed, and no dialog appears.
     */
    private void showDialog(final Context mContext, String title, String message) {
        try {
            final Dialog dialog = new Dialog(mContext, R.style.DialogSlideAnim);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_main);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.setCancelable(false);

            TextView txtMessage = dialog.findViewById(R.id.txtMessage);
            txtMessage.setTypeface(Utils.font, Typeface.BOLD);
            txtMessage.setText(message);
            txtMessage.setGravity(Gravity.CENTER);

            TextView txtTitle = dialog.findViewById(R.id.txtTitle);
            txtTitle.setTypeface(Utils.font, Typeface.BOLD);
            txtTitle.setText(title);

            TextView txtOkay = dialog.findViewById(R.id.txtOkay);
            txtOkay.setTypeface(Utils.font, Typeface.BOLD);
            txtOkay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The ad request comes before the dismiss, so the ad opens while the dialog is
                    // still closing.
                    Utils.ShowFullScreenAds(TaskActivity.this, 0);
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
