package org.belrito.iris.launch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.testing.AppDriver;
import org.belrito.iris.testing.StandIns;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Run by Launcher, not by the test suite: starts the stand-ins, signs in and shows the home
 * screen, printing what it shows and saving a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void show() throws Exception {
        StandIns standIns = new StandIns(new File(System.getProperty("start.xsi")),
                new File(System.getProperty("start.ums")));
        System.out.println("XSI stand-in: " + standIns.xsiAddress());
        System.out.println("UMS stand-in: " + standIns.ums.getBaseUrl());
        try {
            HomeScreenActivity home = AppDriver.signIn(standIns, System.getProperty("start.user"),
                    System.getProperty("start.password"));
            View screen = home.getWindow().getDecorView();
            System.out.println("The home screen shows:");
            print(screen, "  ");
            // The bitmap takes the decor view's laid-out size; a width or height of 0 makes
            // createBitmap throw IllegalArgumentException.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            File png = new File(System.getProperty("start.png"));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            standIns.stop();
        }
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Every text prints at the same indent, because the recursion passes the indent on
        // unchanged.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
