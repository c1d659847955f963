package com.zennovio;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.zennovio.menu.MainActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, as a phone starts the app (not part of the normal test run): the backend
 * replacement comes up, Init is launched on the seeded user's phone, the permission prompt is
 * allowed, and once MainActivity shows the Earn More list with its pictures a picture of the
 * screen is written to target/start.png and the texts on the screen are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity main = Device.start();
        GridView apps = (GridView) main.findViewById(R.id.gridView);
        ViewGroup adStrip = (ViewGroup) main.findViewById(R.id.adView);
        // Only the grid's current children are checked, plus the first child of the ad strip.
        Device.waitFor("the pictures", () -> {
            for (int i = 0; i < apps.getChildCount(); i++) {
                if (!loaded((ImageView) apps.getChildAt(i).findViewById(R.id.imageViewIcon))) return false;
            }
            return loaded((ImageView) adStrip.getChildAt(0));
        });
        // the pictures' fade-in ends and the blinking strip is at its brightest
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        View screen = main.getWindow().getDecorView();
        // At w360dp-h640dp and xhdpi (2 px per dp) the screen is 720 by 1280 px. The bitmap takes
        // the decor view's size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the stream fails if target/ is not
        // there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screen (picture: target/start.png) ----");
        System.out.println(Device.text(main));
    }

    /** Picasso has put the picture it fetched in the view. */
    private static boolean loaded(ImageView view) {
        // A drawable of any other class, or none, counts as not yet loaded.
        return view.getDrawable() != null && view.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }
}
