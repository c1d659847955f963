/*
 * Checks the Support screens of MainActivity under Robolectric against the backend. A ticket is
 * refused with a toast until a title is picked and a description typed, and is then raised and
 * opened in SupportAnswerActivity as pending. Support History lists the solved and pending tickets
 * and opens each. The last test leaves and reopens the history screen. raise and pickTitle are the
 * shared steps that fill in the form.
 */
package com.zennovio.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.zennovio.Device;
import com.zennovio.R;
import com.zennovio.menu.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    private static void pickTitle(MainActivity main, String title) {
        Device.find(main.findViewById(R.id.txtTitle), "Select the Title").performClick();
        Device.waitFor("the titles", () -> true);
        // Expects the tap above to have opened the newest dialog, the title list, and taps the
        // entry whose text is the title.
        Device.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title).performClick();
    }

    /** Raises a ticket through the Support screen and opens the answer screen it starts. */
    private static SupportAnswerActivity raise(MainActivity main, String question) {
        Device.openRow(main, "Support");
        // Opening Support must leave a dialog up, or getLatestDialog() gives null and isShowing()
        // throws; the form is used only once that dialog has closed.
        Device.waitFor("the titles", () -> !ShadowDialog.getLatestDialog().isShowing());
        pickTitle(main, "Task not credited");
        ((EditText) main.findViewById(R.id.etDescription)).setText(question);
        main.findViewById(R.id.txtRequest).performClick();
        return Device.next(main, SupportAnswerActivity.class);
    }

    @Test
    public void ticketNeedsTitleAndDescriptionThenOpensAsPending() {
        MainActivity main = Device.start();
        Device.openRow(main, "Support");
        Device.waitFor("the titles", () -> !ShadowDialog.getLatestDialog().isShowing());

        // Each empty field stops the request with its own toast, the title checked before the
        // description, and neither attempt starts an activity.
        main.findViewById(R.id.txtRequest).performClick();
        assertEquals("Please select the Title", ShadowToast.getTextOfLatestToast());
        pickTitle(main, "Payment");
        assertTrue(Device.text(main).contains("Payment"));
        main.findViewById(R.id.txtRequest).performClick();
        assertEquals("Please Enter the Description", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).peekNextStartedActivity());

        SupportAnswerActivity answer = raise(main, "My install was not credited");
        String screen = Device.text(answer);
        assertTrue(screen, screen.contains("Your Query is Pending...!!!"));
        assertTrue(screen, screen.contains("My install was not credited"));
        assertTrue(screen, screen.contains("We are working hard to solve your issue"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void historyListsTheTicketsAndOpensSolvedAndPending() {
        String question = "Where is my referral bonus?";
        raise(Device.start(), question);

        // A fresh MainActivity, since raise left the first one finishing; the history must come
        // from the server's copy of the ticket, not from the first screen.
        MainActivity main = Device.start();
        Device.openRow(main, "Support History");
        Device.waitFor("the tickets", () -> Device.text(main).contains(question));
        String screen = Device.text(main);
        // The answered ticket shows an Answer line and Solved; the one just raised has no answer
        // yet, so Pending follows its question straight away.
        assertTrue(screen, screen.contains("Question When is my balance paid out?\nAnswer Payouts are made every Monday.\nYour query is Solved"));
        assertTrue(screen, screen.contains("Question " + question + "\nYour query is Pending"));

        ((View) Device.find(main.getWindow().getDecorView(), "Question When is my balance paid out?").getParent()).performClick();
        screen = Device.text(Device.next(main, SupportAnswerActivity.class));
        assertTrue(screen, screen.contains("TKT1001") && screen.contains("Your Query is Solved...!!!"));

        ((View) Device.find(main.getWindow().getDecorView(), "Question " + question).getParent()).performClick();
        assertTrue(Device.text(Device.next(main, SupportAnswerActivity.class)).contains("Your Query is Pending...!!!"));
    }

    @Test
    public void historyLetsGoOfItsScreenAndOutlivesItsActivity() {
        MainActivity main = Device.start();
        Device.openRow(main, "Support History");
        Device.waitFor("the tickets", () -> Device.text(main).contains("Your query is Solved"));
        Device.openRow(main, "Earn More");
        assertEquals(0, Device.screenReceivers());
        // Device.leftWhileStalled gets two steps in this order: Support History is opened again,
        // then main is destroyed.
        Device.leftWhileStalled(() -> Device.openRow(main, "Support History"), () -> Device.destroy(main));
    }
}
