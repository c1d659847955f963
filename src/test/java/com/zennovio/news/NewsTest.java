package com.zennovio.news;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zennovio.Device;
import com.zennovio.menu.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Test
    public void newsListOpensAnItemAndBackBringsTheListBack() {
        MainActivity main = Device.start();
        Device.openRow(main, "News");
        Device.waitFor("the news", () -> Device.text(main).contains("New apps to try"));
        assertTrue(Device.text(main).contains("Weekend bonus\nEvery install task done this weekend earns double coins."));

        ((View) Device.find(main.getWindow().getDecorView(), "New apps to try").getParent().getParent()).performClick();
        Device.waitFor("the item", () -> Device.shown(main) instanceof NewsReadFragment);
        String screen = Device.text(main);
        assertTrue(screen, screen.contains("New apps to try\nThree new apps are waiting in Earn More."));
        assertTrue(screen, !screen.contains("Weekend bonus"));

        Device.pressBack(main);
        assertTrue(Device.shown(main) instanceof NewsFragment);
        screen = Device.text(main);
        assertTrue(screen, screen.contains("Weekend bonus") && screen.contains("New apps to try"));
    }
}
