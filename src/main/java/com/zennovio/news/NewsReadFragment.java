/*
 * Shows the news entry at selectedItem in NewsFragment's static newsItem: its title, its
 * description and a square photo half the screen width. Both statics must be set before this
 * fragment is created. Back is caught on the root view and replaces this screen with a new
 * NewsFragment instead of popping the back stack.
 */
package com.zennovio.news;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennovio.R;
import com.zennovio.Utils;
import com.squareup.picasso.Picasso;

/**
 * One news item of NewsFragment's list; Back brings the list back.
 */
public class NewsReadFragment extends Fragment {
    /**
     * Index into NewsFragment.newsItem.content. It must be less than that list's size, or get
     * throws IndexOutOfBoundsException.
     */
    public static int selectedItem = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news_read, container, false);
        NewsItem.Content news = NewsFragment.newsItem.content.get(selectedItem);

        TextView txtTitle = rootView.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        txtTitle.setText(news.title);

        TextView txtDescription = rootView.findViewById(R.id.txtDescription);
        txtDescription.setTypeface(Utils.font, Typeface.NORMAL);
        txtDescription.setText(news.description);

        ImageView imageView = rootView.findViewById(R.id.imageView);
        // For example, a screen 1080 pixels wide gives a photo of 540 by 540.
        imageView.getLayoutParams().width = Utils.screenWidth / 2;
        imageView.getLayoutParams().height = Utils.screenWidth / 2;
        // Spaces are escaped as %20 so the URL parses, and other characters are sent unchanged.
        // The loading image shows until the photo arrives, and the not-found image shows if it
        // fails.
        Picasso.with(getActivity()).load(news.photo.replace(" ", "%20")).error(R.drawable.ic_no_found).placeholder(R.drawable.ic_loading).into(imageView);

        // The root view must hold focus to receive key events. If another view takes focus, this
        // listener no longer sees Back.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                // It acts only when the key is released, but it consumes both the press and the
                // release, so the activity's own Back handling does not run while this view has
                // focus.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container_body, new NewsFragment()).commit();
                }
                return true;
            }
        });
        return rootView;
    }
}
