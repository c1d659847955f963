/*
 * Shows a team's share of active and blocked users as two circular progress bars plus user counts,
 * fetched from a server by POST. onCreateView binds the views and sets up the banner ad and the
 * screen and home watchers through initAds, then calls getStatus. getStatus shows a modal progress
 * dialog and queues a Volley request, and its success callback hands the body to
 * parseJSONResponse, which updates the bars, labels and shared balance. Pull-to-refresh repeats
 * the same request. The screen receiver registered in initAds is unregistered in onDestroyView.
 */
package com.zennovio.status;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zennovio.APIConstant;
import com.zennovio.HomeWatcher;
import com.zennovio.R;
import com.zennovio.ScreenReceiver;
import com.zennovio.Utils;
import com.zennovio.menu.MainActivity;
import com.zennovio.progressbar.CircularProgressBarMain;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamStatusFragment extends Fragment {
    /**
     * Bound in onCreateView and later written by parseJSONResponse, so they must be assigned
     * before any response is parsed.
     */
    private TextView lblActive, txtActive, txtBlock, txtTotalUser;
    private CircularProgressBarMain progressBarActive, progressBarBlock;
    /**
     * Whole-number percentages that stay 0 until a response carries them. They outlive the view,
     * so a recreated view starts from the last parsed values.
     */
    private int activePercentage = 0, blockPercentage = 0;

    /**
     * One receiver per fragment instance. It is registered in initAds each time a view is created
     * and unregistered in onDestroyView, so each register is paired with one unregister.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();

    /**
     * Builds and styles the screen, then starts the first fetch. The order matters: the fetch runs
     * last, after every view it updates is bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_team_status, container, false);
        initAds(rootView);

        final SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        // The spinner is cleared at once, both here and in onRefresh. Progress is shown instead by
        // the dialog that getStatus opens.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(false);
                // Each pull checks connectivity first. Without a network it shows the error dialog
                // and sends nothing.
                if (Utils.isNetworkAvailable(getActivity())) {
                    getStatus(APIConstant.API_TEAM_STATUS);
                } else {
                    Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        });

        progressBarActive = rootView.findViewById(R.id.progressBarActive);
        // Both bars are squares a third of the screen width wide, using integer division. For a
        // width of 1080 they are 360 wide, with title size 54 and subtitle size 43 from the
        // divisions by 20 and 25.
        progressBarActive.getLayoutParams().width = Utils.screenWidth / 3;
        progressBarActive.getLayoutParams().height = Utils.screenWidth / 3;
        progressBarActive.setMax(100);
        // Starts from the stored percentage, which is 0 on first creation, so the bar reads "0%
        // Active" until a response arrives.
        progressBarActive.setProgress(activePercentage);
        progressBarActive.setTitle(activePercentage + "% Active");
        progressBarActive.setTitleColor(ContextCompat.getColor(getActivity(), R.color.colorGreen));
        progressBarActive.setSubTitleColor(ContextCompat.getColor(getActivity(), R.color.colorGreen));
        progressBarActive.setTitleSize(Utils.screenWidth / 20);
        progressBarActive.setSubTitleSize(Utils.screenWidth / 25);

        progressBarBlock = rootView.findViewById(R.id.progressBarBlock);
        progressBarBlock.getLayoutParams().width = Utils.screenWidth / 3;
        progressBarBlock.getLayoutParams().height = Utils.screenWidth / 3;
        progressBarBlock.setMax(100);
        progressBarBlock.setProgress(blockPercentage);
        progressBarBlock.setTitle(blockPercentage + "% Block");
        progressBarBlock.setTitleColor(ContextCompat.getColor(getActivity(), R.color.colorRed));
        progressBarBlock.setSubTitleColor(ContextCompat.getColor(getActivity(), R.color.colorRed));
        progressBarBlock.setTitleSize(Utils.screenWidth / 20);
        progressBarBlock.setSubTitleSize(Utils.screenWidth / 25);

        txtTotalUser = rootView.findViewById(R.id.txtTotalUser);
        txtTotalUser.setTypeface(Utils.font, Typeface.BOLD);
        TextView txtNote = rootView.findViewById(R.id.txtNote);
        txtNote.setTypeface(Utils.font, Typeface.BOLD);
        String note = "<font color='#438f1e'>■</font> Active <font color='#d94343'>■</font> Block";
        txtNote.setText(Utils.fromHtml(note));

        txtActive = rootView.findViewById(R.id.txtActive);
        txtActive.setTypeface(Utils.font, Typeface.BOLD);
        txtBlock = rootView.findViewById(R.id.txtBlock);
        txtBlock.setTypeface(Utils.font, Typeface.BOLD);

        lblActive = rootView.findViewById(R.id.lblActive);
        lblActive.setTypeface(Utils.font);
        TextView lblBlock = rootView.findViewById(R.id.lblBlock);
        lblBlock.setTypeface(Utils.font);

        // The root view must be focusable and hold focus to receive key events; otherwise the key
        // listener below never sees the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on key release only, so one press runs onBackPressed once. Returning false
                // leaves the back key to its normal handling as well.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        onBackPressed();
                    }
                }
                return false;
            }
        });

        if (Utils.isNetworkAvailable(getActivity())) {
            getStatus(APIConstant.API_TEAM_STATUS);
        } else {
            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }

        return rootView;
    }

    /**
     * Sets up the ad area, the screen-state receiver and the home-key watcher. It is called from
     * onCreateView, so each new view registers the receiver again.
     */
    private void initAds(View rootView) {
        ImageView imageView = rootView.findViewById(R.id.imageView);
        // The image is hidden when Utils.isAdsClickable is set and shown otherwise.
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

        FloatingActionButton fab = rootView.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Without the ID list, no banner is built. Any exception while reading the entry or
        // building the ad view is printed and leaves the layout without a banner.
        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                // The unit ID is the fifth entry, index 4, of the shared list.
                adView.setAdUnitId(Utils.bannerIds.getString(4));
                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }
                LinearLayout adViewLayout = rootView.findViewById(R.id.adView);
                adViewLayout.addView(adView);
                // While the banner's full-screen content is open, the shared flag is true; closing
                // it sets the flag back to false.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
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

        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered against the activity, so the receiver stays active until the matching
        // unregisterReceiver call in onDestroyView.
        getActivity().registerReceiver(mReceiver, filter);

        // Records the current time in milliseconds through Utils.setTimer and marks the screen
        // clickable. A home key press or long press sets the flag back to false.
        Utils.setTimer(getActivity(), Calendar.getInstance().getTimeInMillis());
        Utils.isClickable = true;
        HomeWatcher mHomeWatcher = new HomeWatcher(getActivity());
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
        mHomeWatcher.startWatch();
    }

    /**
     * Resets the main activity's shared selected-item index to 0. It does not consume the back
     * event.
     */
    private void onBackPressed() {
        MainActivity.selectedItem = 0;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration made in initAds for this view. This runs each time the view is
        // torn down, so registrations stay balanced when the view is recreated.
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * Applies one server reply. Balance and both percentages are read before the status check, so
     * they update even on a fail reply. A missing status, or a success reply without a content
     * object, throws JSONException and ends in the generic error dialog, with any earlier updates
     * already made.
     */
    private void parseJSONResponse(String response) {
        try {
            JSONObject responseObj = new JSONObject(response);
            if (responseObj.has("balance")) {
                Utils.balance = responseObj.getString("balance");
                MainActivity.setActionBarBalance(getActivity());
            }
            if(responseObj.has("active_percentage")) {
                // The value arrives as a string, is parsed as a float and truncated toward zero:
                // "72.9" becomes 72, shown as "72% Active".
                activePercentage = (int) Float.parseFloat(responseObj.getString("active_percentage"));
                progressBarActive.setProgress(activePercentage);
                progressBarActive.setTitle(activePercentage + "% Active");
            }
            if(responseObj.has("block_percentage")) {
                blockPercentage = (int) Float.parseFloat(responseObj.getString("block_percentage"));
                progressBarBlock.setProgress(blockPercentage);
                progressBarBlock.setTitle(blockPercentage + "% Block");
            }

            // Fail and any other status are handled the same way: an error dialog with the server
            // message, shown only when one is present.
            if (responseObj.getString("status").equals("success")) {
                JSONObject dataObject = responseObj.getJSONObject("content");
                if (dataObject.has("activeUsers")) {
                    // Each count is wrapped in a font tag and rendered through Utils.fromHtml. A
                    // count key that is absent leaves the previous text in place.
                    String active = "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorGreen) + "'>"
                            + dataObject.getString("activeUsers") + "</font> Active";
                    txtActive.setText(Utils.fromHtml(active));
                }
                if (dataObject.has("blockUsers")) {
                    String block = "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorRed) + "'>"
                            + dataObject.getString("blockUsers") + "</font> Block";
                    txtBlock.setText(Utils.fromHtml(block));
                }
                if (dataObject.has("totalUserCount")) {
                    String totalUser = "Total <font color='" + ContextCompat.getColor(getActivity(), R.color.colorPrimary) + "'>"
                            + dataObject.getString("totalUserCount") + "</font> User(s)";
                    txtTotalUser.setText(Utils.fromHtml(totalUser));
                }

                // On success, a message, when present, is shown as a short toast rather than a
                // dialog.
                if(responseObj.has("message")) {
                    Toast.makeText(getActivity(), responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else if (responseObj.getString("status").equals("fail")) {
                if(responseObj.has("message")) {
                    Utils.showErrorDialog(getActivity(), "Response From Server", responseObj.getString("message"));
                }
            } else {
                if(responseObj.has("message")) {
                    Utils.showErrorDialog(getActivity(), "Response From Server", responseObj.getString("message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Sends one POST to apiPath with the current user_id as a form field, behind a modal,
     * transparent progress dialog. The reply goes to parseJSONResponse, and any network or server
     * error goes to the generic error dialog; both callbacks dismiss the dialog first.
     */
    private void getStatus(final String apiPath) {
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Whether back can dismiss the dialog comes from the shared Utils setting.
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        progressDialog.show();
        TextView txtPleaseWait = progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A fragment that has left its activity shows nothing; its dialog went with it.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                parseJSONResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same guard as the success path: once detached, the dialog is left alone and no
                // error is shown.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Sent as a form field, matching the urlencoded body type declared below.
                params.put("user_id", Utils.userId);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        // The timeout, retry count and backoff are Volley's defaults.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        // Each call adds its request to the app's one queue.
        RequestQueue queue = Utils.getRequestQueue(getActivity());
        queue.add(strReq);
    }
}
