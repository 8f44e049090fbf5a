/*
 * A single JUnit run that starts the server in-process and follows the app from its launcher
 * screen to its main screen, then walks through four tabs. The launcher activity gets up to 300
 * rounds of 100 ms of main-looper time to start another activity, which is then built and set up
 * as the main screen. For each tab, the run clicks it and runs the looper for 3 s. It then prints
 * the texts found by a recursive walk of the visible views and saves a PNG of the window. TABS and
 * TAB_NAMES are parallel arrays, so their order must match.
 */
package com.talrevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.server.StandInServer;

/**
 * The README's start: plays the device launcher's part. It starts the stand-in server, starts the
 * manifest's launcher activity, lets the app run until it hands over to its main screen, then
 * prints what each tab shows and writes a screenshot of each tab to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Tab view ids, in the same order as TAB_NAMES. The index also numbers the screenshot files,
     * counting from 1.
     */
    private static final int[] TABS = {com.talrevel.deedau.R.id.tab_map, com.talrevel.deedau.R.id.tab_list,
            com.talrevel.deedau.R.id.tab_notice, com.talrevel.deedau.R.id.tab_me};
    private static final String[] TAB_NAMES = {"map", "list", "notice", "me"};

    @Test
    public void start() throws Exception {
        StandInServer.start();
        Context app = RuntimeEnvironment.getApplication();
        // The intent comes from the package manager, so the run starts whatever activity the
        // manifest marks as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity current = start(launch);
        System.out.println("started " + current.getClass().getName());
        Intent next = null;
        // Up to 300 rounds of 100 ms give about 30 s of looper time. Each round also sleeps 20 ms
        // of real time, about 6 s in all.
        for (int i = 0; i < 300 && next == null; i++) {
            run(100);
            next = shadowOf(current).getNextStartedActivity();
        }
        if (next == null) throw new AssertionError(current.getClass().getSimpleName() + " handed over to no screen");
        Activity main = start(next);
        System.out.println("started " + main.getClass().getName());
        // Peeked rather than taken, so an activity the main screen opened on top is only reported,
        // not started here.
        Intent onTop = shadowOf(main).peekNextStartedActivity();
        if (onTop != null) System.out.println("it opened on top: " + onTop.getComponent().getClassName());
        File screens = new File("target/screens");
        screens.mkdirs();
        for (int i = 0; i < TABS.length; i++) {
            main.findViewById(TABS[i]).performClick();
            // 30 rounds of 100 ms give each tab 3 s of looper time before it is read and drawn.
            for (int j = 0; j < 30; j++) run(100);
            View root = main.getWindow().getDecorView();
            StringBuilder text = new StringBuilder();
            visibleText(root, text);
            System.out.println("== tab " + TAB_NAMES[i] + ":" + text);
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // Files are named like 1-map.png, numbered in tab order.
            File file = new File(screens, (i + 1) + "-" + TAB_NAMES[i] + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screenshot " + file);
        }
    }

    private static Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets the app's main looper run for the given time while the network threads work. */
    private static void run(long millis) throws InterruptedException {
        // idleFor advances the main looper's clock and runs the tasks that fall due. The short
        // real sleep gives background threads time to post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(20);
    }

    private static void visibleText(View view, StringBuilder into) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit texts are TextViews too, so each non-empty one adds its text in square
        // brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) into.append(" [").append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) visibleText(((ViewGroup) view).getChildAt(i), into);
        }
    }
}
