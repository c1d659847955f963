package com.zennovio;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennovio.menu.MainActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;

public class AboutFragment extends Fragment {

    /**
     * Created with the fragment and reused for each register/unregister pair, so the same instance
     * must be passed to both calls.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();

    public AboutFragment() {
        // Required empty public constructor
    }

    private void initAds(View rootView){
        ImageView imageView = rootView.findViewById(R.id.imageView);
        // The image is hidden while ads count as clickable and shown otherwise; its click listener
        // does nothing, so when visible it only absorbs taps.
        if(Utils.isAdsClickable){
            imageView.setVisibility(View.INVISIBLE);
        }else{
            imageView.setVisibility(View.VISIBLE);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        FloatingActionButton fab = rootView.findViewById(R.id.fab);
        // The button is always hidden here, and its listener is empty.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // With no bannerIds, no ad view is built at all. Any exception while reading the id or
        // building the view is printed, and the receiver and home-watcher setup below still runs.
        if(Utils.bannerIds!=null) {
            try {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();

                final AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(5));
                if(adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }
                LinearLayout adBottom = rootView.findViewById(R.id.adView);
                adBottom.addView(adView);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        // The flag is true while the ad's full-screen content is open and false
                        // again once it closes; other screens read it from Utils.
                        Utils.isClickedOnFullScreen = true;
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        Utils.isClickedOnFullScreen = false;
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // initialize screen on and screen off receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(mReceiver, filter);

        // Records the current time in milliseconds through Utils.setTimer and marks the screen
        // clickable until a home press or long press sets the flag back to false.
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
        // start watching home button.
        mHomeWatcher.startWatch();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        // load banner ads
        initAds(rootView);

        TextView txtName = rootView.findViewById(R.id.txtName);
        txtName.setTypeface(Utils.font, Typeface.BOLD);
        txtName.setText(getString(R.string.app_name));

        TextView txtWebsite = rootView.findViewById(R.id.txtWebsite);
        txtWebsite.setTypeface(Utils.font, Typeface.NORMAL);
        txtWebsite.setVisibility(View.GONE);

        TextView txtVersion = rootView.findViewById(R.id.txtVersion);
        txtVersion.setTypeface(Utils.font, Typeface.NORMAL);
        try {
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    getActivity().getPackageName(), 0);
            // Shows the installed versionName, e.g. "Version 2.3"; if the package lookup fails, a
            // fixed "Version 1.0.0" is shown instead.
            txtVersion.setText("Version " + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            txtVersion.setText("Version 1.0.0");
        }
        TextView txtCompanyName = rootView.findViewById(R.id.txtCompanyName);
        txtCompanyName.setTypeface(Utils.font, Typeface.NORMAL);
        txtCompanyName.setText("©2016-2017 " + getString(R.string.app_name));

        TextView txtRights = rootView.findViewById(R.id.txtRights);
        txtRights.setTypeface(Utils.font, Typeface.NORMAL);
        txtRights.setText("All Rights Reserved.");

        final ImageView imageView1 = rootView.findViewById(R.id.imageView1);
        // Square image sized from the screen height that Init stored in Utils, e.g. 1920 / 4 gives
        // 480 by 480 pixels; if screenHeight is still 0 the image collapses.
        imageView1.getLayoutParams().height = Utils.screenHeight / 4;
        imageView1.getLayoutParams().width = Utils.screenHeight / 4;

        // The root view must be focusable and focused, or the key listener below never receives
        // the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP runs onBackPressed once per press rather than for both
                // down and up. Returning false lets the default back handling continue.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        onBackPressed();
                    }
                }
                return false;
            }
        });
        return rootView;
    }

    private void onBackPressed(){
        // Only resets the drawer selection index kept in MainActivity; navigation itself is left
        // to the normal back handling.
        MainActivity.selectedItem = 0;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registerReceiver call in initAds; unregistering a receiver that was never
        // registered would throw.
        getActivity().unregisterReceiver(mReceiver);
    }

}
