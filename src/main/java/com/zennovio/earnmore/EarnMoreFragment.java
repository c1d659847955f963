/*
 * Shows a one-column list of apps the user can try for a reward, fetched by a form-encoded POST of
 * the user id and cached in the static earnMoreItem so a recreated view can reuse it without
 * fetching again. onCreateView sets up the ad strip, the scrolling message and swipe-to-refresh.
 * It then either calls getApplicationData or, when the cache already has rows, setAdapter.
 * getApplicationData shows a blocking progress dialog, and its Volley callbacks dismiss it and
 * pass the body to parseJSONResponse, which replaces the cache and binds the grid on success. Each
 * row asks PackageManager whether the app named in its store link is installed; tapping an
 * uninstalled one opens the link and records that offer in static fields.
 */
package com.zennovio.earnmore;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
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
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The static fields outlive any one fragment instance, so the cached list and the last tapped
 * offer survive the view being recreated.
 */
public class EarnMoreFragment extends Fragment{

    private GridView gridView;

    /**
     * Set true only by a row's install tap, after the store link has launched; nothing in this
     * class sets it back to false.
     */
    public static boolean NewAppInstall = false;
    /**
     * Cleared to empty on each install tap; this class assigns it no other value.
     */
    public static String downloadPackageName = "";
    /**
     * Package of the last tapped row, taken from its link the same way the row's installed check
     * does.
     */
    public static String clickedPackageName = "";
    public static String earnMoreAmount = "";
    public static String earnMoreId = "";

    /**
     * Starts with an empty content list, so the first onCreateView sees size 0 and fetches.
     */
    public static EarnMoreItem earnMoreItem = new EarnMoreItem();

    public EarnMoreFragment() {
    }

