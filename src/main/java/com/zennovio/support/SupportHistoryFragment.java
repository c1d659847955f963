/*
 * Shows a support query history list, with pull-to-refresh, for the user whose id is in
 * Utils.userId, and sets up the screen's banner ad and activity tracking. onCreateView calls
 * initAds and, when the network is available, getHistory, which posts user_id behind a progress
 * dialog. The reply goes to parseJSONResponse, which replaces supportItem through Gson and either
 * installs a new HistoryAdapter over its content or shows the empty label. HistoryAdapter renders
 * each entry as HTML-styled text and opens SupportAnswerActivity on tap. The receiver registered
 * in initAds is unregistered in onDestroyView, so those two calls must stay paired.
 */
package com.zennovio.support;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zennovio.APIConstant;
import com.zennovio.HomeWatcher;
import com.zennovio.R;
import com.zennovio.ScreenReceiver;
import com.zennovio.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class SupportHistoryFragment extends Fragment {


    private ListView listView;
    private TextView txtNoItemFound;
    /**
     * Starts as an empty item so setAdapter never sees null before the first reply; each parse
     * replaces it, even with a failed or empty result.
     */
    private SupportItem supportItem = new SupportItem();


    //ads code
    private BroadcastReceiver mReceiver = new ScreenReceiver();  //on off screen

    /**
     * Must run once per onCreateView, because it registers mReceiver, which onDestroyView
     * unregisters; it also starts the usage timer and marks the user as present through
     * Utils.isClickable.
     */
    private void initAds(View view) {
        ImageView imageView = view.findViewById(R.id.imageView);
        // The overlay image is hidden when ads are clickable and shown otherwise, so
        // Utils.isAdsClickable decides whether the banner area can be tapped through.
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
        // With no banner ids the ad is skipped, but the receiver, timer and home watcher below are
        // still set up.
        if (Utils.bannerIds != null) {
            try {
                //banner ad
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(1)); /* 1 = index of banner ID*/
                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }
                LinearLayout layout = view.findViewById(R.id.adView);
                layout.addView(adView);
                adView.setAdListener(new AdListener() {

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        // Stays true while the banner's full-screen content is open and is reset
                        // when it closes, so other code can tell an ad from the user leaving.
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

        //on off screen
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(mReceiver, filter);

        //time count
        Utils.setTimer(getActivity(), Calendar.getInstance().getTimeInMillis());
        //check user on the app
        Utils.isClickable = true;

        //on home or minimise or other app call
        HomeWatcher mHomeWatcher = new HomeWatcher(getActivity());
        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                // Leaving through Home, by a short or a long press, marks the user as no longer in
                // the app.
                Utils.isClickable = false;
            }

            @Override
            public void onHomeLongPressed() {
                Utils.isClickable = false;
            }
        });
        mHomeWatcher.startWatch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_support_history, container, false);
        // Runs before the list views are looked up, so the receiver is registered even when the
        // history request is never sent.
        initAds(rootView);

        txtNoItemFound = rootView.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);
        // Hidden until parseJSONResponse decides whether any entries arrived.
        txtNoItemFound.setVisibility(View.GONE);

        listView = rootView.findViewById(R.id.listView);

        final SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setRefreshing(false); //remove swipe to refresh progress
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The swipe spinner is stopped at once because getHistory shows its own
                        // progress dialog.
                        swipeRefreshLayout.setRefreshing(false);
                        if (Utils.isNetworkAvailable(getActivity())) {
                            getHistory(APIConstant.API_SUPPORT_HISTORY);
                        } else {
                            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                        }
                    }
                }
        );

        // The first load happens on view creation; without network only the error dialog appears
        // and the list stays empty.
        if (Utils.isNetworkAvailable(getActivity())) {
            getHistory(APIConstant.API_SUPPORT_HISTORY);
        } else {
            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registerReceiver in initAds; each new view registers again, so each
        // destroyed view must unregister once.
        getActivity().unregisterReceiver(mReceiver);
    }

    private void setAdapter() {
        // The adapter wraps supportItem.content directly, and a new adapter is set on each
        // successful parse, so a refresh replaces the whole list.
        HistoryAdapter historyAdapter = new HistoryAdapter(supportItem.content);
        listView.setAdapter(historyAdapter);
    }

    private void parseJSONResponse(String result) {

        try {
            Gson gson = new Gson();

            // The whole result replaces the previous item, so any earlier entries are gone whether
            // or not this reply holds data.
            supportItem = gson.fromJson(result, SupportItem.class);

            // Entries are shown only when the parse gave an item whose list is non-empty and whose
            // status is exactly "success"; for example, a "success" reply with zero entries shows
            // the empty label.
            if (supportItem != null && supportItem.content.size() > 0 && supportItem.status.equals("success")) {
                setAdapter();
                txtNoItemFound.setVisibility(View.GONE);
            } else {
                txtNoItemFound.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            // Malformed JSON or a missing status lands here and shows both the empty label and the
            // generic error dialog.
            txtNoItemFound.setVisibility(View.VISIBLE);
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }


    }


    private void getHistory(String apiPath) {
        // A translucent, untitled dialog with a transparent window background shows only the
        // custom_progress_dialog layout over the screen.
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Whether back can dismiss the dialog while the request runs is set by the shared
        // Utils.isDialogCancelable flag.
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        TextView txtPleaseWait = progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);


        // The request is a form-encoded POST; Volley delivers both callbacks on the main thread,
        // so they may touch views directly.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                apiPath,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String result) {
                        // The reply can arrive after the fragment has left its activity; returning
                        // early avoids touching views or starting dialogs without one.
                        if (getActivity() == null) return;
                        progressDialog.dismiss();
                        parseJSONResponse(result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                progressDialog.dismiss();
                // Network and server failures all end in the same generic error dialog, and the
                // current list is left unchanged.
                Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", Utils.userId);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

        };
        // Volley's default initial timeout and at most one retry.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        RequestQueue queue = Utils.getRequestQueue(getActivity());
        // The shared queue from Utils runs the request asynchronously, so getHistory returns while
        // the dialog is still showing.
        queue.add(strReq);
    }


    /**
     * Holds the child views of one row so recycled rows skip repeated findViewById calls.
     */
    private class ViewHolder {
        private LinearLayout linearLayout;
        private TextView txtQuestion, txtAnswer, txtDate, txtStatus;
    }

    private class HistoryAdapter extends BaseAdapter {

        /**
         * Refers to the list inside supportItem, not to a copy, so it changes only when a new
         * adapter is built.
         */
        private ArrayList<SupportItem.Content> dataArrayList;

        HistoryAdapter(ArrayList<SupportItem.Content> dataArrayList) {
            this.dataArrayList = dataArrayList;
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
            // The list position serves as the id because entries carry no numeric key.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;


            if (convertView == null) { // first use of this row view: inflate and cache the child views
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_support_history, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.linearLayout = convertView.findViewById(R.id.linearLayout);

                viewHolder.txtQuestion = convertView.findViewById(R.id.txtQuestion);
                viewHolder.txtQuestion.setTypeface(Utils.font, Typeface.BOLD);

                viewHolder.txtAnswer = convertView.findViewById(R.id.txtAnswer);
                viewHolder.txtAnswer.setTypeface(Utils.font, Typeface.NORMAL);

                viewHolder.txtStatus = convertView.findViewById(R.id.txtStatus);
                viewHolder.txtStatus.setTypeface(Utils.font, Typeface.NORMAL);

                viewHolder.txtDate = convertView.findViewById(R.id.txtDate);
                viewHolder.txtDate.setTypeface(Utils.font, Typeface.NORMAL);

                convertView.setTag(viewHolder);
            } else { // recycled view: reuse the cached child views
                viewHolder = (ViewHolder) convertView.getTag();
            }


            //set values
            //status and date
            String status;
            String date;
            // Only a status equal to "pending" in any letter case is shown as pending; every other
            // value, for example "closed", is shown as Solved with an answer date.
            if (dataArrayList.get(position).status.toLowerCase().equals("pending")) {

                // The color resource's int is written into the font tag as a decimal number, and
                // Utils.fromHtml turns the markup into styled text.
                status = "Your query is " + "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorYellow) + "'><b>" + " Pending" + "</b></font>";
                date = "Query Date " + "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorYellow) + "'><b>" + " " + dataArrayList.get(position).question_date + "</b></font>";

                // Visibility is set in both branches because a recycled row may still show the
                // answer from its previous entry.
                viewHolder.txtAnswer.setVisibility(View.GONE);
            } else {
                status = "Your query is " + "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorGreen) + "'><b>" + " Solved" + "</b></font>";

                date = "Query Date " + "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorYellow) + "'><b>" + " " + dataArrayList.get(position).question_date + "</b></font>" + "<br>" +
                        "Solve Date " + "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorYellow) + "'><b>" + " " + dataArrayList.get(position).answer_date + "</b></font>";

                viewHolder.txtAnswer.setVisibility(View.VISIBLE);
            }
            viewHolder.txtStatus.setText(Utils.fromHtml(status));
            viewHolder.txtDate.setText(Utils.fromHtml(date));


            // Question and answer text are joined to the markup unescaped, so any HTML inside them
            // is styled too.
            String question = "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'><b>" + "Question " + "</b></font>" + dataArrayList.get(position).question;
            viewHolder.txtQuestion.setText(Utils.fromHtml(question));
            String answer = "<font color='" + ContextCompat.getColor(getActivity(), R.color.colorBlack) + "'><b>" + "Answer " + "</b></font>" + dataArrayList.get(position).answer;
            viewHolder.txtAnswer.setText(Utils.fromHtml(answer));

            // The listener is replaced on every bind so the captured position matches the entry
            // now shown in this row.
            viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Passes every field of the tapped entry as a string extra, so the answer
                    // screen needs no further request to show it.
                    Intent intent = new Intent(getActivity(), SupportAnswerActivity.class);

                    intent.putExtra("question", dataArrayList.get(position).question);
                    intent.putExtra("ticket_no", dataArrayList.get(position).ticket_no);
                    intent.putExtra("answer", dataArrayList.get(position).answer);
                    intent.putExtra("status", dataArrayList.get(position).status);
                    intent.putExtra("question_date", dataArrayList.get(position).question_date);
                    intent.putExtra("answer_date", dataArrayList.get(position).answer_date);

                    startActivity(intent);

                }
            });
            return convertView;
        }

    }

}
