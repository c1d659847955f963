package com.zennovio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.zennovio.earnmore.EarnMoreFragment;
import com.zennovio.menu.MainActivity;
import com.zennovio.menu.MenuItems;
import com.zennovio.task.ViewTaskActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/**
 * The host's part in the tests: the backend replacement, a phone with the seeded user's IMEI,
 * the launcher start, and waiting while the main looper works.
 */
public final class Device {
    /**
     * The IMEI the stub backend has a user for. StartTest expects userId "1" from it.
     */
    public static final String IMEI = "358240051111110";
    /**
     * Controllers of the activities that next brought up, so destroy can drive their lifecycle.
     * Cleared on each new start.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    private Device() {
    }

    private static void startServer() {
        try {
            // Serves the answers under "stubs". A checked failure becomes unchecked, so callers
            // need no throws clause.
            BackendServer.start("stubs");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets time pass on the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // A real-time deadline. Each round advances the looper's clock by 20 ms, then sleeps 20 ms
        // so Volley's and the server's threads can answer.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The condition is checked only after an idle, so even one that already holds lets the
            // looper run once.
            if (condition.getAsBoolean()) return;
            // Checked after the condition, so a condition met in the last round still passes.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits for the activity to start one of the given class, and brings it up. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        ShadowActivity shadow = shadowOf(from);
        // A one-element array, since the lambda cannot assign a local.
        Intent[] started = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> {
            // Peeks first and takes the intent only when it is of the wanted class. Any other
            // started intent is taken and dropped, so the next one comes into view.
            Intent intent = shadow.peekNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                started[0] = shadow.getNextStartedActivity();
                return true;
            }
            if (intent != null) shadow.getNextStartedActivity();
            return false;
        });
        // setup takes the activity through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, started[0]).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The system ends the activity, as when the phone turns or needs its memory. */
    public static void destroy(Activity activity) {
        // Only for activities from next. For any other, remove gives null and this throws.
        controllers.remove(activity).pause().stop().destroy();
    }

    /** The phone of the seeded user, from the launcher to home. */
    public static MainActivity start() {
        return start(IMEI);
    }

    /** A phone with this IMEI: the launcher, the permission prompt allowed, then home. */
    public static MainActivity start(String imei) {
        MainActivity main = next(splash(imei), MainActivity.class);
        // Home counts as up once any visible text shows.
        waitFor("home list", () -> !text(main).isEmpty());
        return main;
    }

