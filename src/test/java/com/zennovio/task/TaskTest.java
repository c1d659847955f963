/*
 * Runs the impression and install tasks of TaskActivity under Robolectric against the backend.
 * open starts MainActivity and the task row, and start taps start and waits for the task in
 * ViewTaskActivity. After every task, returnResult must hand the finished screen's result back to
 * TaskActivity. A success raises the counters and the balance, a failure only the fail counter,
 * and install tasks stop at the daily limit.
 */
package com.zennovio.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennovio.Device;
import com.zennovio.R;
import com.zennovio.Utils;
import com.zennovio.menu.MainActivity;

import java.math.BigDecimal;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    private static TaskActivity open(String row) {
        MainActivity main = Device.start();
        Device.openRow(main, row);
        TaskActivity task = Device.next(main, TaskActivity.class);
        // The counters show text starting with "-" until the server's numbers arrive; number()
        // uses Integer.parseInt, which throws on such text.
        Device.waitFor("the counters", () -> !count(task, R.id.txtTotalImpression).startsWith("-"));
        return task;
    }

    private static String count(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int number(Activity activity, int id) {
        return Integer.parseInt(count(activity, id));
    }

    /** Taps start and waits for the task screen to get its task. */
    private static ViewTaskActivity start(TaskActivity task) {
        task.findViewById(R.id.imageViewStart).performClick();
        ViewTaskActivity view = Device.next(task, ViewTaskActivity.class);
        Device.waitFor("the task", () -> !count(view, R.id.txtMessage).isEmpty());
        return view;
    }

    /** The task screen has finished: its result goes back to the task list. */
    private static void returnResult(TaskActivity task, ViewTaskActivity view) {
        assertTrue(view.isFinishing());
        ShadowActivity shadow = shadowOf(view);
        // Robolectric does not pass a finished activity's result to its caller. receiveResult
        // matches the request by the screen's intent and delivers the result code and data that
        // ViewTaskActivity set.
        shadowOf(task).receiveResult(view.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void impressionRunsOutTheTimerForACreditAndBackCountsAFailure() {
        TaskActivity task = open("Impression Task");
        assertEquals("Impression Task", count(task, R.id.txtName));
        int total = number(task, R.id.txtTotalImpression);
        int success = number(task, R.id.txtSuccessImpression);
        int fail = number(task, R.id.txtFailImpression);
        // Kept as a BigDecimal, whose equals also compares scale. For example, 10.00 plus 0.50
        // gives 10.50, which equals new BigDecimal("10.50") but not "10.5", so the balance text
        // needs two decimals.
        BigDecimal balance = new BigDecimal(Utils.balance);

        ViewTaskActivity view = start(task);
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutTimer).getVisibility());
        // Moves the paused main looper six seconds on; the impression timer has to run out within
        // that time for the screen to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        returnResult(task, view);
        Device.waitFor("the credit", () -> number(task, R.id.txtSuccessImpression) == success + 1);
        assertEquals(total + 1, number(task, R.id.txtTotalImpression));
        assertEquals(balance.add(new BigDecimal("0.50")), new BigDecimal(count(task, R.id.txtBalance)));
        assertTrue(Device.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Task done, your account is credited"));

        view = start(task);
        Device.pressBack(view);
        returnResult(task, view);
        Device.waitFor("the failure", () -> number(task, R.id.txtFailImpression) == fail + 1);
        assertEquals(success + 1, number(task, R.id.txtSuccessImpression));
        // Utils.balance still holds only the one credit: a task ended by back counts a failure and
        // pays nothing.
        assertEquals(balance.add(new BigDecimal("0.50")), new BigDecimal(Utils.balance));

        Device.destroy(task);
        assertEquals(0, Device.screenReceivers());
    }

    @Test
    public void installFromTheFullScreenAdIsCreditedUntilTheDayIsComplete() {
        TaskActivity task = open("Install Task");
        int success = number(task, R.id.txtSuccessInstall);
        BigDecimal balance = new BigDecimal(Utils.balance);

        ViewTaskActivity view = start(task);
        TextView fullScreen = (TextView) view.findViewById(R.id.txtFullScreen);
        assertEquals(View.VISIBLE, fullScreen.getVisibility());
        fullScreen.performClick();
        Device.waitFor("the full-screen ad", () -> ViewTaskActivity.isClickedOnInterstitial);
        View ad = ShadowDialog.getLatestDialog().getWindow().getDecorView();

        // Clears earlier toasts, so the latest toast stays null until the install gives a new one,
        // and the wait below sees only that one.
        ShadowToast.reset();
        Device.install("com.example.advertised");
        Device.waitFor("the credit", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Task done, your account is credited", ShadowToast.getTextOfLatestToast());
        assertEquals(balance.add(new BigDecimal("2.00")), new BigDecimal(Utils.balance));

        Device.find(ad, "Close").performClick();
        // The dialog's dismiss listener, which reports onAdClosed, runs from a queued message;
        // idle() lets it run before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        returnResult(task, view);
        Device.waitFor("the counters again", () -> number(task, R.id.txtSuccessInstall) == success + 1);

        view = start(task);
        // BackendServer.task picks the full-screen ad when the user's totalInstall is even. The
        // first task showed it, and the one install counted since made totalInstall odd, so this
        // is a banner task.
        assertEquals(View.GONE, view.findViewById(R.id.txtFullScreen).getVisibility());
        int fail = number(task, R.id.txtFailInstall);
        ((ViewGroup) view.findViewById(R.id.adView1)).getChildAt(0).performClick();
        Device.pressBack(view);
        returnResult(task, view);
        Device.waitFor("the failed install", () -> number(task, R.id.txtFailInstall) == fail + 1);
        assertEquals(success + 1, number(task, R.id.txtSuccessInstall));

        view = start(task);
        // Every task BackendServer hands out counts toward its daily_limit, credited or not, so
        // backing out uses them up quickly. Ten tries bound the loop, and the check below fails if
        // the limit was not reached.
        for (int i = 0; i < 10 && !Device.text(view).contains("Come back tomorrow"); i++) {
            Device.pressBack(view);
            returnResult(task, view);
            view = start(task);
        }
        assertTrue(Device.text(view), Device.text(view).contains("You have completed today's install tasks."));
    }
}
