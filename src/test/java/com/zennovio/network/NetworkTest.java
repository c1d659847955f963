/*
 * Tests the Network and Team Status screens. Network lists referrals with their status and a badge
 * count. A tap opens that referral's next level, and back returns to the first level without
 * adding request threads. Team Status shows totals and two rings whose progress and title are read
 * from private fields, and it must give up cleanly on a stalled server, even after its activity is
 * destroyed.
 */
package com.zennovio.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.zennovio.Device;
import com.zennovio.R;
import com.zennovio.menu.MainActivity;
import com.zennovio.progressbar.CircularProgressBarMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /** The text that drawing the row's badge draws. */
    private static String count(View row) {
        // A bare Canvas records draw calls in its Robolectric shadow. The badge draws its count as
        // text, so the first recorded text is the number, or empty when nothing was drawn.
        Canvas canvas = new Canvas();
        row.findViewById(R.id.imgTotal).draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        return drawn.getTextHistoryCount() == 0 ? "" : drawn.getDrawnTextEvent(0).text;
    }

    @Test
    public void referralsShowTheirStatusAndCountAndOpenTheNextLevel() {
        MainActivity main = Device.start();
        Device.openRow(main, "Network");
        Device.waitFor("the referrals", () -> Device.text(main).contains("Kiran"));
        String screen = Device.text(main);
        assertTrue(screen, screen.contains("Ravi\n9800000002\nThis User is Active"));
        assertTrue(screen, screen.contains("Meena\n9800000003\nThis User is Block"));
        assertTrue(screen, screen.contains("Kiran\n9800000004\nThis User is Pending"));
        assertEquals("4", count(Device.row(main, "Ravi")));
        assertEquals("1", count(Device.row(main, "Meena")));
        assertEquals("0", count(Device.row(main, "Kiran")));

        // Recorded here so the end can check that opening levels again added no request threads.
        long requestThreads = Device.requestThreads();
        Object dialogBefore = ShadowDialog.getLatestDialog();
        Device.row(main, "Kiran").performClick();
        // A condition that holds at once makes waitFor idle the looper one step, giving the tap
        // time to show a dialog or push a fragment if it were going to.
        Device.waitFor("nothing", () -> true);
        assertSame(dialogBefore, ShadowDialog.getLatestDialog());
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

        // Ravi's referrals replace the first level on screen, so Kiran's row must be gone.
        Device.row(main, "Ravi").performClick();
        Device.waitFor("Ravi's referrals", () -> Device.text(main).contains("Farhan"));
        screen = Device.text(main);
        assertTrue(screen, screen.contains("Arjun\nThis User is Active"));
        assertFalse(screen, screen.contains("Kiran"));
        assertEquals("1", count(Device.row(main, "Arjun")));

        // Back must bring the first level back inside the same NetworkFragment.
        Device.pressBack(main);
        screen = Device.text(main);
        assertTrue(screen, screen.contains("Kiran") && !screen.contains("Arjun"));
        assertTrue(Device.shown(main) instanceof NetworkFragment);
        Device.row(main, "Ravi").performClick();
        Device.waitFor("Ravi's referrals again", () -> Device.text(main).contains("Farhan"));
        assertEquals(requestThreads, Device.requestThreads());
    }

    @Test
    public void aStalledServerEndsTheNextLevelInTheError() {
        MainActivity main = Device.start();
        Device.openRow(main, "Network");
        Device.waitFor("the referrals", () -> Device.text(main).contains("Kiran"));
        Device.stalled(() -> Device.row(main, "Ravi").performClick());
    }

    @Test
    public void teamStatusShowsBothRingsAndTheCounts() {
        MainActivity main = Device.start();
        Device.openRow(main, "Team Status");
        Device.waitFor("the team", () -> Device.text(main).contains("User(s)"));
        String screen = Device.text(main);
        assertTrue(screen, screen.contains("Total 8 User(s)"));
        assertTrue(screen, screen.contains("4 Active"));
        assertEquals("4 Active", ((TextView) main.findViewById(R.id.txtActive)).getText().toString());
        assertEquals("2 Block", ((TextView) main.findViewById(R.id.txtBlock)).getText().toString());
        CircularProgressBarMain active = (CircularProgressBarMain) main.findViewById(R.id.progressBarActive);
        CircularProgressBarMain block = (CircularProgressBarMain) main.findViewById(R.id.progressBarBlock);
        // progress and title are private, so Device.field reads them: 4 active of 8 users is 50,
        // and 2 blocked of 8 is 25.
        assertEquals(50, Device.field(active, "progress"));
        assertEquals("50% Active", Device.field(active, "title"));
        assertEquals(25, Device.field(block, "progress"));
        assertEquals("25% Block", Device.field(block, "title"));

        Device.openRow(main, "Earn More");
        // Leaving Team Status must leave no screen receiver registered.
        assertEquals(0, Device.screenReceivers());
    }

    @Test
    public void teamStatusGivesUpOnAStalledServerAndOutlivesItsActivity() {
        MainActivity main = Device.start();
        // Opening Team Status while the server holds must end in the error dialog. After that, a
        // swipe whose activity is destroyed before the answer must still let the request end.
        Device.stalled(() -> Device.openRow(main, "Team Status"));
        Device.leftWhileStalled(() -> Device.swipe(main), () -> Device.destroy(main));
    }
}
