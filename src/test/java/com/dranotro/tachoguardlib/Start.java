package com.dranotro.tachoguardlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under its host here, Robolectric (run by the README's start command, not by the
 * tests): launches ABActivity with the real EUTimerService, lets it tick, prints what the first
 * screen shows and writes a PNG of the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {

    @Test
    public void start() throws Exception {
        ABActivity activity = AppHost.startApp(Integer.getInteger("seconds", 5)).get();
        AppHost.tick(1);
        System.out.println("Title:  " + activity.getSupportActionBar().getTitle());
        System.out.println("Drawer: " + AppHost.texts(activity.findViewById(R.id.list_slidermenu)));
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                System.out.println("Page:   " + AppHost.texts(pager.getChildAt(i)));
            }
        }

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: target/start.png");
    }
}
