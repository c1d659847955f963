/*
 * Holds process-wide static state and small helpers. The fields keep what SplashScreen parsed from
 * the server, plus the screen size and the font, and screens read them directly. The helpers
 * provide the shared Volley queue, restore the saved user from preferences, check connectivity,
 * show a styled one-button error dialog, parse HTML across API levels, save a timestamp and load
 * an interstitial ad. The fields last only as long as the process, which is why getUserDetail
 * falls back to the preferences SplashScreen wrote.
 */
package com.zennovio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONArray;

/**
 * State shared by every screen: the user and settings that the server answered at start, the
 * screen size and font, and the small helpers the screens call.
 */
public class Utils {
    /**
     * Name of the one preferences file used by SplashScreen, getUserDetail and setTimer.
     */
    public static final String PREFERENCES = "user";

    /**
     * Stays null until it is assigned. TextView.setTypeface with a null typeface uses the default
     * font in the requested style.
     */
    public static Typeface font;
    public static String fontName = "fonts/DejaVuSans.ttf";
    public static String version_code = "1";
    public static int screenWidth, screenHeight, textBoxSize;

    public static String imeiNo = "";
    /**
     * An empty userId is the signal getUserDetail uses to tell that no user is loaded in this
     * process.
     */
    public static String userId = "";
    public static String mobileNo = "";
    public static String balance = "0";
    public static String incomeType = "";
    public static String mainMessage = "";

    public static String AdsPath = "";
    public static String AdsLink = "";
    /**
     * Both stay null until a success reply from SplashScreen. ShowFullScreenAds catches the
     * failure when fullScreenIds is still null.
     */
    public static JSONArray bannerIds;
    public static JSONArray fullScreenIds;
    public static boolean isAdsClickable = false;
    /**
     * ScreenReceiver sets this to false when the screen turns off.
     */
    public static boolean isClickable = false;
    /**
     * True from the moment an interstitial opens until it closes, through the listener in
     * ShowFullScreenAds.
     */
    public static boolean isClickedOnFullScreen = false;
    /**
     * NetworkFragment uses this for its progress dialog. It starts false, so that dialog cannot be
     * cancelled by default.
     */
    public static boolean isDialogCancelable = false;

    public static String internetErrorTitle = "No Internet Connection";
    public static String internetErrorMessage = "Please check your internet connection and try again.";
    public static String exceptionErrorTitle = "Something Went Wrong";
    public static String exceptionErrorMessage = "We could not complete your request. Please try again later.";

    static RequestQueue requestQueue;

    // one queue for the whole app, so its dispatcher threads are started once
    public static synchronized RequestQueue getRequestQueue(Context context) {
        // The method is synchronized, so two threads that both find the queue null cannot each
        // create one.
        if (requestQueue == null) {
            // The application context is used so the queue does not keep the first caller's
            // Activity alive after that Activity is destroyed.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    // load the user saved by the splash screen, when this process does not hold it yet
    public static void getUserDetail(Context context) {
        // A non-empty userId means the values are already held in memory, and the preferences are
        // not read.
        if (!userId.isEmpty()) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Each current value serves as its own default, so a missing key leaves the field as it
        // was. For example, with no saved balance, balance stays "0".
        userId = preferences.getString("user_id", userId);
        mobileNo = preferences.getString("mobile_no", mobileNo);
        balance = preferences.getString("balance", balance);
        incomeType = preferences.getString("income_type", incomeType);
    }

    // the connected network, or null
    private static NetworkInfo connectedNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no network. isConnected is false while a
        // network is still connecting, so both cases count as no connection.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    public static boolean isNetworkAvailable(Context context) {
        return connectedNetwork(context) != null;
    }

    // "1" when the active connection is Wi-Fi, else "0"
    public static String getWiFiStatus(Context context) {
        NetworkInfo info = connectedNetwork(context);
        // For example, a connection over mobile data has type TYPE_MOBILE and gives "0". No
        // connection at all also gives "0".
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI ? "1" : "0";
    }

    public static void showErrorDialog(Context context, String title, String message) {
        final Dialog dialog = new Dialog(context, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main);
        if (dialog.getWindow() != null) {
            // A transparent window background lets the layout's own shape show instead of the
            // default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Back and touches outside the dialog do not close it. Only the Okay text does.
        dialog.setCancelable(false);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(font, Typeface.BOLD);
        txtTitle.setText(title);

        TextView txtMessage = dialog.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(font, Typeface.BOLD);
        txtMessage.setText(message);
        txtMessage.setGravity(Gravity.CENTER);

        TextView txtOkay = dialog.findViewById(R.id.txtOkay);
        txtOkay.setTypeface(font, Typeface.BOLD);
        txtOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The context must be able to show a window, such as an Activity. SplashScreen and the
        // fragments pass their activity.
        dialog.show();
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // On API 24 and later the one-argument form is deprecated. FROM_HTML_MODE_LEGACY gives the
        // same parsing it did.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    // remember when the user came to the screen
    public static void setTimer(Context context, long timeInMillis) {
        // apply writes in the background. Each call replaces the value stored under "timer".
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putLong("timer", timeInMillis).apply();
    }

    public static void ShowFullScreenAds(Activity activity, int index) {
        try {
            final InterstitialAd interstitial = new InterstitialAd(activity);
            // getString throws JSONException for an index past the end of the array, and
            // fullScreenIds is null before a success reply. In both cases the catch below logs the
            // error and no ad is shown.
            interstitial.setAdUnitId(fullScreenIds.getString(index));
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The ad is shown as soon as it loads, so it appears over whatever screen is
                    // in front by then.
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                    }
                }

                @Override
                public void onAdOpened() {
                    isClickedOnFullScreen = true;
                }

                @Override
                public void onAdClosed() {
                    isClickedOnFullScreen = false;
                }
            });
            interstitial.loadAd(new AdRequest.Builder().build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
