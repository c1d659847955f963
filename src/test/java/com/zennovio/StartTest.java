/*
 * Robolectric tests of the app's start: the launcher path from Init through SplashScreen to
 * MainActivity, a new user for an unknown IMEI, a phone without a device id, refused permissions,
 * and the drawer and About screens. Most tests begin with Device.start or Device.splash, which
 * restart the backend replacement and reset the app's static fields before launching Init.
 */
package com.zennovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.zennovio.earnmore.EarnMoreFragment;
import com.zennovio.menu.MainActivity;
import com.zennovio.network.NetworkFragment;
import com.zennovio.news.NewsFragment;
import com.zennovio.status.TeamStatusFragment;
import com.zennovio.support.SupportFragment;
import com.zennovio.support.SupportHistoryFragment;
import com.zennovio.task.TaskActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesHomeAndTheDrawerOpensEveryScreen() {
        MainActivity main = Device.start();
        // The API base and user id 1 are what the start on the seeded IMEI leaves in Init and
        // Utils.
        assertEquals("https://api.example/epay_money/api/", Init.API_PATH);
        assertEquals("1", Utils.userId);
        // Home shows the current balance after a rupee sign.
        assertTrue(Device.text(main).contains("\u20b9 " + Utils.balance));
        assertTrue(Device.shown(main) instanceof EarnMoreFragment);

        // Each pair is a drawer row name and the fragment class it must put in the body. The row
        // name must also become the action bar title. Earn More comes last, so the loop ends back
        // on home.
        Object[][] rows = {{"Network", NetworkFragment.class}, {"Team Status", TeamStatusFragment.class},
                {"News", NewsFragment.class}, {"Support", SupportFragment.class},
                {"Support History", SupportHistoryFragment.class}, {"About", AboutFragment.class},
                {"Earn More", EarnMoreFragment.class}};
        for (Object[] row : rows) {
            Device.openRow(main, (String) row[0]);
            assertEquals(row[1], Device.shown(main).getClass());
            assertEquals(row[0], main.getSupportActionBar().getTitle());
        }

        // Task rows start TaskActivity instead of swapping a fragment. The task extra tells it
        // which kind of task, and the name extra carries the row name.
        Device.openRow(main, "Impression Task");
        Intent task = shadowOf(main).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), task.getComponent().getClassName());
        assertEquals("impression", task.getStringExtra("task"));
        assertEquals("Impression Task", task.getStringExtra("name"));
        Device.openRow(main, "Install Task");
        assertEquals("install", shadowOf(main).getNextStartedActivity().getStringExtra("task"));
    }

    @Test
    public void aNewDeviceGetsANewUserThatItKeeps() {
        // This IMEI is not seeded, so the start must create a user with a new id and a balance of
        // 0.00. A second start on the same IMEI must find that user again rather than create
        // another.
        Device.start("490154203237518");
        String newUser = Utils.userId;
        assertNotEquals("1", newUser);
        assertEquals("0.00", Utils.balance);
        Device.start("490154203237518");
        assertEquals(newUser, Utils.userId);
    }

    @Test
    public void aPhoneWithoutDeviceIdGetsTheErrorDialogAndStays() {
        // A null device id must end in the exception error dialog, with the splash starting no
        // further activity.
        SplashScreen splash = Device.splash(null);
        Device.waitFor("the error", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Device.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(Utils.exceptionErrorTitle));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void refusedPermissionsStopTheStartAndForeverRefusedOpenSettings() {
        // Init is built directly, without Device.splash, so only its own permission handling is
        // exercised.
        Init init = Robolectric.buildActivity(Init.class).setup().get();
        ShadowActivity.PermissionsRequest prompt = shadowOf(init).getLastRequestedPermission();
        // The permission request shows up as a started activity with the platform's request
        // action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(init).getNextStartedActivity().getAction());
        int[] refused = new int[prompt.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // With the rationale true for every permission, the denial is a plain one: Init must
        // neither go on nor open settings.
        for (String permission : prompt.requestedPermissions) {
            shadowOf(init.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        init.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, refused);
        assertNull(shadowOf(init).getNextStartedActivity());

        // Once the first permission's rationale is false, the denial counts as forever, and Init
        // must open its own app details page in the system settings.
        shadowOf(init.getPackageManager()).setShouldShowRequestPermissionRationale(prompt.requestedPermissions[0], false);
        init.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, refused);
        Intent settings = shadowOf(init).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.zennovio", settings.getDataString());
    }

    @Test
    public void aboutShowsNameVersionAndYears() {
        MainActivity main = Device.start();
        Device.openRow(main, "About");
        String screen = Device.text(main);
        assertTrue(screen, screen.contains("Rewards\n"));
        assertTrue(screen, screen.contains("Version 1.0.0"));
        assertTrue(screen, screen.contains("\u00a92016-2017 Rewards"));

        // Back from About must return to Earn More, reset MainActivity.selectedItem to 0, and
        // leave no screen receiver registered.
        Device.pressBack(main);
        assertTrue(Device.shown(main) instanceof EarnMoreFragment);
        assertEquals(0, MainActivity.selectedItem);
        assertEquals(0, Device.screenReceivers());
    }
}
