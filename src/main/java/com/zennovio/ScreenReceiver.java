package com.zennovio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The user is off the app once the screen goes off.
 */
public class ScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            // Only the screen-off action clears the flag. Any other action is ignored.
            Utils.isClickable = false;
        }
    }
}
