/*
 * Binds drawer menu entries to rows, writing each name with a bullet prefix. The row at
 * selectedItem is drawn in black and the others in white. selectedItem is public and only applied
 * during binding, so the adapter has to be notified after it changes for rows to recolour.
 */
package com.zennovio;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennovio.menu.MenuItems;

import java.util.Collections;
import java.util.List;

class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.MyViewHolder> {
    private LayoutInflater inflater;
    /**
     * Starts as an empty list, which the constructor replaces; passing null data would make
     * getItemCount throw.
     */
    private List<MenuItems.Menu> data = Collections.emptyList();
    public int selectedItem = 0;
    private Context mContext;

    NavigationDrawerAdapter(Context context, List<MenuItems.Menu> data) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.nav_drawer_row, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // E.g. a menu named "Wallet" shows as "• Wallet".
        holder.txtTitle.setText("\u2022 " + data.get(position).name);
        holder.txtTitle.setTypeface(Utils.font, Typeface.BOLD);
        if (selectedItem == position) {
            holder.txtTitle.setTextColor(ContextCompat.getColor(mContext, R.color.colorBlack));
        }else{
            holder.txtTitle.setTextColor(ContextCompat.getColor(mContext, R.color.colorWhite));
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView txtTitle;

        MyViewHolder(View itemView) {
            super(itemView);
            // The holder looks up the title view once, so binding does not search the row again.
            txtTitle = itemView.findViewById(R.id.txtTitle);
        }
    }
}
