/*
 * Builds the drawer list from MenuItems in a RecyclerView and reports the adapter position of each
 * tapped row to the listener the host sets. Taps that arrive before setDrawerListener are dropped.
 * setSelectedItem works only once onCreateView has created the adapter.
 */
package com.zennovio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennovio.menu.MenuItems;

/**
 * The navigation drawer: shows the menu rows and tells its listener which row was tapped.
 */
public class FragmentDrawer extends Fragment {
    private NavigationDrawerAdapter adapter;
    private FragmentDrawerListener drawerListener;

    public void setDrawerListener(FragmentDrawerListener listener) {
        drawerListener = listener;
    }

    // mark the row of the screen shown
    public void setSelectedItem(int position) {
        // Needs onCreateView to have run first, because the adapter is created there.
        adapter.selectedItem = position;
        // Rebinds every row, so the row bound with the old value is drawn again along with the new
        // one.
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final RecyclerView drawerList = (RecyclerView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        adapter = new NavigationDrawerAdapter(getActivity(), MenuItems.getMenuItems());
        drawerList.setAdapter(adapter);
        drawerList.setLayoutManager(new LinearLayoutManager(getActivity()));
        drawerList.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // A row that is recycled and attached again gets a new listener, which replaces
                // the one it had.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View row) {
                        if (drawerListener != null) {
                            // The position is read when the tap happens, so it matches the row's
                            // current place after recycling, not the place it had when the
                            // listener was set.
                            drawerListener.onDrawerItemSelected(drawerList.getChildAdapterPosition(row));
                        }
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        return drawerList;
    }

    public interface FragmentDrawerListener {
        void onDrawerItemSelected(int position);
    }
}
