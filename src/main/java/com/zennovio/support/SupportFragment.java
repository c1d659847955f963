/*
 * Runs a support request form: the user picks a title from a list fetched from the server and
 * types a description, and the two are posted to the request endpoint. onCreateView sets up ads
 * and listeners, then starts the title fetch, whose Gson result is kept in supportTitleItem and
 * listed in a dialog when the title field is tapped. Picking a row stores the name in strTitle and
 * in the title view. The submit button needs a non-empty strTitle, a non-empty description and a
 * network before sendDetail posts. A "success" reply opens SupportAnswerActivity with the returned
 * fields, clears the form and finishes the host activity.
 */
package com.zennovio.support;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

import org.json.JSONException;
import org.json.JSONObject;

public class SupportFragment extends Fragment {

    /**
     * Registered on the host activity in initAds and unregistered in onDestroyView, once each per
     * created view.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    private TextView txtTitle;
    /**
     * Starts as a non-null object so the title dialog can open before the fetch returns;
     * parseSupportTitleResponse replaces it, possibly with null, and showSupportTitle checks for
     * null and for empty content.
     */
    private SupportTitleItem supportTitleItem = new SupportTitleItem();
    /**
     * Set by showSupportTitle and dismissed from a row click; rows exist only inside this dialog,
     * so it is always the dialog being tapped.
     */
    private Dialog titleDialog;
    /**
     * Empty means no title is chosen; the submit check relies on this, and a successful submit
     * resets it to empty.
     */
    private String strTitle = "";
    private EditText etDescription;

    public SupportFragment() {
        // Required empty public constructor
    }

    /**
     * Same sequence as in SupportAnswerActivity: an optional banner inside a try whose failures
     * are printed and skipped, then the screen receiver, timer and Home watcher, which run either
     * way.
     */
    private void initAds(View rootView) {
        //region Initialize Ads
        final ImageView imageView = rootView.findViewById(R.id.imageView);
        if (Utils.isAdsClickable) imageView.setVisibility(View.INVISIBLE);
        else imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        if (Utils.bannerIds != null) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                AdView mAdView = new AdView(getActivity());
                mAdView.setAdSize(AdSize.BANNER);
                mAdView.setAdUnitId(Utils.bannerIds.getString(0));

                if (mAdView.getAdSize() != null || mAdView.getAdUnitId() != null)
                    mAdView.loadAd(adRequest);

                LinearLayout linearLayout = rootView.findViewById(R.id.adView);
                linearLayout.addView(mAdView);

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
        // Uses getActivity(), so this must run while the fragment is attached, as it is when
        // called from onCreateView.
        getActivity().registerReceiver(mReceiver, filter);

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
        //endregion
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_support, container, false);

