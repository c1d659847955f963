/*
 * Shows one level of a member network in a RecyclerView and lets a tap open the next level down.
 * Each row shows a username, a colored status line, a mobile number and a round badge holding the
 * member's user count. Tapping a row whose count is not "0" posts that member's id to the network
 * API. A successful reply opens in a new AdvanceNetworkFragment added over the current one, so
 * each level is a stacked fragment that back undoes. The item field is shared by binding and
 * clicks: each bind or row tap overwrites it, and the share action reads it.
 */
package com.zennovio.network;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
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
import com.zennovio.R;
import com.zennovio.Utils;
import com.zennovio.menu.MainActivity;
import com.zennovio.utils.TextDrawable;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

class NetworkListAdapter extends RecyclerView.Adapter<NetworkListAdapter.RecyclerViewHolder> {
    private MainActivity mainActivity;
    /**
     * Rows to display; its content list must not be null, because getItemCount and every bind read
     * it directly.
     */
    private NetworkItem networkList;
    /**
     * Last item bound or tapped, shared by all holders rather than kept per row; the share action
     * reads whichever item was written most recently.
     */
    private NetworkItem.Content item;
    /**
     * Only one of networkFragment and advanceNetworkFragment is set, depending on the constructor
     * used; that one is hidden when a sub-network opens.
     */
    private NetworkFragment networkFragment;
    private AdvanceNetworkFragment advanceNetworkFragment;

    /**
     * Only the second constructor sets this, so a list built with the first constructor always
     * shows mobile numbers.
     */
    private boolean isAdvanceNetwork;

    NetworkListAdapter(MainActivity mainActivity, NetworkItem networkList, NetworkFragment networkFragment) {
        this.mainActivity = mainActivity;
        this.networkList = networkList;
        this.networkFragment = networkFragment;
    }

    /**
     * Nested-level constructor: networkFragment stays null, so sendNetworkRequest hides
     * advanceNetworkFragment instead.
     */
    NetworkListAdapter(MainActivity mainActivity, NetworkItem networkList, boolean isAdvanceNetwork, AdvanceNetworkFragment advanceNetworkFragment) {
        this.mainActivity = mainActivity;
        this.networkList = networkList;
        this.isAdvanceNetwork = isAdvanceNetwork;
        this.advanceNetworkFragment = advanceNetworkFragment;
    }

    /**
     * One listener serves both the whole row and its share area, and onClick tells them apart by
     * view id.
     */
    class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout rowNetworkList;
        private LinearLayout shareLayout;
        private TextView txtStatus;
        private TextView txtName;
        private ImageView imgTotal;
        private TextView txtMobile;

