package com.zennovio.task;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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
import com.zennovio.R;
import com.zennovio.Utils;
import com.zennovio.progressbar.CircularProgressBarMain;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewTaskActivity extends AppCompatActivity {

    CircularProgressBarMain progressBar;
    private TextView txtBalance, txtMessage, txtTimer, txtFullScreen;
    private ImageView imageView1, imageView2, imageView3;
    private LinearLayout layoutTimer;
    private long totalTimeInMil = 0;
    private int progress = 0;
    /**
     * Set only by the countdown's onFinish. onTick keeps it false while time remains.
     */
    private boolean isCompleteTask = false;
    private CountDownTimer countDownTimer;
    private String task = "";
    /**
     * Becomes true when any ad on this screen is opened. It is never reset within this instance.
     */
    private boolean isClicked = false;
    /**
     * Static, so the value is shared by every instance of this activity, not reset per screen.
     */
    public static boolean isClickedOnInterstitial = false;
    public static boolean isClickedOnBanner = false;
    private String type = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_task);

        // type stays "" when the activity is started without extras or without a "type" key.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("type")) {
                type = bundle.getString("type");
            }
        }

        imageView1 = findViewById(R.id.imageView1);
        LinearLayout adView1 = findViewById(R.id.adView1);
        showBanner1(adView1);

        imageView2 = findViewById(R.id.imageView2);
        LinearLayout adView2 = findViewById(R.id.adView2);
        showBanner2(adView2);

        imageView3 = findViewById(R.id.imageView3);
        LinearLayout adView3 = findViewById(R.id.adView3);
        showBanner3(adView3);

        layoutTimer = findViewById(R.id.layoutTimer);

        progressBar = findViewById(R.id.progressBar);
        // Square bar a third of the screen wide, e.g. 360 x 360 px on a 1080 px wide screen.
        progressBar.getLayoutParams().width = Utils.screenWidth / 3;
        progressBar.getLayoutParams().height = Utils.screenWidth / 3;
        // Matches the 0 to 100 percent computed in onTick.
        progressBar.setMax(100);

        txtFullScreen = findViewById(R.id.txtFullScreen);
        txtFullScreen.setTypeface(Utils.font, Typeface.BOLD);

        txtMessage = findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font, Typeface.BOLD);

        txtTimer = findViewById(R.id.txtTimer);
        txtTimer.setTypeface(Utils.font, Typeface.NORMAL);
        txtTimer.setText("");

        txtBalance = findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        // Shows the cached balance until the task response replaces it.
        txtBalance.setText(Utils.balance);

        TextView txtName = findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);
        txtName.setText(R.string.task);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Banners and views are set up first, because the response handler writes to these fields.
        getTask(APIConstant.API_TASK);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops onFinish from setting a result and calling finish() on an activity
        // that is already gone.
        if (countDownTimer != null) countDownTimer.cancel();
    }

    private void startTimer() {
        // Counts down the impression time from the server, ticking once a second; totalTimeInMil
        // must be set before this runs.
        countDownTimer = new CountDownTimer(totalTimeInMil, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                int seconds = (int) ((millisUntilFinished / 1000) % 60);
                int minutes = (int) (((millisUntilFinished / (1000 * 60))) % 60);
                int hours = (int) (((millisUntilFinished / (1000 * 60 * 60))) % 24);

                // Only the seconds part is shown, zero-padded: 75000 ms left displays "15", not
                // the full minute and second count.
                txtTimer.setText(String.format("%02d", seconds));
                progress--;

                isCompleteTask = false;

                // Fill percentage grows as time runs out. For example, 30000 ms total with 24000
                // ms left gives 100 - 80 = 20.
                int percent = (int) (100 - ((millisUntilFinished * 100) / totalTimeInMil));
                progressBar.setProgress(percent);

                if (percent <= 0) {
                    progressBar.setProgress(0);
                }
            }

            @Override
            public void onFinish() {
                progressBar.setProgress(0);
                // Reaching the end is what lets a back press return RESULT_OK for an impression
                // task; the activity then returns that result itself.
                isCompleteTask = true;

                Intent i = new Intent();
                i.putExtra("task", task);
                setResult(RESULT_OK, i);
                finish();
            }
        }.start();
    }

    private void parseTaskResponse(String jsonResp) {
        try {
            // Final because the "complete" listeners below read "message" from it when tapped.
            final JSONObject jsonObject = new JSONObject(jsonResp);
            // Keeps the cached balance when the response has no "balance" field.
            Utils.balance = jsonObject.has("balance") ? jsonObject.getString("balance") : Utils.balance;
            txtBalance.setText(Utils.balance);
            // "message" is required: if it is missing, the JSONException goes to the catch below
            // and the generic error dialog is shown instead.
            txtMessage.setText(jsonObject.getString("message"));

            if (jsonObject.has("task")) {

                if (jsonObject.getString("task").equals("impression")) {

                    imageView1.setVisibility(View.VISIBLE);
                    imageView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });

                    imageView2.setVisibility(View.VISIBLE);
                    imageView2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });

                    imageView3.setVisibility(View.VISIBLE);
                    imageView3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });

                    // Set before the timer starts, because onFinish puts this value in the result
                    // intent.
                    task = "impression";
                    txtFullScreen.setVisibility(View.GONE);
                    layoutTimer.setVisibility(View.VISIBLE);
                    // The time arrives in seconds as a string, e.g. "30" becomes 30000 ms. A
                    // non-numeric value throws and ends up in the catch below without starting the
                    // timer.
                    totalTimeInMil = Long.parseLong(jsonObject.getString("impression_time")) * 1000;
                    progress = Integer.parseInt(jsonObject.getString("impression_time"));
                    startTimer();

                } else if (jsonObject.getString("task").equals("install")) {

                    task = "install";
                    layoutTimer.setVisibility(View.GONE);

                    // An install task requires "clickOn". Any value other than "full" or "banner"
                    // leaves txtFullScreen as it was.
                    if (jsonObject.getString("clickOn").equals("full")) {
                        txtFullScreen.setVisibility(View.VISIBLE);

                        imageView1.setVisibility(View.VISIBLE);
                        imageView1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });

                        imageView2.setVisibility(View.VISIBLE);
                        imageView2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });

                        imageView3.setVisibility(View.VISIBLE);
                        imageView3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });

                        txtFullScreen.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each tap builds and loads a new interstitial. It is shown from
                                // onAdLoaded, not here.
                                showInterstitial();
                            }
                        });

                    } else if (jsonObject.getString("clickOn").equals("banner")) {
                        txtFullScreen.setVisibility(View.GONE);
                    }

                } else if (jsonObject.getString("task").equals("complete")) {

                    imageView1.setVisibility(View.VISIBLE);
                    imageView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Utils.showErrorDialog(ViewTaskActivity.this, "Complete", jsonObject.getString("message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    imageView2.setVisibility(View.VISIBLE);
                    imageView2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Utils.showErrorDialog(ViewTaskActivity.this, "Complete", jsonObject.getString("message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    imageView3.setVisibility(View.VISIBLE);
                    imageView3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Utils.showErrorDialog(ViewTaskActivity.this, "Complete", jsonObject.getString("message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    txtFullScreen.setVisibility(View.GONE);
                    layoutTimer.setVisibility(View.GONE);
                }
            }

        } catch (Exception ex) {
            // Catches JSON and number-parsing failures alike, so a malformed response shows the
            // same dialog as a connection problem.
            ex.printStackTrace();
            Utils.showErrorDialog(this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    private void getTask(String apiPath) {

        // Full-screen, transparent wait dialog. It is dismissed on both the success and the error
        // path.
        final Dialog progressDialog = new Dialog(this, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if(progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        TextView txtPleaseWait = progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                apiPath, new Response.Listener<String>() {

            public void onResponse(String response) {

                progressDialog.dismiss();
                parseTaskResponse(response);
            }
        }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {

                progressDialog.dismiss();
                Utils.showErrorDialog(ViewTaskActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {

            // Sent as a form-encoded POST body, matching the content type below. type is "" when
            // the launching intent had no "type" extra.
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("user_id", Utils.userId);
                params.put("type", type);

                return params;
            }

            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Starts with a 0 ms initial timeout and keeps Volley's default retry count and backoff
        // multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueue queue = Utils.getRequestQueue(this);
        queue.add(strReq);
    }

    @Override
    public void onBackPressed() {
        onBackPress();
    }

    /**
     * The system back button, the toolbar and its navigation icon all end up here. The "task"
     * extra is always attached and is "" if no task response was parsed.
     */
    private void onBackPress() {
        // An impression task succeeds only after the countdown has finished. Leaving early returns
        // RESULT_CANCELED.
        if (task.equals("impression")) {
            if (isCompleteTask) {
                Intent i = new Intent();
                i.putExtra("task", task);
                setResult(RESULT_OK, i);
                finish();
            } else {
                Intent i = new Intent();
                i.putExtra("task", task);
                setResult(RESULT_CANCELED, i);
                finish();
            }
        } else {
            // Every other task succeeds only once an interstitial or banner ad has been opened.
            if (isClicked) {
                Intent i = new Intent();
                i.putExtra("task", task);
                setResult(RESULT_OK, i);
                finish();
            } else {
                Intent i = new Intent();
                i.putExtra("task", task);
                setResult(RESULT_CANCELED, i);
                finish();
            }
        }
    }

    private void showInterstitial() {
        try {
            final AdRequest adRequest = new AdRequest.Builder().build();
            final InterstitialAd interstitial = new InterstitialAd(this);

            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Shows the ad as soon as it arrives; nothing is kept for later taps.
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                    }
                }

                @Override
                public void onAdOpened() {
                    isClickedOnInterstitial = true;
                    // Marks the task as done, so the back press triggered when the ad closes
                    // returns RESULT_OK.
                    isClicked = true;
                    super.onAdOpened();
                }

                @Override
                public void onAdClosed() {
                    // Runs before the flag is cleared, so the result is decided while
                    // isClickedOnInterstitial is still true.
                    onBackPressed();
                    isClickedOnInterstitial = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    isClickedOnInterstitial = false;
                    super.onAdFailedToLoad(errorCode);
                }
            });

            interstitial.setAdUnitId(Utils.fullScreenIds.getString(0));
            // Skips the load when no interstitial unit id is configured.
            if (!interstitial.getAdUnitId().equals("")) {
                interstitial.loadAd(adRequest);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showBanner1(LinearLayout adViewLayout) {
        try {
            final AdRequest adRequest = new AdRequest.Builder().build();
            // Each banner reads its unit id from a fixed index in Utils.bannerIds. Any exception
            // while doing so, or while building the view, leaves that slot without an ad.
            final String adUnitId = Utils.bannerIds.getString(0);

            final AdListener listener = new AdListener() {

                @Override
                public void onAdLoaded() {
                    // The flag is raised on load as well as on open, so it does not by itself mean
                    // the banner was tapped.
                    isClickedOnBanner = true;
                }

                @Override
                public void onAdClosed() {
                    // Closing the opened banner leaves the screen through the same path as a back
                    // press.
                    onBackPressed();
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdOpened() {
                    isClickedOnBanner = true;
                    isClicked = true;
                }

                @Override
                public void onAdLeftApplication() {
                    isClickedOnBanner = true;
                }
            };

            final AdView adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(adUnitId);
            adViewLayout.addView(adView);
            // The banner view is added to the layout even when no unit id is set; only the load is
            // skipped.
            if (!adView.getAdUnitId().equals("")) {
                adView.loadAd(adRequest);
            }
            // The listener is attached after loadAd has been called.
            adView.setAdListener(listener);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showBanner2(LinearLayout adViewLayout) {
        try {
            final AdRequest adRequest = new AdRequest.Builder().build();
            // This banner uses index 2 of Utils.bannerIds.
            final String adUnitId = Utils.bannerIds.getString(2);

            final AdListener listener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    isClickedOnBanner = true;
                }

                @Override
                public void onAdClosed() {
                    onBackPressed();
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdOpened() {
                    isClickedOnBanner = true;
                    isClicked = true;
                }

                @Override
                public void onAdLeftApplication() {
                    isClickedOnBanner = true;
                }
            };

            final AdView adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(adUnitId);
            adViewLayout.addView(adView);
            if (!adView.getAdUnitId().equals("")) {
                adView.loadAd(adRequest);
            }
            adView.setAdListener(listener);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showBanner3(LinearLayout adViewLayout) {
        try {
            final AdRequest adRequest = new AdRequest.Builder().build();
            // This banner uses index 3 of Utils.bannerIds.
            final String adUnitId = Utils.bannerIds.getString(3);

            final AdListener listener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    isClickedOnBanner = true;
                }

                @Override
                public void onAdClosed() {
                    onBackPressed();
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    isClickedOnBanner = false;
                }

                @Override
                public void onAdOpened() {
                    isClickedOnBanner = true;
                    isClicked = true;
                }

                @Override
                public void onAdLeftApplication() {
                    isClickedOnBanner = true;
                }
            };

            final AdView adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(adUnitId);
            adViewLayout.addView(adView);
            if (!adView.getAdUnitId().equals("")) {
                adView.loadAd(adRequest);
            }
            adView.setAdListener(listener);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
