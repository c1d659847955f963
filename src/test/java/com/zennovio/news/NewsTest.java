/*
 * Drives the News screen under Robolectric. The list shows both items and their photos, and a
 * tapped row opens NewsReadFragment with just that item. Back brings NewsFragment back. A swipe
 * then reloads the list without changing Device.requestThreads(), and opening Earn More leaves no
 * screen receivers.
 */
package com.zennovio.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zennovio.Device;
import com.zennovio.R;
import com.zennovio.menu.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /** The colour of the photo that the view shows, as stubs/files/news/ holds it. */
    private static int photo(View view) {
        return Device.color((ImageView) view.findViewById(R.id.imageView));
    }

    @Test
    public void newsListOpensAnItemAndBackBringsTheListBack() {
        MainActivity main = Device.start();
        Device.openRow(main, "News");
        Device.waitFor("the news", () -> Device.text(main).contains("New apps to try"));
        assertTrue(Device.text(main).contains("Weekend bonus\nEvery install task done this weekend earns double coins."));
        ListView list = (ListView) main.findViewById(R.id.listView);
        // getChildAt indexes the ListView's laid-out child views, so 0 and 1 are the first two
        // rows on screen, not adapter positions.
        Device.waitFor("the photos", () -> photo(list.getChildAt(0)) == 0xff8e24aa && photo(list.getChildAt(1)) == 0xff00897b);

        Device.row(main, "New apps to try").performClick();
        Device.waitFor("the item", () -> Device.shown(main) instanceof NewsReadFragment);
        String screen = Device.text(main);
        assertTrue(screen, screen.contains("New apps to try\nThree new apps are waiting in Earn More."));
        assertTrue(screen, !screen.contains("Weekend bonus"));
        // 0xff00897b is the colour the list showed in its second row, so the read screen must
        // carry the photo of the item that was opened.
        Device.waitFor("the photo", () -> photo(Device.shown(main).getView()) == 0xff00897b);

        Device.pressBack(main);
        assertTrue(Device.shown(main) instanceof NewsFragment);
        screen = Device.text(main);
        assertTrue(screen, screen.contains("Weekend bonus") && screen.contains("New apps to try"));

        // Counted before the swipe, so the check after it compares with the threads already there
        // rather than with a fixed number.
        long requestThreads = Device.requestThreads();
        Device.swipe(main);
        Device.waitFor("the news again", () -> !Device.dialogs().contains("Please wait..."));
        assertEquals(requestThreads, Device.requestThreads());
        Device.openRow(main, "Earn More");
        assertEquals(0, Device.screenReceivers());
    }
}
