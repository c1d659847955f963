/*
 * Shows news items fetched from the news API, plus a banner ad and hooks for screen and
 * home-button events. The parsed reply is kept in the static newsItem, so a new instance reuses a
 * non-empty cached list instead of requesting again, while swipe-to-refresh always fetches.
 * onCreateView registers a screen on/off receiver that onDestroyView unregisters, so the two must
 * stay paired. Tapping a row stores its position in NewsReadFragment.selectedItem and replaces
 * this fragment with NewsReadFragment.
 */
package com.zennovio.news;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class NewsFragment extends Fragment {
    /**
     * Static, so the list outlives any one fragment; it starts as an empty item so the first view
     * fetches, and it becomes null if a reply parses to null.
     */
    public static NewsItem newsItem = new NewsItem();
    private TextView txtNoItemFound;
    private ListView listView;
    /**
     * One receiver per instance, registered in each onCreateView and removed in each
     * onDestroyView.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news, container, false);

        ImageView imageView = rootView.findViewById(R.id.imageView);
        // The overlay is invisible when ads may be clicked and visible otherwise; its empty click
        // listener makes it clickable, so taps on it are consumed and do nothing.
        if (Utils.isAdsClickable)
            imageView.setVisibility(View.INVISIBLE);
        else
            imageView.setVisibility(View.VISIBLE);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { }
        });

        FloatingActionButton fab = rootView.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        //Loading Ads
        if (Utils.bannerIds != null) {
            // Only the first banner id is used; if reading it throws, the exception is logged and
            // no ad view is added.
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView mAdView = new AdView(getActivity());
                mAdView.setAdSize(AdSize.BANNER);
                mAdView.setAdUnitId(Utils.bannerIds.getString(0));
                if (mAdView.getAdSize() != null || mAdView.getAdUnitId() != null) {
                    mAdView.loadAd(adRequest);
                }
                LinearLayout adView = rootView.findViewById(R.id.adView);
                adView.addView(mAdView);

                // Utils.isClickedOnFullScreen is true while the ad's opened content is showing and
                // goes back to false when it closes.
                mAdView.setAdListener(new AdListener() {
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
        //Loading Ads //Ends

        //Lock

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        // Screen on and off broadcasts reach only receivers registered at runtime, which is why
        // the receiver is registered here in code.
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(mReceiver, filter);
        // Starts the shared timer from the current time and marks the app clickable; a home press
        // or long press clears that flag.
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
        //Lock Ends

        txtNoItemFound = rootView.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font);
        txtNoItemFound.setVisibility(View.GONE);

        listView = rootView.findViewById(R.id.listView);
        final SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        // The refresh spinner is stopped at once; the progress dialog from getNewsData shows the
        // wait instead.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(false);
                if (Utils.isNetworkAvailable(getActivity()))
                    getNewsData(APIConstant.API_NEWS);
                else
                    Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        });

        // With a connection, a non-empty cached list is shown without a request and an empty or
        // null one is fetched. Without one, only the error dialog appears, even if a cached list
        // exists, so the list stays empty.
        if (Utils.isNetworkAvailable(getActivity())) {
            if (newsItem != null && newsItem.content != null && newsItem.content.size() != 0)
                setAdapter();
            else
                getNewsData(APIConstant.API_NEWS);
        } else
            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);

        // The root must be focusable and focused for the key listener below to receive the back
        // key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    onBackPressed();
                }
                // Returning false leaves the back key unconsumed, so normal back handling still
                // runs after selectedItem is reset.
                return false;
            }
        });

        return rootView;
    }

    private void onBackPressed(){
        MainActivity.selectedItem = 0;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onCreateView; getActivity() is dereferenced here, so the
        // fragment must still be attached.
        getActivity().unregisterReceiver(mReceiver);
    }

    private void setAdapter() {
        // Each call builds a new adapter around newsItem.content itself, without copying the list.
        NewsAdapter newsAdapter = new NewsAdapter(newsItem.content);
        listView.setAdapter(newsAdapter);
    }

    private void parseNewsResponse(String response) {
        try {
            Gson gson = new Gson();
            // Replaces the static cache. A parse exception leaves the old value, since the
            // assignment never happens; an empty reply yields null, which this check and
            // onCreateView both allow for.
            newsItem = gson.fromJson(response, NewsItem.class);

            // A success reply with an empty content list still sets an empty adapter and hides the
            // no-items text; a null status throws into the catch.
            if (newsItem != null && newsItem.content != null && newsItem.status.equals("success")) {
                setAdapter();
                txtNoItemFound.setVisibility(View.GONE);
            } else {
                txtNoItemFound.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            txtNoItemFound.setVisibility(View.VISIBLE);
            ex.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    private void getNewsData(String apiPath) {

        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
        TextView txtPleaseWait = progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A reply can arrive after the fragment has detached; this guard returns before
                // any call that needs the activity.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                parseNewsResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The current user's id from Utils goes with every news request.
                params.put("user_id", Utils.userId);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Volley's default timeout, so a server that does not answer ends in the error listener.
        int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);

        RequestQueue requestQueue = Utils.getRequestQueue(getActivity());
        requestQueue.add(strReq);
    }

    //Custom Class starts
    private class NewsAdapter extends BaseAdapter {
        private ArrayList<NewsItem.Content> dataArrayList;

        private NewsAdapter(ArrayList<NewsItem.Content> dataArray) {
            dataArrayList = dataArray;
        }

        @Override
        public int getCount() {
            return dataArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they do not follow an item if the list changes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Rows are inflated only when the ListView has none to reuse; the holder kept in the
            // tag spares findViewById on recycled rows.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_news, parent, false);
                holder = new ViewHolder();

                holder.linearLayout = convertView.findViewById(R.id.linearLayout);

                holder.txtHeader = convertView.findViewById(R.id.txtName);
                holder.txtHeader.setTypeface(Utils.font, Typeface.BOLD);
                holder.txtHeader.setSingleLine(true);
                holder.txtHeader.setSelected(true);
                holder.txtHeader.setEllipsize(TextUtils.TruncateAt.END);

                holder.txtDescription = convertView.findViewById(R.id.txtDescription);
                holder.txtDescription.setTypeface(Utils.font, Typeface.NORMAL);
                holder.txtDescription.setMaxLines(2);

                holder.imageView = convertView.findViewById(R.id.imageView);
                // Thumbnails are squares a fifth of the screen width, e.g. 1080 gives 216 on each
                // side.
                holder.imageView.getLayoutParams().width = Utils.screenWidth / 5;
                holder.imageView.getLayoutParams().height = Utils.screenWidth / 5;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.txtHeader.setText(dataArrayList.get(position).title);
            holder.txtDescription.setText(dataArrayList.get(position).description);
            // The listener is replaced on every call, so a recycled row opens the position it
            // currently shows; the replace is not added to the back stack.
            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NewsReadFragment.selectedItem = position;
                    Fragment fragment = new NewsReadFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.container_body, fragment);
                    fragmentTransaction.commit();
                }
            });
            // Spaces in the photo URL are encoded, e.g. "my photo.jpg" becomes "my%20photo.jpg";
            // Picasso shows the loading drawable until the image arrives and the not-found
            // drawable if loading fails.
            Picasso.with(getActivity()).load(dataArrayList.get(position).photo.replace(" ", "%20")).error(R.drawable.ic_no_found).placeholder(R.drawable.ic_loading).into(holder.imageView);
            return convertView;
        }
    }

    private class ViewHolder {
        private LinearLayout linearLayout;
        private TextView txtHeader;
        private TextView txtDescription;
        private ImageView imageView;
    }
    //Custom Class ends
}
