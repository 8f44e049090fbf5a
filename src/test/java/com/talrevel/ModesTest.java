/*
 * Robolectric tests of the map's modes: discover mode with its strip of notes, paging that asks
 * again after a failed page, chat mode with its popup input, and the first-run guide. Tests set
 * their device place through the deedau.location property, and atMyPlace waits until the map is
 * centred there. deviceBack clears the property after every test. State is read from statics of
 * DeeDauActivity, MapFragment and UserInfoKeeper, and the chat input is read from a private field
 * through reflection.
 */
package com.talrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.model.LatLng;
import com.talrevel.activity.DeeDauActivity;
import com.talrevel.activity.MapFragment;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.deedau.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ModesTest {
    /**
     * A random place in 21.0 to 21.5 north and 112.0 to 112.5 east, south-west of every place
     * MapTest uses, which start at 22.05 and 113.25.
     */
    private final double LAT = 21.0 + Math.random() * 0.5, LON = 112.0 + Math.random() * 0.5;

    /**
     * Unlike MapTest's helper it signs no one up; tests that need a user sign up after it.
     */
    private Activity atMyPlace() {
        System.setProperty("deedau.location", LAT + "," + LON);
        Activity main = App.launch();
        App.waitUntil("the map shows the device's place", () -> UserInfoKeeper.target != null
                && Math.abs(UserInfoKeeper.target.latitude - LAT) < 1e-9);
        return main;
    }

    @org.junit.After
    public void deviceBack() {
        System.clearProperty("deedau.location");
    }

    /** The main screen's chat input (a popup window, outside the screen's own views). */
    private static PopupWindow chatInput(Activity main) {
        try {
            // The input is a popup outside the view tree, so the test reads DeeDauActivity's
            // private field. A missing field fails the test.
            java.lang.reflect.Field field = DeeDauActivity.class.getDeclaredField("chatInput");
            field.setAccessible(true);
            return (PopupWindow) field.get(main);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void discoverModeFillsTheStripShowsBubblesAndOpensANote() {
        Activity main = atMyPlace();
        App.signUp(main, App.newMail(), "secret1");
        // Three notes 0.0005 degrees apart, going north from the device.
        for (int i = 0; i < 3; i++) Server.postNote(UserInfoKeeper.getToken(), "发现" + i, LAT + 0.0005 * i, LON, "scenery");
        App.click(main, R.id.tab_map);
        App.click(main, R.id.discover_mode_button);
        RecyclerView strip = DeeDauActivity.recyclerView;
        // The strip is expected to hold 4 items for these three notes.
        App.waitUntil("the strip fills", () -> strip.getVisibility() == View.VISIBLE && strip.getAdapter() != null
                && strip.getAdapter().getItemCount() == 4);
        assertEquals(MapFragment.MAP_MODE.MAP_MODE_DISCOVER, MapFragment.currentMode);
        assertEquals(View.GONE, main.findViewById(R.id.main_bottombar).getVisibility());
        // Bubbles are views inside the MapView, so any child counts.
        App.waitUntil("bubbles pop up on the map", () -> MapFragment.baiduMapView.getChildCount() > 0);

        // In this first session the first tap on a thumbnail selects it and the second opens the
        // note.
        View thumbnail = strip.getLayoutManager().findViewByPosition(1);
        thumbnail.performClick();
        thumbnail.performClick();
        assertTrue(App.started("com.talrevel.activity.DetailsActivity"));

        // Pressing the button again leaves discover mode: the bottom bar comes back and the strip
        // is hidden.
        App.click(main, R.id.discover_mode_button);
        App.waitUntil("the normal map is back", () -> main.findViewById(R.id.main_bottombar).getVisibility() == View.VISIBLE
                && strip.getVisibility() == View.GONE);
        assertEquals(MapFragment.MAP_MODE.MAP_MODE_NORMAL, MapFragment.currentMode);

        App.run(1500); // answers still on their way come before the user goes back to discover mode
        App.click(main, R.id.discover_mode_button);
        // Also waits for item 1 to be laid out, so the click below has a view to act on.
        App.waitUntil("the strip fills again", () -> strip.getVisibility() == View.VISIBLE && strip.getAdapter() != null
                && strip.getAdapter().getItemCount() == 4 && strip.getLayoutManager().findViewByPosition(1) != null);
        strip.getLayoutManager().findViewByPosition(1).performClick();
        assertFalse("a new session's first tap only selects", App.started("com.talrevel.activity.DetailsActivity"));
    }

    @Test
    public void discoverAsksForMoreNotesAgainAfterAFailedPage() {
        Activity main = atMyPlace();
        App.signUp(main, App.newMail(), "secret1");
        // 21 notes 0.0002 degrees apart; the first page shows 21 items for the page of twenty.
        for (int i = 0; i < 21; i++) Server.postNote(UserInfoKeeper.getToken(), "更多" + i, LAT + 0.0002 * i, LON, "scenery");
        App.click(main, R.id.tab_map);
        App.click(main, R.id.discover_mode_button);
        RecyclerView strip = DeeDauActivity.recyclerView;
        App.waitUntil("the strip fills with a page of twenty", () -> strip.getAdapter() != null && strip.getAdapter().getItemCount() == 21);
        App.run(1500);
        // Two rounds: the first fails the page request once, and the second only ends if the strip
        // asks again after that failure. Scrolling to the top and then to the second-last item
        // brings the strip's end into view. The wait ends once the failOnce property has been
        // cleared.
        for (int attempt = 0; attempt < 2; attempt++) {
            System.setProperty("deedau.server.failOnce", "/api/notes/v2");
            try {
                strip.scrollToPosition(0);
                App.run(200);
                strip.scrollToPosition(strip.getAdapter().getItemCount() - 2);
                App.waitUntil("the next page is asked for", () -> System.getProperty("deedau.server.failOnce") == null);
            } finally {
                // Cleared in any case, so a request that never came can't leave a failure set for
                // later tests.
                System.clearProperty("deedau.server.failOnce");
            }
            App.run(500);
        }
    }

    @Test
    public void mapChatShowsNearbyMessagesAndSendsOwnOnes() {
        Activity main = atMyPlace();
        App.signUp(main, App.newMail(), "secret1");
        // The other user stands 0.001 degrees north of the device and posts a message there.
        String other = Server.otherUser(App.newMail());
        Server.post("/api/update/location/", other, "lat=" + (LAT + 0.001) + "&lon=" + LON);
        Server.post("/api/chat/add/", other, "message=hello");
        App.click(main, R.id.tab_map);
        App.click(main, R.id.chat_mode_button);
        // Chat mode shows the popup at once.
        PopupWindow input = chatInput(main);
        assertTrue(input.isShowing());
        // The bubble may appear later, so each check taps 20 px above the other user's point. The
        // wait succeeds once OthersActivity has started.
        App.waitUntil("the other user's bubble shows", () -> {
            Point p = MapFragment.baiduMap.getProjection().toScreenLocation(new LatLng(LAT + 0.001, LON));
            long now = SystemClock.uptimeMillis();
            MapFragment.baiduMapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y - 20, 0));
            MapFragment.baiduMapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y - 20, 0));
            return App.started("com.talrevel.activity.OthersActivity");
        });

        // The popup's bar holds the text field at child 0 and the send button at child 1; sending
        // the empty field only shows the toast.
        ViewGroup bar = (ViewGroup) input.getContentView();
        ((Button) bar.getChildAt(1)).performClick();
        App.waitForToast("还是说点什么吧");
        ((EditText) bar.getChildAt(0)).setText("我在这儿");
        ((Button) bar.getChildAt(1)).performClick();
        // Listing chat over the whole globe from time 0 finds the message wherever the device is.
        App.waitUntil("the message reaches the server", () -> Server.get("/api/chat/list/?latFrom=-90&latTo=90&lonFrom=-180&lonTo=180&startTime=0", other)
                .contains("我在这儿"));

        // Dismissing the popup must bring the map back to normal mode.
        input.dismiss();
        App.run(200);
        assertEquals(MapFragment.MAP_MODE.MAP_MODE_NORMAL, MapFragment.currentMode);
    }

    @Test
    public void firstRunGuideLeadsThroughTheModesOnce() {
        // The launch opens the guide at its first tip.
        Activity main = App.launch();
        Activity tip = App.next("com.talrevel.activity.UserGuideActivity");
        App.click(tip, R.id.discover_mode_button);
        App.waitUntil("discover mode", () -> MapFragment.currentMode == MapFragment.MAP_MODE.MAP_MODE_DISCOVER);
        App.run(500);
        // Each mode button on the main screen opens the guide again at the next tip, 1 and then 2,
        // carried in selectedTips.
        App.click(main, R.id.discover_mode_button);
        tip = App.next("com.talrevel.activity.UserGuideActivity");
        assertEquals(1, tip.getIntent().getIntExtra("selectedTips", 0));
        App.click(tip, R.id.chat_mode_button);
        App.waitUntil("chat mode", () -> MapFragment.currentMode == MapFragment.MAP_MODE.MAP_MODE_CHAT);
        App.click(main, R.id.chat_mode_button);
        tip = App.next("com.talrevel.activity.UserGuideActivity");
        assertEquals(2, tip.getIntent().getIntExtra("selectedTips", 0));
        App.click(tip, R.id.filter_all_button);
        // The filter screen is built and destroyed directly. After it the first run must be marked
        // over.
        org.robolectric.Robolectric.buildActivity(com.talrevel.activity.FilterMenuActivity.class).setup().destroy();
        assertFalse(DeeDauActivity.isFirstRun);

        App.started("");
        // A second launch must not show the guide.
        App.launch();
        assertFalse(App.started("com.talrevel.activity.UserGuideActivity"));
    }
}
