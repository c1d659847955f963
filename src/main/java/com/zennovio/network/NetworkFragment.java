/*
 * Fetches the user's first network level by posting userId to the network endpoint while a
 * full-screen progress dialog shows. It parses the reply with Gson into a NetworkItem and hands
 * that to NetworkListAdapter. A non-success status shows the server's message, and a parse failure
 * or request error shows the generic error dialog. The request is made only when a connection
 * exists as the view is created.
 */
package com.zennovio.network;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.zennovio.menu.MainActivity;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's direct referrals; a row with members opens the next level.
 */
public class NetworkFragment extends Fragment {
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_network, container, false);
        // Kept as a field because the adapter is set later, when the reply arrives.
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Each new view sends a new request, so coming back to this screen fetches the list again.
        if (Utils.isNetworkAvailable(getActivity())) {
            getNetwork(APIConstant.API_NETWORK);
        } else {
            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
        return rootView;
    }

    private void parseJSONResponse(String response) {
        try {
            // Gson fills only the fields whose names match the JSON keys. fromJson returns null
            // for empty input, and a null item or a null status then throws on the next line and
            // is handled by the catch below.
            NetworkItem item = new Gson().fromJson(response, NetworkItem.class);
            if (item.status.equals("success")) {
                // The cast requires the host activity to be MainActivity.
                recyclerView.setAdapter(new NetworkListAdapter((MainActivity) getActivity(), item, this));
            } else {
                Utils.showErrorDialog(getActivity(), "Response From Server", item.message);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    private void getNetwork(String apiPath) {
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Utils.isDialogCancelable starts false, so by default Back cannot close the dialog while
        // the request is waiting.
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
                // The fragment may have been detached while the request was waiting. In that case
                // getActivity is null and the reply is ignored.
                if (getActivity() == null) return;
                progressDialog.dismiss();
                parseJSONResponse(response);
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
                // userId is sent as it stands, so it is empty if neither SplashScreen nor
                // getUserDetail has set it.
                params.put("user_id", Utils.userId);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // Unlike the request in SplashScreen, this one uses Volley's default timeout, retry count
        // and backoff.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Utils.getRequestQueue(getActivity());
        requestQueue.add(strReq);
    }
}
