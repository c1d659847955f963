package com.zennovio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the user leaves through the home key or the recent-apps key, which the
 * system announces by closing its dialogs. Only the screen that started watching last is told.
 */
public class HomeWatcher {
    private final Context mContext;
    private final IntentFilter mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    private OnHomePressedListener mListener;
    // the one receiver the app holds registered; each watch replaces the last
    static BroadcastReceiver receiver;

    public HomeWatcher(Context context) {
        mContext = context;
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        mListener = listener;
    }

    public void startWatch() {
        // The application context lets the receiver outlive the screen that started the watch. The
        // static field is how the next watch finds it to unregister it.
        Context app = mContext.getApplicationContext();
        // Unregistering first keeps one receiver at most, so only the last watcher's listener is
        // told.
        if (receiver != null) {
            app.unregisterReceiver(receiver);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Dialog closes without a "reason" extra, or with any other reason, are ignored.
                String reason = intent.getStringExtra("reason");
                if (mListener == null || reason == null) {
                    return;
                }
                if (reason.equals("homekey")) {
                    mListener.onHomePressed();
                } else if (reason.equals("recentapps")) {
                    mListener.onHomeLongPressed();
                }
            }
        };
        app.registerReceiver(receiver, mFilter);
    }

    public interface OnHomePressedListener {
        void onHomePressed();

        void onHomeLongPressed();
    }
}
