package com.zennovio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zennovio.menu.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, as a phone starts the app (not part of the normal test run): the backend
 * replacement comes up, Init is launched on the seeded user's phone, the permission prompt is
 * allowed, and once MainActivity shows the Earn More list a picture of the screen is written to
 * target/start.png and the texts on the screen are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity main = Device.start();
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screen (picture: target/start.png) ----");
        System.out.println(Device.text(main));
    }
}
