/*
 * Stand-in for the ad service (no ad network is reached here): only the members the app calls.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(50);
    /**
     * SMART_BANNER has a fixed 60 dp height here, unlike the SDK, where its height follows the
     * screen.
     */
    public static final AdSize SMART_BANNER = new AdSize(60);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