        initAds(rootView);
        txtTitle = rootView.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font);
        txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a fresh dialog on every tap from whatever supportTitleItem holds at that
                // moment.
                showSupportTitle(getActivity(), "Select the Title");
            }
        });
        etDescription = rootView.findViewById(R.id.etDescription);
        etDescription.setTypeface(Utils.font);
        // Twice the shared text box height, e.g. 60 px gives 120 px.
        etDescription.getLayoutParams().height = Utils.textBoxSize * 2;
        etDescription.setImeOptions(EditorInfo.IME_ACTION_DONE);
        TextView txtRequest = rootView.findViewById(R.id.txtRequest);
        txtRequest.setTypeface(Utils.font);
        txtRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order, so a missing title is reported before a missing
                // description; the description only has to be non-empty, and whitespace alone
                // passes.
                if (TextUtils.isEmpty(strTitle))
                    Toast.makeText(getActivity(), "Please select the Title", Toast.LENGTH_SHORT).show();
                else if (etDescription.getText().toString().equals(""))
                    Toast.makeText(getActivity(), "Please Enter the Description", Toast.LENGTH_SHORT).show();
                else {
                    if (Utils.isNetworkAvailable(getActivity()))
                        sendDetail(APIConstant.API_SUPPORT_REQUEST);
                    else
                        Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        });
        // Keeps the keyboard hidden when the form first appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Fetched once per view creation; the dialog lists the titles only after this response has
        // been parsed.
        getSupportTitle(APIConstant.API_GET_SUPPORT_TITLE);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in initAds, which runs once per onCreateView.
        getActivity().unregisterReceiver(mReceiver);
    }

    private void showSupportTitle(Context mContext, String title) {
        titleDialog = new Dialog(mContext, R.style.DialogSlideAnim);
        titleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        titleDialog.setContentView(R.layout.dialog_operator);
        titleDialog.setCancelable(true);

        TextView txtNoItemFound = titleDialog.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font, Typeface.BOLD);
        txtNoItemFound.setVisibility(View.GONE);
        txtNoItemFound.setText("No Data Found..!");

        TextView txtTitle = titleDialog.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText(title);

        ListView listView = titleDialog.findViewById(R.id.listView);
        // A null, unparsed or empty title list swaps the header for a server message and shows the
        // no-data text; INVISIBLE keeps the list's space in the layout.
        if (supportTitleItem == null || supportTitleItem.content == null || supportTitleItem.content.size() == 0) {
            txtTitle.setText("Response from the Server");
            listView.setVisibility(View.INVISIBLE);
            txtNoItemFound.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            txtNoItemFound.setVisibility(View.GONE);
            SupportTitleAdapter supportTitleAdapter = new SupportTitleAdapter(supportTitleItem.content);
            listView.setAdapter(supportTitleAdapter);
        }
        titleDialog.show();
    }

    private void parseJSONResponse(final String responseString) {
        try {
            final JSONObject responseObj = new JSONObject(responseString);
            // Only an exact "success" status counts. getString throws JSONException for any
            // missing reply field, which the catch below turns into a generic error dialog, so the
            // answer screen is not opened. The reply's "created" field becomes the question date.
            if (responseObj.getString("status").equals("success")) {
                JSONObject dataObject = responseObj.getJSONObject("content");
                Intent intent = new Intent(getActivity(), SupportAnswerActivity.class);
                intent.putExtra("question", dataObject.getString("question"));
                intent.putExtra("ticket_no", dataObject.getString("ticket_no"));
                intent.putExtra("answer", dataObject.getString("answer"));
                intent.putExtra("status", dataObject.getString("status"));
                intent.putExtra("question_date", dataObject.getString("created"));
                intent.putExtra("answer_date", dataObject.getString("answer_date"));
                startActivity(intent);

                // Returns the form to its unselected state, matching the empty-strTitle meaning of
                // "no title chosen".
                etDescription.setText("");
                txtTitle.setText("Select the Title");
                strTitle = "";

                // The message toast is optional; finishing the host activity afterwards leaves the
                // answer screen on top.
                if (responseObj.has("message"))
                    Toast.makeText(getActivity(), responseObj.getString("message"), Toast.LENGTH_SHORT).show();
                getActivity().finish();
            } else {
                // A failure status without a message shows nothing, since the progress dialog has
                // already been dismissed.
                if (responseObj.has("message"))
                    Utils.showErrorDialog(getActivity(), "Error in Request", responseObj.getString("message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    private void parseSupportTitleResponse(String jsonResp) {
        try {
            Gson gson = new Gson();
            supportTitleItem = gson.fromJson(jsonResp, SupportTitleItem.class);

            // When the reply has no content, size() throws NullPointerException, which the catch
            // turns into the same error dialog; malformed JSON also takes that path.
            if (supportTitleItem == null || supportTitleItem.content.size() == 0)
                Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        } catch (Exception exception) {
            exception.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    private void getSupportTitle(final String apiPath) {
        // Full-screen translucent progress dialog; Utils.isDialogCancelable decides whether back
        // can cancel it, and both response paths dismiss it.
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        dialog.setCancelable(Utils.isDialogCancelable);

        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();
        TextView txtView = dialog.findViewById(R.id.txtPleaseWait);
        txtView.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // If the fragment has been detached, the response is dropped without dismissing
                // the dialog or touching any views.
                if (getActivity() == null) return;
                dialog.dismiss();
                parseSupportTitleResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                dialog.dismiss();
                Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {
            @Override
            public String getBodyContentType() {
                // Volley encodes the map from getParams as the form body in this content type.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Utils.userId);
                return params;
            }
        };
        // Volley's default timeout, retry count and backoff.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = Utils.getRequestQueue(getActivity());
        queue.add(strReq);
    }

    /**
     * Posts user_id, the shown title and the description text, using the same progress dialog and
     * retry count as getSupportTitle.
     */
    private void sendDetail(final String apiPath) {
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_dialog);
        dialog.setCancelable(Utils.isDialogCancelable);

        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();
        TextView txtView = dialog.findViewById(R.id.txtPleaseWait);
        txtView.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() == null) return;
                dialog.dismiss();
                parseJSONResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                dialog.dismiss();
                Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Utils.userId);
                // Sends the title view's text, which equals strTitle after a row click; the check
                // before sending tests strTitle.
                params.put("title", txtTitle.getText().toString());
                params.put("question", etDescription.getText().toString());
                return params;
            }
        };
        // Differs from getSupportTitle only in an initial timeout of 0 in place of Volley's
        // default.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = Utils.getRequestQueue(getActivity());
        queue.add(strReq);
    }

    /**
     * Adapts the fetched titles for the picker dialog; it holds the same list object that
     * supportTitleItem.content referred to when the dialog was built.
     */
    private class SupportTitleAdapter extends BaseAdapter {
        private ArrayList<SupportTitleItem.Content> dataArrayList;

        SupportTitleAdapter(ArrayList<SupportTitleItem.Content> dataArrayList) {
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
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Rows are recycled: a new row is inflated and its TextView cached in a ViewHolder tag
            // only when there is no view to reuse.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_support, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.txtName = convertView.findViewById(R.id.txtName);
                convertView.setTag(viewHolder);
            } else viewHolder = (ViewHolder) convertView.getTag();

            viewHolder.txtName.setTypeface(Utils.font, Typeface.NORMAL);
            viewHolder.txtName.setText(dataArrayList.get(position).name);

            // Selecting a row picks that title
            convertView.setOnClickListener(new OnItemClickListener(position));
            return convertView;
        }

        private class ViewHolder {
            private TextView txtName;
        }

        private class OnItemClickListener implements View.OnClickListener {
            private int mPosition;

            OnItemClickListener(int position) {
                mPosition = position;
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View view) {
                // Updates both the stored title used by the submit check and the visible title
                // that is later sent as the title parameter, then closes the picker.
                strTitle = dataArrayList.get(mPosition).name;
                txtTitle.setText(strTitle);
                titleDialog.dismiss();
            }
        }
    }
}