    /** A phone with this IMEI: the launcher, the permission prompt allowed, then the splash. */
    public static SplashScreen splash(String imei) {
        startServer();
        // a new app process: the app's static state starts over
        ViewTaskActivity.isClickedOnBanner = false;
        ViewTaskActivity.isClickedOnInterstitial = false;
        ApplicationInstallBroadcastReceiver.isSuccessfulInstall = false;
        EarnMoreFragment.NewAppInstall = false;
        MainActivity.selectedItem = 0;
        controllers.clear();
        // Stops the last run's queue so its dispatcher threads end; requestThreads counts them.
        if (Utils.requestQueue != null) Utils.requestQueue.stop();
        Utils.requestQueue = null;
        HomeWatcher.receiver = null;
        Application app = RuntimeEnvironment.getApplication();
        // Set before Init is built. A null IMEI is a phone without a device ID.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        Init init = Robolectric.buildActivity(Init.class).setup().get();
        // Null when Init asked for nothing.
        ShadowActivity.PermissionsRequest prompt = shadowOf(init).getLastRequestedPermission();
        if (prompt != null) {
            shadowOf(app).grantPermissions(prompt.requestedPermissions);
            // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every permission reads
            // as granted.
            init.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[prompt.requestedPermissions.length]);
        }
        return next(init, SplashScreen.class);
    }

    /** Opens the drawer and taps the row of that name. */
    public static void openRow(MainActivity main, String name) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // false opens and closes the drawer without the slide animation.
        drawer.openDrawer(GravityCompat.START, false);
        RecyclerView rows = (RecyclerView) drawer.findViewById(R.id.fragment_navigation_drawer);
        List<MenuItems.Menu> items = MenuItems.getMenuItems();
        // Scrolling brings the row into the list so it is bound before the search; find sees only
        // views in the tree.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).name.equals(name)) rows.scrollToPosition(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The drawer shows each name after a bullet and a space.
        find(drawer, "\u2022 " + name).performClick();
        // the drawer's closing slide ends
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment shown in the screen's body. */
    public static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    /**
     * Installs a package and delivers PACKAGE_ADDED to the receivers that the manifest declares
     * for it, as the system does (Robolectric's own delivery leaves out receivers with data).
     */
    public static void install(String packageName) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Receivers that filter on the package scheme need this data to match.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(added, 0);
        assertTrue("no receiver for " + added, !receivers.isEmpty());
        // Each receiver is a new instance from its no-argument constructor, called on this thread.
        // The looper then runs whatever it posted.
        for (ResolveInfo receiver : receivers) {
            try {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getConstructor().newInstance()).onReceive(app, added);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A private field of a view the app draws itself, as the screen would show it. */
    public static Object field(Object owner, String name) {
        try {
            // Only fields declared on the object's own class are found, not those of its
            // superclasses.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The colour at the middle of the picture that an image view shows, 0 while it shows none. */
    public static int color(ImageView view) {
        // Also 0 for any drawable that is not a bitmap, and for a transparent middle pixel.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The texts of the dialogs that show now. */
    public static String dialogs() {
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The shown list keeps dialogs after they close, so only those still showing are read.
            if (dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        }
        return String.join("\n", texts);
    }

    /**
     * Holds the server's answers while the action sends a request, as a network that stalls, until
     * the app gives up with its error dialog and no longer shows its progress dialog.
     */
    public static void stalled(Runnable action) {
        // An error dialog already shown before the action must not end the wait.
        Dialog before = ShadowDialog.getLatestDialog();
        whileHeld(() -> {
            action.run();
            waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() != before
                    && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(Utils.exceptionErrorTitle));
            assertFalse(dialogs().contains("Please wait..."));
        });
    }

    /**
     * Holds the server's answers while the first action sends a request and the second takes its
     * screen away, until the app gives up on the request.
     */
    public static void leftWhileStalled(Runnable send, Runnable leave) {
        boolean[] ended = {false};
        // The flag turns true when any request of this queue finishes, from any caller. The
        // listener stays added.
        Utils.getRequestQueue(RuntimeEnvironment.getApplication()).addRequestFinishedListener(request -> ended[0] = true);
        whileHeld(() -> {
            send.run();
            leave.run();
            waitFor("the request to end", () -> ended[0]);
        });
    }

    /** Runs the steps while the server holds its answers, and lets them go after. */
    private static void whileHeld(Runnable steps) {
        // While this is set, the server holds its answers. The finally releases and clears it even
        // when a step fails, so later steps are not blocked.
        BackendServer.hold = new CountDownLatch(1);
        try {
            steps.run();
        } finally {
            BackendServer.hold.countDown();
            BackendServer.hold = null;
        }
    }

    /** The swipe that reloads the screen. */
    public static void swipe(Activity activity) {
        // Calls the refresh listener directly, without a gesture or the spinner.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, "mListener")).onRefresh();
    }

    /** How many screen on/off receivers the app holds registered. */
    public static long screenReceivers() {
        // Counts ScreenReceiver instances registered on the application.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(registered -> registered.broadcastReceiver instanceof ScreenReceiver).count();
    }

    /** How many threads send Volley's requests. */
    public static long requestThreads() {
        // Counts across the whole JVM, including threads of queues that were not stopped.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    /** Back, as the key that the user presses. */
    public static void pressBack(Activity activity) {
        // Both halves of a press are sent, since the activity handles back on the key-up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts shown in the view tree, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    public static String text(Activity activity) {
        return String.join("\n", texts(activity.getWindow().getDecorView()));
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view hides its whole subtree. Empty texts are left out.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** The list row that shows this text, two levels above it. */
    public static View row(Activity activity, String text) {
        // Relies on the text sitting two levels below the row in the row's layout.
        return (View) find(activity.getWindow().getDecorView(), text).getParent().getParent();
    }

    /** The first visible view showing exactly this text. */
    public static TextView find(View root, String text) {
        TextView found = findOrNull(root, text);
        assertNotNull("no view shows " + text, found);
        return found;
    }

    static TextView findOrNull(View view, String text) {
        // Depth-first, matching the whole text exactly.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findOrNull(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
