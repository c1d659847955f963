/*
 * Hosts the drawer and a container, and maps each drawer position either to a fragment placed in
 * the container or to a TaskActivity started with a task kind. It opens on position 0 and tells
 * the drawer which row is shown. On resume it redraws the balance from Utils, and it rebuilds the
 * current screen when isDownloadCompleted is set. Back closes the drawer first, then sends any
 * other screen to position 0, and only leaves from there.
 */
package com.zennovio.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.zennovio.AboutFragment;
import com.zennovio.FragmentDrawer;
import com.zennovio.R;
import com.zennovio.Utils;
import com.zennovio.earnmore.EarnMoreFragment;
import com.zennovio.network.NetworkFragment;
import com.zennovio.news.NewsFragment;
import com.zennovio.status.TeamStatusFragment;
import com.zennovio.support.SupportFragment;
import com.zennovio.support.SupportHistoryFragment;
import com.zennovio.task.TaskActivity;

import java.util.List;

/**
 * The home screen: the balance in the toolbar, the drawer and the screen of the chosen row.
 */
public class MainActivity extends AppCompatActivity implements FragmentDrawer.FragmentDrawerListener {
    /**
     * This is static, so the last fragment row shown survives this activity being recreated in the
     * same process. Rows 1 and 2 never become selected, because they return before the selection
     * is stored.
     */
    public static int selectedItem = 0;
    public static boolean isDownloadCompleted = false;
    /**
     * This is static so setActionBarBalance can be called without an activity reference. Each
     * onCreate replaces it.
     */
    private static TextView txtBalance;

    private DrawerLayout drawerLayout;
    private FragmentDrawer drawerFragment;
    /**
     * Same list and order as the drawer's, so position n names the row that was tapped.
     */
    private final List<MenuItems.Menu> menuItems = MenuItems.getMenuItems();

    public static void setActionBarBalance(Context context) {
        // The view is null before the first onCreate, and then the call does nothing.
        if (txtBalance != null) {
            txtBalance.setTypeface(Utils.font, Typeface.NORMAL);
            // For example, a balance of "0" shows as the rupee symbol, a space and 0.
            txtBalance.setText(context.getString(R.string.rupee_symbol) + " " + Utils.balance);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        txtBalance = findViewById(R.id.txtBalance);

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // syncState draws the toolbar's drawer icon to match whether the drawer is open or closed.
        toggle.syncState();

        drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setDrawerListener(this);

        // Must come after setDrawerListener, because displayView marks the shown row through the
        // drawer fragment.
        displayView(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActionBarBalance(this);
        // an app was credited while away: redraw the list so it shows as installed
        if (isDownloadCompleted) {
            // The flag is cleared before the rebuild, so the next resume does not rebuild again.
            isDownloadCompleted = false;
            displayView(selectedItem);
        }
    }

    @Override
    public void onDrawerItemSelected(int position) {
        // The drawer is closed before switching, so the new screen is not left under an open
        // drawer.
        drawerLayout.closeDrawer(GravityCompat.START);
        displayView(position);
    }

    private void displayView(int position) {
        Fragment fragment = null;
        // Positions follow the order in MenuItems. A position outside 0 to 8 matches no case and
        // changes nothing.
        switch (position) {
            case 0:
                fragment = new EarnMoreFragment();
                break;
            case 1:
                // Task rows open TaskActivity on top of this screen without changing the selected
                // row or the title, so Back from there returns to the screen that was showing.
                startTask("impression", position);
                return;
            case 2:
                startTask("install", position);
                return;
            case 3:
                fragment = new NetworkFragment();
                break;
            case 4:
                fragment = new TeamStatusFragment();
                break;
            case 5:
                fragment = new NewsFragment();
                break;
            case 6:
                fragment = new SupportFragment();
                break;
            case 7:
                fragment = new SupportHistoryFragment();
                break;
            case 8:
                fragment = new AboutFragment();
                break;
        }
        if (fragment != null) {
            selectedItem = position;
            drawerFragment.setSelectedItem(position);
            getSupportActionBar().setTitle(menuItems.get(position).name);
            // Entries pushed onto the back stack are popped first, so Back after the switch does
            // not bring back screens from the previous row.
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // commit is asynchronous, so the new fragment is added after this method returns.
            getSupportFragmentManager().beginTransaction().replace(R.id.container_body, fragment).commit();
        }
    }

    private void startTask(String task, int position) {
        Intent intent = new Intent(this, TaskActivity.class);
        intent.putExtra("task", task);
        // For example, position 1 sends the name "Impression Task".
        intent.putExtra("name", menuItems.get(position).name);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0
                && !(getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof EarnMoreFragment)) {
            // the screens go back to Earn More, and Earn More closes the app
            displayView(0);
        } else {
            // This is reached when the back stack has entries, and then it pops the top one. It is
            // also reached on Earn More, and then it finishes the activity.
            super.onBackPressed();
        }
    }
}
