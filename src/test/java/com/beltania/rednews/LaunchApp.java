/*
 * Runs the app from SplashActivity to NavActivity's home tab in a single Robolectric test. It
 * waits for the splash to finish, then for any visible article list to have rows, then for a
 * further 1.5 seconds. At each of the two screens, show walks the window's view tree, prints the
 * visible text and draws the decor view into a PNG under target/.
 */
package com.beltania.rednews;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.beltania.kuaibao.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;

/**
 * Starts the app as a user does, against the news server stand-in: the splash screen, then the
 * home tab. Prints what each screen shows and saves a PNG of it under target/.
 * Run: mvn -q test -Dtest=LaunchApp
 */
public class LaunchApp extends AppHarness {

    @Test
    public void launch() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash, "splash");
        waitFor("the splash screen to open the home tab", () -> splash.isFinishing());
        final Activity nav = follow(splash, NavActivity.class);
        waitFor("the home tab's articles", () -> {
            // The wait ends as soon as any one list with this id under the decor view has rows.
            for (View list : shown(nav.getWindow().getDecorView(), R.id.listView_record_list)) {
                if (((ListView) list).getAdapter().getCount() > 0) {
                    return true;
                }
            }
            return false;
        });
        // The loading cover goes after a second; the images arrive in the background.
        long end = System.currentTimeMillis() + 1500;
        waitFor("the loading cover to go and the images to load", () -> System.currentTimeMillis() > end);
        show(nav, "home");
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        dump(root, text);
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:" + text);
        // The bitmap takes the decor view's laid-out size, so the screen must already be laid out;
        // createBitmap throws if the width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String path = "target/screen-" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + path);
    }

    private static void dump(View v, StringBuilder out) {
        // isShown is false for a hidden view and for everything under a hidden ancestor. Returning
        // here skips the whole subtree, so only visible text is printed.
        if (!v.isShown()) {
            return;
        }
        // TextViews with empty text add nothing; each non-empty text goes on its own indented
        // line.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("\n  ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