        RecyclerViewHolder(View v) {
            super(v);
            rowNetworkList = v.findViewById(R.id.rowNetworkList);
            shareLayout = v.findViewById(R.id.shareLayout);

            txtStatus = v.findViewById(R.id.txtStatus);
            txtStatus.setTypeface(Utils.font, Typeface.BOLD);
            txtName = v.findViewById(R.id.txtName);
            txtName.setTypeface(Utils.font, Typeface.BOLD);
            imgTotal = v.findViewById(R.id.imgTotal);
            txtMobile = v.findViewById(R.id.txtMobile);
            txtMobile.setTypeface(Utils.font, Typeface.NORMAL);

            rowNetworkList.setOnClickListener(this);
            shareLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rowNetworkList) {
                item = networkList.content.get(getLayoutPosition());
                if (item != null) {
                    try {
                        // A count of exactly "0" means there is nothing below this member, so the
                        // tap does nothing; a null count throws here and is only logged by the
                        // catch below.
                        if (!item.total_user_count.equals("0")) {
                            // Without a connection only the error dialog appears; no request or
                            // progress dialog starts.
                            if (Utils.isNetworkAvailable(mainActivity))
                                sendNetworkRequest(APIConstant.API_NETWORK, item.id);
                            else
                                Utils.showErrorDialog(mainActivity, Utils.internetErrorTitle, Utils.internetErrorMessage);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (view.getId() == R.id.shareLayout) {
                // Builds a plain-text ACTION_SEND intent and lets the user choose the target app;
                // the referral code in the text is the mobile number of the adapter's current
                // item.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "Please Share more and more to Earn more " + Utils.incomeType + " with the Referral code: " + item.mobile_no);
                mainActivity.startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }
        }
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Passing the parent with attachToRoot false lets the row's layout params apply while the
        // RecyclerView adds the row itself.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_row_network, viewGroup, false);

        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerViewHolder viewHolder, int position) {
        item = networkList.content.get(position);
        // The badge is a square a sixth of the screen width, e.g. a screenWidth of 1080 gives 180
        // on each side.
        viewHolder.imgTotal.getLayoutParams().height = Utils.screenWidth / 6;
        viewHolder.imgTotal.getLayoutParams().width = Utils.screenWidth / 6;

        if (item != null) {
            TextDrawable myDrawable;
            try {
                // Parsing the count picks the badge color: "0" gets the faded colorPrimary66, "12"
                // gets colorPrimary, and a non-numeric value such as "n/a" throws into the catch,
                // which also uses the faded color. The share area is hidden in every case.
                int total_count = Integer.valueOf(item.total_user_count);
                if (total_count == 0) {
                    myDrawable = TextDrawable.builder().buildRound(item.total_user_count, ContextCompat.getColor(mainActivity, R.color.colorPrimary66));
                    viewHolder.shareLayout.setVisibility(View.GONE);
                } else {
                    myDrawable = TextDrawable.builder().buildRound(item.total_user_count, ContextCompat.getColor(mainActivity, R.color.colorPrimary));
                    viewHolder.shareLayout.setVisibility(View.GONE);
                }
                viewHolder.imgTotal.setImageDrawable(myDrawable);
            } catch (Exception ex) {
                ex.printStackTrace();
                myDrawable = TextDrawable.builder().buildRound(item.total_user_count, ContextCompat.getColor(mainActivity, R.color.colorPrimary66));
                viewHolder.imgTotal.setImageDrawable(myDrawable);
                viewHolder.shareLayout.setVisibility(View.GONE);
            }

            // A missing block_status shows as empty. Matching is case-insensitive: "active" must be
            // the whole value, the others a substring. Unmatched values are passed to fromHtml
            // unchanged.
            String blockStatus = item.block_status == null ? "" : item.block_status;
            // Examples: "ACTIVE" gives green Active, "Blocked" contains "block" and gives red
            // Block, and "Pending approval" gives yellow Pending. The color int goes into the font
            // tag as a decimal number.
            if (blockStatus.toLowerCase().equals("active")) {
                int color = ContextCompat.getColor(mainActivity, R.color.colorGreen);
                blockStatus = "This User is <font color='" + color + "'> Active</font>";
            } else if (blockStatus.toLowerCase().contains("block")) {
                int color = ContextCompat.getColor(mainActivity, R.color.colorRed);
                blockStatus = "This User is <font color='" + color + "'> Block</font>";
            } else if (blockStatus.toLowerCase().contains("pending")) {
                int color = ContextCompat.getColor(mainActivity, R.color.colorYellow);
                blockStatus = "This User is <font color='" + color + "'> Pending</font>";
            }
            // Both branches fill the same views and differ only in whether the mobile number stays
            // visible; if any setter throws, all three texts are blanked rather than left partly
            // filled.
            if (isAdvanceNetwork) {
                try {
                    viewHolder.txtName.setText(item.username);
                    viewHolder.txtStatus.setText(Utils.fromHtml(blockStatus));
                    viewHolder.txtMobile.setText(item.mobile_no);
                    viewHolder.imgTotal.setImageDrawable(myDrawable);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    viewHolder.txtName.setText("");
                    viewHolder.txtStatus.setText("");
                    viewHolder.txtMobile.setText("");
                    viewHolder.imgTotal.setImageDrawable(myDrawable);
                }
                viewHolder.txtMobile.setVisibility(View.GONE);
            } else {
                try {
                    viewHolder.txtName.setText(item.username);
                    viewHolder.txtStatus.setText(Utils.fromHtml(blockStatus));
                    viewHolder.txtMobile.setText(item.mobile_no);
                    viewHolder.imgTotal.setImageDrawable(myDrawable);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    viewHolder.txtName.setText("");
                    viewHolder.txtStatus.setText("");
                    viewHolder.txtMobile.setText("");
                    viewHolder.imgTotal.setImageDrawable(myDrawable);
                }
                viewHolder.txtMobile.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return (networkList.content.size());
    }

    /**
     * A full-screen translucent progress dialog is shown first; both the success and error
     * listeners dismiss it, so it closes whatever the outcome.
     */
    private void sendNetworkRequest(String apiPath, final String user_id) {

        final Dialog progressDialog = new Dialog(mainActivity, android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.show();
        TextView txtPleaseWait = progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                try {
                    Gson gson = new Gson();
                    // Sub-network data goes to the new fragment; this adapter keeps its own list
                    NetworkItem subNetworkList = gson.fromJson(response, NetworkItem.class);

                    // Success needs a parsed object, a non-null content list and status "success";
                    // otherwise the server's message is shown as an error. A parse failure or null
                    // status throws into the catch and shows the generic error instead.
                    if (subNetworkList != null && subNetworkList.content != null && subNetworkList.status.equals("success")) {
                        AdvanceNetworkFragment fragment = new AdvanceNetworkFragment();
                        fragment.setNetworkList(subNetworkList);

                        // The new level is added rather than replacing the current one, which is
                        // only hidden, so back pops this transaction, named by user_id, and shows
                        // the previous level again.
                        mainActivity.getSupportFragmentManager().beginTransaction()
                                .add(R.id.container_body, fragment)
                                .addToBackStack(user_id)
                                .hide(networkFragment == null ? advanceNetworkFragment : networkFragment)
                                .commit();

                        Toast.makeText(mainActivity, subNetworkList.message, Toast.LENGTH_SHORT).show();
                    } else {
                        assert subNetworkList != null;
                        Utils.showErrorDialog(mainActivity, "Error in Request", subNetworkList.message);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Utils.showErrorDialog(mainActivity, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Utils.showErrorDialog(mainActivity, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Sent form-encoded to match getBodyContentType, e.g. a member id of 42 gives the
                // body user_id=42.
                params.put("user_id", user_id);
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

        // The app's one RequestQueue serves every call.
        RequestQueue requestQueue = Utils.getRequestQueue(mainActivity);
        requestQueue.add(strReq);
    }

}
