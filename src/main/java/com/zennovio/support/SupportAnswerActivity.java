/*
 * Displays one support query and its reply, taken from the intent extras, and colours the screen
 * by the query's state: a status of "solved" in any letter case gives a green background and the
 * solved icon, and anything else gives yellow and the pending icon. onCreate calls initAds first,
 * which adds a banner ad when unit IDs exist, registers a screen on/off receiver, starts the Utils
 * timer and starts a Home-key watcher. onDestroy unregisters that receiver, so the two calls must
 * stay paired. Fonts, balance and screen width are read from static Utils fields.
 */
package com.zennovio.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennovio.HomeWatcher;
import com.zennovio.R;
import com.zennovio.ScreenReceiver;
import com.zennovio.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;

public class SupportAnswerActivity extends AppCompatActivity {

    /**
     * Created with the activity and registered in initAds; onDestroy unregisters this same
     * instance, and unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    private TextView txtBalance;

    /**
     * Writes the rupee symbol resource, a space and Utils.balance into the balance view;
     * txtBalance must already be looked up, which onCreate does just before calling this.
     */
    private void setActionbarBalance(Context context) {
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        txtBalance.setText(context.getString(R.string.rupee_symbol) + " " + Utils.balance);
    }

    private void initAds() {
        //region Initialize Ads
        final ImageView imageView = findViewById(R.id.imageView);
        // When ads are clickable this image view is hidden, otherwise it is shown; the empty
        // listener below makes it clickable, so taps that land on it while visible do nothing
        // further.
        if (Utils.isAdsClickable) imageView.setVisibility(View.INVISIBLE);
        else imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Without banner IDs no ad is built. Inside the try, any exception, such as reading the
        // first ID failing, is printed and the rest of the ad steps are dropped, while the
        // receiver, timer and Home watcher below still run because they sit outside the try.
        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView mAdView = new AdView(this);
                mAdView.setAdSize(AdSize.BANNER);
                mAdView.setAdUnitId(Utils.bannerIds.getString(0));

                if (mAdView.getAdSize() != null || mAdView.getAdUnitId() != null)
                    mAdView.loadAd(adRequest);

                LinearLayout linearLayout = findViewById(R.id.adView);
                linearLayout.addView(mAdView);

                // Keeps the shared Utils flag true while the banner's full-screen ad is open and
                // false once it closes.
                mAdView.setAdListener(new AdListener() {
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

        //register the Receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);

        Utils.setTimer(this, Calendar.getInstance().getTimeInMillis());
        // isClickable turns true each time this screen sets up, and the Home watcher turns it
        // false on a short or long Home press.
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
        mHomeWatcher.startWatch();
        //endregion
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_answer);

        initAds();

        txtBalance = findViewById(R.id.txtBalance);
        txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
        setActionbarBalance(this);

        TextView txtName = findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.NORMAL);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // A tap anywhere on the toolbar closes the screen, the same as the navigation arrow below.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView imageView1 = findViewById(R.id.imageView1);
        // Both icons are square at one eighth of the screen width using integer division, e.g.
        // 1080 px wide gives 135 px per side.
        imageView1.getLayoutParams().width = Utils.screenWidth / 8;
        imageView1.getLayoutParams().height = Utils.screenWidth / 8;

        ImageView imageView2 = findViewById(R.id.imageView2);
        imageView2.getLayoutParams().width = Utils.screenWidth / 8;
        imageView2.getLayoutParams().height = Utils.screenWidth / 8;

        TextView txtQuestion = findViewById(R.id.txtQuestion);
        TextView txtAnswer = findViewById(R.id.txtAnswer);
        TextView txtMessage = findViewById(R.id.txtMessage);
        TextView txtQuestionDate = findViewById(R.id.txtQuestionDate);
        TextView txtAnswerDate = findViewById(R.id.txtAnswerDate);
        txtQuestion.setTypeface(Utils.font);
        txtAnswer.setTypeface(Utils.font);
        txtQuestionDate.setTypeface(Utils.font);
        txtAnswerDate.setTypeface(Utils.font);
        txtMessage.setTypeface(Utils.font);

        ImageView imgMessage = findViewById(R.id.imgMessage);
        imgMessage.setVisibility(View.GONE);

        LinearLayout layout = findViewById(R.id.layout);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            txtName.setText(bundle.getString("ticket_no"));
            txtQuestion.setText(bundle.getString("question"));
            txtMessage.setText(bundle.getString("status"));
            txtQuestionDate.setText(bundle.getString("question_date"));
            String answer = bundle.getString("answer");
            // A null or empty answer means no reply yet, so a waiting message is shown in its
            // place.
            if (answer == null || answer.equals(""))
                answer = "We are working hard to solve your issue. Please be patient we will be right there soon";
            txtAnswer.setText(answer);
            txtAnswerDate.setText(bundle.getString("answer_date"));

            // The status is read back from the view and lowercased, so "Solved" or "SOLVED" also
            // match; a missing status leaves empty text and falls into the pending branch. Either
            // branch then replaces the raw status with a message for the user.
            if (txtMessage.getText().toString().toLowerCase().equals("solved")) {
                imgMessage.setImageResource(R.drawable.ic_solve);
                layout.setBackgroundColor(this.getResources().getColor(R.color.colorGreen));
                txtMessage.setText("Your Query is Solved...!!!");
            } else {
                imgMessage.setImageResource(R.drawable.ic_pending);
                layout.setBackgroundColor(this.getResources().getColor(R.color.colorYellow));
                txtMessage.setText("Your Query is Pending...!!!");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in initAds, which onCreate runs once per activity
        // instance.
        unregisterReceiver(mReceiver);
    }
}