    /**
     * Hides the overlay image and floating button, then fills the ad strip with a blinking image
     * loaded from Utils.AdsPath that opens Utils.AdsLink when tapped.
     */
    private void initAds(View rootView) {

        ImageView imageView = rootView.findViewById(R.id.imageView);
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

        FloatingActionButton fab =  rootView.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // From here the overlay is invisible in both branches above.
        imageView.setVisibility(View.INVISIBLE);
        LinearLayout linearLayout = rootView.findViewById(R.id.adView);
        // Example: on a 1920-pixel-tall screen the strip is 160 pixels high; the image is resized
        // to 90% of screen width by that same height.
        linearLayout.getLayoutParams().height = Utils.screenHeight / 12;

        Animation myFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.blink);
        ImageView imageViewAds = new ImageView(getActivity());
        // An exception while starting the load is only logged, leaving the strip empty but the
        // view usable.
        try {
            Picasso.with(getActivity())
                    .load(Utils.AdsPath)
                    .resize(Utils.screenWidth * 9 / 10, Utils.screenHeight / 12)
                    .into(imageViewAds);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        imageViewAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Caught so a device with no activity able to open the link does not crash the
                // fragment.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.AdsLink)));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        linearLayout.addView(imageViewAds);
        imageViewAds.startAnimation(myFadeInAnimation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Not attached here; the fragment manager adds the returned view to the container.
        View rootView = inflater.inflate(R.layout.fragment_earn_more, container, false);
        initAds(rootView);
        final SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stops at once; the progress dialog in getApplicationData shows the
                // load instead.
                swipeRefreshLayout.setRefreshing(false);
                if (Utils.isNetworkAvailable(getActivity())) {
                    // A refresh always fetches again, whatever the cache holds.
                    getApplicationData(APIConstant.API_APPLICATION);
                } else {
                    Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        });

        TextView txtMessage =  rootView.findViewById(R.id.txtMessage);
        txtMessage.setTypeface(Utils.font);

        if (!TextUtils.isEmpty(Utils.mainMessage)) {
            // Example: "[Welcome]" becomes "Welcome"; marquee scrolling needs the view selected
            // and single-line.
            txtMessage.setText(Utils.mainMessage.replace("[", "").replace("]", ""));

            txtMessage.setSelected(true);
            txtMessage.setSingleLine(true);
            txtMessage.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        }

        gridView = rootView.findViewById(R.id.gridView);
        // One column makes the grid behave as a vertical list.
        gridView.setNumColumns(1);

        if (Utils.isNetworkAvailable(getActivity())) {
            // Fetches only when there are no cached rows; content can also be null if a parsed
            // reply lacked that field.
            if (earnMoreItem.content == null || earnMoreItem.content.size() == 0) {
                getApplicationData(APIConstant.API_APPLICATION);
            } else {
                setAdapter();
            }
        } else {
            // Offline, even a cached list is not bound; only the error dialog appears.
            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }

        // The root must hold focus for the key listener below to receive the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Acting on release only means one back press runs onBackPressed once.
                if (event.getAction() == KeyEvent.ACTION_UP) {

                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        onBackPressed();
                        // Returning false leaves the back press for the activity to handle as
                        // usual.
                        return false;
                    }
                }
                return false;
            }
        });
        return rootView;
    }

    /**
     * Only resets the activity's selected menu index to 0; navigation itself is left to the
     * activity.
     */
    private void onBackPressed() {
        MainActivity.selectedItem = 0;
    }

    private void setAdapter() {

        // The adapter holds the cache's own list, not a copy, and a new adapter is made on each
        // call.
        EarnMoreAdapter earnMoreAdapter = new EarnMoreAdapter(earnMoreItem.content);
        gridView.setAdapter(earnMoreAdapter);
    }

    private class EarnMoreAdapter extends BaseAdapter {

        private ArrayList<EarnMoreItem.Content> dataArrayList = new ArrayList<>();

        EarnMoreAdapter(ArrayList<EarnMoreItem.Content> dataArrayList) {
            this.dataArrayList = dataArrayList;
        }

        @Override
        public int getCount() {
            return dataArrayList.size();
        }

        @Override
        public Object getItem(int i) {
            return dataArrayList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Recycles row views through a ViewHolder kept in the tag, then rebinds every field,
         * because a recycled view still carries the previous row's text, colours and listener.
         */
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final ViewHolder viewHolder;
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.list_item_more_earn, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.linearLayout = view.findViewById(R.id.linearLayout);
                viewHolder.imageViewIcon = view.findViewById(R.id.imageViewIcon);

                viewHolder.txtTitle = view.findViewById(R.id.txtTitle);
                viewHolder.txtTitle.setTypeface(Utils.font, Typeface.BOLD);

                viewHolder.txtInstall = view.findViewById(R.id.txtInstall);
                viewHolder.txtInstall.setTypeface(Utils.font, Typeface.BOLD);
                // Example: a 1920-pixel-tall screen gives a 96-pixel-high button.
                viewHolder.txtInstall.getLayoutParams().height = Utils.screenHeight / 20;

                viewHolder.txtAmount = view.findViewById(R.id.txtAmount);
                viewHolder.txtAmount.setTypeface(Utils.font, Typeface.BOLD);

                viewHolder.ratingBar = view.findViewById(R.id.ratingBar);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.txtTitle.setText(dataArrayList.get(position).name);
            viewHolder.txtTitle.setSelected(true);
            viewHolder.txtTitle.setSingleLine(true);
            viewHolder.txtTitle.setEllipsize(TextUtils.TruncateAt.END);

            // Example: amount "50" with an income type of "Coins" shows "50" above "Coins".
            viewHolder.txtAmount.setText(String.format("%s\n" + Utils.incomeType, dataArrayList.get(position).amount));

            try {
                // Example: id "7" and logo "a.png" load IMAGE_PATH + "application/logo/7/a.png",
                // with placeholder and error images around the load.
                Picasso.with(getActivity())
                        .load(APIConstant.IMAGE_PATH + "application/logo/" + dataArrayList.get(position).id + "/" + dataArrayList.get(position).logo)
                        .error(R.drawable.ic_no_found)
                        .placeholder(R.drawable.ic_loading)
                        .into(viewHolder.imageViewIcon);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Square icon one sixth of screen width, e.g. 180 pixels on a 1080-pixel-wide screen.
            viewHolder.imageViewIcon.getLayoutParams().height = Utils.screenWidth / 6;
            viewHolder.imageViewIcon.getLayoutParams().width = Utils.screenWidth / 6;

            float minX = 1.0f;
            float maxX = 5.0f;
            try {
                Random rand = new Random();
                // Gives a value from 1 up to but not including 5; e.g. nextFloat 0.5 gives 0.5 * 4
                // + 1 = 3.0, and a new value is drawn on each bind.
                float finalX = rand.nextFloat() * (maxX - minX) + minX;
                viewHolder.ratingBar.setRating(finalX);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Default text and style are set first, because a recycled row may still show the
            // installed styling.
            viewHolder.txtInstall.setText("Try this app");
            viewHolder.txtInstall.setBackgroundResource(R.drawable.square_btn_selector_main);

            // the package name is the part of the store link after the first '='
            String packageName = dataArrayList.get(position).link.substring(dataArrayList.get(position).link.indexOf("=") + 1, dataArrayList.get(position).link.length());
            // Example: a link ending in "?id=com.example.app" gives "com.example.app"; with no '='
            // indexOf returns -1, so the whole link is used.
            if (isApplicationInstall(packageName, getActivity())) {
                viewHolder.txtInstall.setText("Installed");
                viewHolder.txtInstall.setBackgroundResource(R.drawable.square_btn_selector_text);
                viewHolder.linearLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary55));

                viewHolder.txtInstall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.showErrorDialog(getActivity(), "Already Installed", "This Application already installed. Please try some other Application");
                    }
                });
            } else {
                // White background undoes the tint a recycled installed row may carry.
                viewHolder.linearLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                viewHolder.txtInstall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            // Launched through the activity with request code 100, so any result
                            // goes to the activity's onActivityResult rather than this fragment's.
                            getActivity().startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(dataArrayList.get(position).link)), 100);

                            // Reached only if the launch did not throw; on an exception none of
                            // the static fields change.
                            NewAppInstall = true;
                            earnMoreAmount = dataArrayList.get(position).amount;
                            earnMoreId = dataArrayList.get(position).id;
                            clickedPackageName = dataArrayList.get(position).link.substring(dataArrayList.get(position).link.indexOf("=") + 1, dataArrayList.get(position).link.length());
                            downloadPackageName = "";
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            return view;
        }

        /**
         * Holds a row's child views so rebinding skips findViewById.
         */
        private class ViewHolder {
            private LinearLayout linearLayout;
            private ImageView imageViewIcon;
            private TextView txtTitle;
            private TextView txtInstall;
            private TextView txtAmount;
            private RatingBar ratingBar;
        }
    }

    /**
     * Asks PackageManager for the package's info: success means installed, NameNotFoundException
     * means not; the activity details GET_ACTIVITIES requests are not used.
     */
    private boolean isApplicationInstall(String packageName, Context context) {
        boolean result;
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        }
        return result;
    }

    /**
     * Posts to the given endpoint with the user id and hands a successful body to
     * parseJSONResponse; any Volley error shows the generic error dialog instead.
     */
    private void getApplicationData(String api) {

        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Whether the user can dismiss the wait dialog depends on Utils.isDialogCancelable.
        progressDialog.setCancelable(Utils.isDialogCancelable);
        // getWindow can return null, so the transparent background is set only when a window
        // exists.
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        progressDialog.show();

        // The text view exists only after setContentView above.
        TextView txtPleaseWait = progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        StringRequest strReq = new StringRequest(Request.Method.POST, api,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // If the fragment detached while waiting, getActivity is null and the
                        // callback returns without touching the dialog or the UI.
                        if (getActivity() == null) return;
                        progressDialog.dismiss();
                        parseJSONResponse(response);
                    }
                },
                new Response.ErrorListener() {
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
                // user_id is the only field sent.
                params.put("user_id", Utils.userId);

                return params;
            }

            @Override
            public String getBodyContentType() {
                // Matches the form encoding Volley uses for the map from getParams.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        // Volley's own default timeout, retry count and backoff multiplier.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);

        // The app's one queue serves each call.
        RequestQueue requestQueue = Utils.getRequestQueue(getActivity());
        requestQueue.add(strReq);
    }

    /**
     * Replaces the cache with the parsed body, then binds the grid and shows the server message as
     * a toast on success, or shows it in a dialog otherwise; any exception shows the generic error
     * dialog.
     */
    private void parseJSONResponse(String response) {

        try {
            Gson gson = new Gson();
            // The cache is replaced even when the response reports failure; an empty body leaves an
            // empty item, never null.
            earnMoreItem = gson.fromJson(response, EarnMoreItem.class);
            if (earnMoreItem == null) earnMoreItem = new EarnMoreItem();
            // Anything but status "success" with content present counts as failure; a missing
            // status throws here and ends in the catch below.
            if (earnMoreItem == null || earnMoreItem.content == null || !earnMoreItem.status.equals("success")) {
                assert earnMoreItem != null;
                if (earnMoreItem.status.equals("fail")) {
                    Utils.showErrorDialog(getActivity(), "Response From Server", earnMoreItem.message);
                } else {
                    Utils.showErrorDialog(getActivity(), "Response From Server", earnMoreItem.message);
                }
            } else {
                // Uses the gridView found in onCreateView, which runs before any response arrives.
                setAdapter();
                Toast.makeText(getActivity(), earnMoreItem.message, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }
}
