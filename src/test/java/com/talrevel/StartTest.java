/*
 * Robolectric tests of app start. Launching must reach DeeDauActivity with its four tab fragments,
 * and a later start must show the background image saved by the first one. Other checks cover
 * pressing back on the first screen, and a start during which the background request fails once.
 * That failure is set through a system property and cleared in finally.
 */
package com.talrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talrevel.activity.DeeDauActivity;
import com.talrevel.deedau.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesTheMainScreenAndTheSecondStartShowsTheServersBackground() {
        Activity main = App.launch();
        assertTrue(main instanceof DeeDauActivity);
        java.util.Set<String> tabs = new java.util.HashSet<>();
        for (androidx.fragment.app.Fragment f : ((DeeDauActivity) main).getSupportFragmentManager().getFragments()) {
            tabs.add(f.getClass().getSimpleName());
        }
        // Compared by simple class name with containsAll, so extra fragments are allowed. The
        // set's text serves as the failure message.
        assertTrue(tabs.toString(), tabs.containsAll(java.util.Arrays.asList("MapFragment", "ListFragment", "NoticeFragment", "UserInfoFragment")));
        File backgrounds = new File(main.getFilesDir(), "background");
        // Waits for exactly one file in the background folder. list() returns null while the
        // folder does not exist.
        App.waitUntil("the splash background is saved", () -> backgrounds.list() != null && backgrounds.list().length == 1);

        // A second launch through the launcher intent. The saved background must now be the first
        // child of the content view.
        Activity welcome = App.start(main.getPackageManager().getLaunchIntentForPackage(main.getPackageName()));
        App.waitUntil("the saved background shows", () -> {
            ViewGroup content = welcome.findViewById(android.R.id.content);
            return content.getChildAt(0) instanceof ImageView;
        });
        ImageView shown = (ImageView) ((ViewGroup) welcome.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(360, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        // The first screen must still hand over to the main screen after showing the saved
        // background.
        App.next("com.talrevel.activity.DeeDauActivity").findViewById(R.id.main_bottombar);
    }

    @Test
    public void backOnTheWelcomeScreenStartsNothingAndAnErrorPageDoesNotStopTheStart() {
        Activity main = App.launch();
        Intent launcher = main.getPackageManager().getLaunchIntentForPackage(main.getPackageName());
        App.started("");
        App.start(launcher).onBackPressed();
        // 6000 ms of looper time after back, so that a delayed start would have had time to happen
        // before the check.
        App.run(6000);
        assertFalse("the main screen stays closed", App.started("com.talrevel.activity.DeeDauActivity"));

        // The property names the path the server is to fail once. The finally block clears it so
        // it cannot carry into other tests.
        System.setProperty("deedau.server.failOnce", "/api/background/");
        try {
            App.start(launcher);
            App.next("com.talrevel.activity.DeeDauActivity");
        } finally {
            System.clearProperty("deedau.server.failOnce");
        }
    }
}
