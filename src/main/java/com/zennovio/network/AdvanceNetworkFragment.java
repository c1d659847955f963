/*
 * Shows a given NetworkItem level in the layout NetworkFragment uses, with no request of its own.
 * The level has to be handed over through setNetworkList before the view is created, or an empty
 * level is shown.
 */
package com.zennovio.network;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennovio.R;
import com.zennovio.menu.MainActivity;

/**
 * A deeper level of the network, put on top of the level whose row was tapped.
 */
public class AdvanceNetworkFragment extends Fragment {
    /**
     * Starts as an empty item, so the adapter gets an empty level when none was set.
     */
    private NetworkItem networkList = new NetworkItem();

    public void setNetworkList(NetworkItem networkList) {
        this.networkList = networkList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_network, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The cast requires the host activity to be MainActivity.
        recyclerView.setAdapter(new NetworkListAdapter((MainActivity) getActivity(), networkList, true, this));
        return rootView;
    }
}
