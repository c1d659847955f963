/*
 * Tests the Earn More list on home: rows with their coins and logos, Try this app opening the
 * store link and remembering which app was tried, the swipe reload, the error for an empty or
 * stalled answer, and a one-time credit when the tried package is installed. The helpers logo and
 * tryApp find a row by the app name it shows.
 */
package com.zennovio.earnmore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zennovio.Device;
import com.zennovio.R;
import com.zennovio.Utils;
import com.zennovio.menu.MainActivity;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class EarnMoreTest {

    /** The colour of the logo on the row of that app. */
    private static int logo(MainActivity main, String name) {
        // Device.color reads the middle pixel of the logo's bitmap, and gives 0 while no bitmap is
        // shown.
        return Device.color((ImageView) Device.row(main, name).findViewById(R.id.imageViewIcon));
    }

    /** Taps "Try this app" on the row of that app. */
    private static Intent tryApp(MainActivity main, String name) {
        Device.find(Device.row(main, name), "Try this app").performClick();
        // The store link is opened for a result, so the intent is taken from the
        // started-for-result list.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    @Test
    public void appsShowAmountsTryOpensTheLinkAndSwipeReloadsWithInstalledRows() {
        MainActivity main = Device.start();
        String screen = Device.text(main);
        assertTrue(screen, screen.contains("Daily Planner\n10\nCoins\nTry this app"));
        // each app's own logo and the ad strip, as stubs/files/ holds them
        ImageView adStrip = (ImageView) ((ViewGroup) main.findViewById(R.id.adView)).getChildAt(0);
        // Each colour is the middle pixel of that app's stub logo, so the wait ends only once all
        // three logos and the ad strip have loaded.
        Device.waitFor("the pictures", () -> logo(main, "Daily Planner") == 0xff1e88e5 && logo(main, "Word Puzzle") == 0xff43a047
                && logo(main, "Fit Steps") == 0xfffb8c00 && adStrip.getDrawable() != null);

        Intent store = tryApp(main, "Daily Planner");
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.planner", store.getDataString());
        // Trying an app keeps its package, coins and id in static fields, so a later install of
        // that package can be credited.
        assertTrue(EarnMoreFragment.NewAppInstall);
        assertEquals("com.example.planner", EarnMoreFragment.clickedPackageName);
        assertEquals("10", EarnMoreFragment.earnMoreAmount);
        assertEquals("1", EarnMoreFragment.earnMoreId);

        // Word Puzzle is installed without being tried. After the swipe its row must read
        // Installed, while Daily Planner, tried but not installed, still offers the link.
        Device.install("com.example.wordpuzzle");
        ShadowToast.reset();
        Device.swipe(main);
        // The reload ends with a toast, so after the reset a non-null latest toast means the new
        // list has arrived.
        Device.waitFor("the list again", () -> ShadowToast.getTextOfLatestToast() != null);
        screen = Device.text(main);
        assertTrue(screen, screen.contains("Word Puzzle\n15\nCoins\nInstalled"));
        assertTrue(screen, screen.contains("Daily Planner\n10\nCoins\nTry this app"));
    }

    @Test
    public void aStalledOrEmptyAnswerEndsInTheErrorAndTheListLoadsAgain() {
        MainActivity main = Device.start();
        // An empty body must end in the error dialog; opening Earn More again must then load the
        // list normally.
        BackendServer.nextBody = "";
        Device.swipe(main);
        Device.waitFor("the error", () -> Device.dialogs().contains(Utils.exceptionErrorTitle + "\n" + Utils.exceptionErrorMessage));
        Device.openRow(main, "Earn More");
        Device.waitFor("the list", () -> Device.text(main).contains("Daily Planner\n10\nCoins"));

        // A swipe while the server holds its answer must give up with the error and leave no
        // Please wait dialog.
        Device.stalled(() -> Device.swipe(main));
    }

    @Test
    public void installOfTheTriedAppIsCreditedOnceAndNoOtherPackageIs() {
        MainActivity main = Device.start();
        // The balance as a decimal gives the expected value after a credit as before plus 20, e.g.
        // 50.00 becomes 70.00.
        BigDecimal before = new BigDecimal(Utils.balance);
        tryApp(main, "Fit Steps");
        ShadowToast.reset();

        // Installing some other package must credit nothing and keep the remembered package.
        Device.install("com.example.other");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("com.example.fitsteps", EarnMoreFragment.clickedPackageName);

        // Installing the tried package must credit its 20 coins, show the new balance in the
        // header and clear NewAppInstall.
        Device.install("com.example.fitsteps");
        Device.waitFor("the credit", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your Account Credited With 20 Coins. Thank You.", ShadowToast.getTextOfLatestToast());
        assertEquals(before.add(new BigDecimal("20")), new BigDecimal(Utils.balance));
        assertTrue(Device.text(main).contains("\u20b9 " + Utils.balance));
        assertFalse(EarnMoreFragment.NewAppInstall);

        // Trying and installing the same app a second time must be refused with the error toast
        // and leave the balance as it was.
        tryApp(main, "Fit Steps");
        Device.install("com.example.fitsteps");
        Device.waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast().startsWith("Something"));
        assertEquals("Something went wrong. Can't credit Coins to your account", ShadowToast.getTextOfLatestToast());
        assertEquals(before.add(new BigDecimal("20")), new BigDecimal(Utils.balance));
    }
}
