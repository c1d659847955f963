/*
 * Splash activity that first asks for storage, phone-state, contacts and SMS permissions. Only
 * after they are granted does it load user details, font, version code, screen size and device id
 * into Utils. It then posts the version code from an AsyncTask through DataLoader.secureLoadData.
 * On a success status it stores main_api and otp_api in the static API_PATH and API_OTP_VERIFIED
 * that APIConstant builds on. Every outcome of that request ends in close(), which opens
 * SplashScreen and finishes this activity; a plain denial of permissions leaves the user on this
 * screen.
 */
package com.zennovio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import com.zennovio.https.DataLoader;
import com.zennovio.permissionhelper.ActivityManagePermission;
import com.zennovio.permissionhelper.PermissionResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Init extends ActivityManagePermission {
    /**
     * Null until a success response arrives; after a failed request it stays null, and so does
     * every APIConstant address built from it.
     */
    public static String API_PATH;
    public static String API_OTP_VERIFIED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        askCompactPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.READ_PHONE_STATE","android.permission.READ_CONTACTS","android.permission.WRITE_CONTACTS",
                "android.permission.READ_SMS"}, new PermissionResult() {
            @Override
            public void permissionGranted() {
                //permission granted
                init();
            }

            @Override
            public void permissionDenied() {
                //permission denied

            }

            @Override
            public void permissionForeverDenied() {
                // user has check 'never ask again'
                // you need to open setting manually if you really need it
                openSettingsApp(Init.this);
            }
        });
    }

    // close the splash screen
    private void close(){
        // Calling finish afterwards removes the splash from the back stack, so back from
        // SplashScreen does not return here.
        Intent intent = new Intent(this, SplashScreen.class);
        startActivity(intent);
        // Close this activity
        finish();
    }

    // init when permission is granted
    private void init(){
        Utils.getUserDetail(this);
        Utils.font = Typeface.createFromAsset(getAssets(), Utils.fontName);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Stored as text, e.g. versionCode 12 becomes "12"; if the package lookup fails, "1"
            // is used.
            Utils.version_code = "" + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.version_code = "1";
            e.printStackTrace();
        }
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        Utils.screenWidth = displayMetrics.widthPixels;
        Utils.screenHeight = displayMetrics.heightPixels;
        // Integer division, e.g. 1920 / 14 gives 137.
        Utils.textBoxSize = displayMetrics.heightPixels / 14;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            Utils.imeiNo = telephonyManager.getDeviceId();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        TextView txtPleaseWait = findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);
        txtPleaseWait.setText("Validating...");

        // Reached only from permissionGranted, so the config request never runs without the
        // requested permissions.
        new initData().execute("https://api.example/epay_money/api/apiBtcMine");
    }
    @SuppressWarnings("ALL")
    private class initData extends AsyncTask<String, Void, Boolean> {

        private String responseString;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;
            try {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                List<NameValuePair> nameValuePair = new ArrayList<>();
                nameValuePair.add(new BasicNameValuePair("version_code", Utils.version_code));
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);
                DataLoader dataLoader = new DataLoader();
                // The request that actually goes out is sent through DataLoader with the same URL
                // and version_code pair.
                HttpResponse httpResponse = dataLoader.secureLoadData(params[0], nameValuePair);
                HttpEntity httpEntity = httpResponse.getEntity();
                // A response without a body counts as failure and leads straight to close().
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    result = true;
                }
            } catch (Exception e) {
                // Any exception, including network and parse failures, is reported as false rather
                // than rethrown.
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // onPostExecute runs on the UI thread, so parsing and close() can touch the
                // activity directly.
                parseJSONResponse(responseString);
            } else {
                close();
            }
        }
    }
    // parse the json response
    private void parseJSONResponse(String responseString) {
        try {
            JSONObject responseObj = new JSONObject(responseString);
            // Exact, case-sensitive match on "success", unlike the receiver's lowercase
            // comparison; a missing key or invalid JSON also reaches close().
            if (responseObj.getString("status").equals("success")) {
                API_PATH = responseObj.getString("main_api");
                API_OTP_VERIFIED = responseObj.getString("otp_api");
                close();
            }else{
                close();
            }
        } catch (JSONException e) {
            close();
        }
    }
}
