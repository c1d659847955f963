package com.zennovio;

import static org.junit.Assert.assertTrue;

import com.zennovio.menu.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherReachesHomeWithTheBalance() {
        MainActivity main = Device.start();
        String screen = Device.text(main);
        System.out.println(screen);
        assertTrue(screen, screen.contains("120.50"));
    }
}
