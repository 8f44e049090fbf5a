/*
 * Robolectric tests drive the app's map screen end to end against the test server reached through
 * Server: photo markers and grid pins, the zoom buttons, locate-me, tag filters, place search, a
 * note's own map and the footprint map. Most tests start from mapWithNotes, which signs up a new
 * user at a grid place of the test's own, posts two notes into one cell of the visible map and
 * waits until the map lists exactly those two. The helpers read shared static state in
 * UserInfoKeeper, ListJson and MapFragment. Steps wait on that state before the next one acts on
 * it.
 */
package com.talrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.talrevel.activity.MapFragment;
import com.talrevel.config.ListJson;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.db.MapNoteInfo;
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
public class MapTest {
    /**
     * Counts test instances; JUnit makes a new instance for each test method, so each test's field
     * initialisers read the next value. LAT reads the counter before LON's places++ bumps it: at
     * places = 7, LAT = 22.05 + 0.1 * 2 = 22.25 and LON = 113.25 + 0.1 * (7 / 5) = 113.35. After
     * 25 tests the 5 by 5 grid of places repeats.
     */
    private static int places;
    /**
     * A place of this test's own, where the device is (the server keeps the notes of earlier tests): one of a grid
     * of places 0.1 degrees apart, each further than a screen's width from the others and from the other tests' places.
     */
    private final double LAT = 22.05 + 0.1 * (places % 5), LON = 113.25 + 0.1 * (places++ / 5 % 5);

    /**
     * A logged-in user with two notes in one grid cell of the map: a scenery note and, north-west
     * of it, a newer food note (the cell's photo marker).
     */
    private Activity mapWithNotes() {
        // Set before launch so the app starts at LAT, LON; the wait below checks that the map
        // centred there.
        System.setProperty("deedau.location", LAT + "," + LON);
        Activity main = App.launch();
        App.signUp(main, App.newMail(), "secret1");
        App.click(main, R.id.tab_map);
        App.waitUntil("the map shows the device's place", () -> UserInfoKeeper.screenLeftUp != null
                && Math.abs(UserInfoKeeper.target.latitude - LAT) < 1e-9);
        // The visible corners are not assumed to be ordered by direction, so min picks the south
        // and west edges and abs gives the span. A quarter of each span is one cell of a 4 by 4
        // grid over the screen.
        double south = Math.min(UserInfoKeeper.screenLeftUp.latitude, UserInfoKeeper.screenRightDown.latitude);
        double west = Math.min(UserInfoKeeper.screenLeftUp.longitude, UserInfoKeeper.screenRightDown.longitude);
        double cellLat = Math.abs(UserInfoKeeper.screenLeftUp.latitude - UserInfoKeeper.screenRightDown.latitude) / 4;
        double cellLon = Math.abs(UserInfoKeeper.screenLeftUp.longitude - UserInfoKeeper.screenRightDown.longitude) / 4;
        // The centre of the third row from the south and the second column from the west. The
        // notes sit 0.3 cell to either side of it, so both stay in that cell: in cell units their
        // latitudes are 2.2 and 2.8, inside 2 to 3.
        double lat = south + 2.5 * cellLat, lon = west + 1.5 * cellLon;
        Server.postNote(UserInfoKeeper.getToken(), "早上的海", lat - 0.3 * cellLat, lon + 0.3 * cellLon, "scenery");
        // Posted second, so the food note is the newer of the two.
        Server.postNote(UserInfoKeeper.getToken(), "路边的面馆", lat + 0.3 * cellLat, lon - 0.3 * cellLon, "food");
        // Asks the map to go back to the device's place, and the wait below requires exactly the
        // two new notes on it.
        App.click(main, R.id.map_location_button);
        App.waitUntil("the notes are on the map", () -> shown().equals(new java.util.HashSet<>(java.util.Arrays.asList("早上的海", "路边的面馆"))));
        App.run(1500);
        // The property is process-wide, so clearing it keeps later launches in the same JVM from
        // starting at this place.
        System.clearProperty("deedau.location");
        return main;
    }

    /** The notes the map shows now. */
    private static java.util.Set<String> shown() {
        java.util.Set<String> messages = new java.util.HashSet<>();
        // Null before the first load, which gives an empty set; the loop iterates a copy of the
        // list, a snapshot taken at this moment.
        if (ListJson.getCommonMapNotes() != null) {
            for (MapNoteInfo n : new java.util.ArrayList<>(ListJson.getCommonMapNotes())) messages.add(n.message);
        }
        return messages;
    }

    private static void tap(MapView map, LatLng at, int dx, int dy) {
        // The note's point on screen, shifted by dx, dy pixels; a negative dy lands above it. A
        // down and an up at the same spot 50 ms apart make a tap, and the 100 ms run lets the map
        // handle it.
        Point p = map.getMap().getProjection().toScreenLocation(at);
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x + dx, p.y + dy, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x + dx, p.y + dy, 0));
        App.run(100);
    }

    private static MapNoteInfo note(String message) {
        // Precondition: the notes are loaded, as after mapWithNotes. An unknown message fails the
        // test.
        for (MapNoteInfo n : ListJson.getCommonMapNotes()) if (n.message.equals(message)) return n;
        throw new AssertionError("no note " + message);
    }

    private static LatLng at(MapNoteInfo n) {
        // Notes carry their coordinates as strings.
        return new LatLng(Double.parseDouble(n.lat), Double.parseDouble(n.lon));
    }

    @Test
    public void photoMarkerOpensTheCardsOfTheNotesInViewAndACardOpensTheNote() {
        mapWithNotes();
        MapNoteInfo newest = note("路边的面馆");
        // Offset 60, -110 from the food note is where the test expects the cell's photo marker to
        // be hit.
        tap(MapFragment.baiduMapView, at(newest), 60, -110);
        // peek, unlike get, leaves the intent in Robolectric's queue of started activities.
        Intent cards = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("" + newest.noteid, cards.getStringExtra("noteid"));
        Activity switcher = App.next("com.talrevel.activity.SwitchActivity");
        ViewPager pager = switcher.findViewById(R.id.guidePages);
        // One card for each note of the cell, in either order, as the next assert allows.
        assertEquals(2, pager.getAdapter().getCount());
        String first = ((android.widget.TextView) pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.describeTextNoButton)).getText().toString();
        assertTrue(first, first.equals("路边的面馆") || first.equals("早上的海"));
        // Flips the page, 0 to 1 or 1 to 0.
        pager.setCurrentItem(1 - pager.getCurrentItem());
        App.run(1000);
        ((ViewGroup) pager.getChildAt(0)).findViewById(R.id.picImageNoButton).performClick();
        // The click went to the pager's first child view, and it must open the note's details.
        assertTrue(App.started("com.talrevel.activity.DetailsActivity"));
    }

    @Test
    public void gridPinTurnsIntoAPhotoMarker() {
        mapWithNotes();
        MapNoteInfo pinned = note("早上的海");
        // A tap just off the scenery note hits its grid pin. After 1.5 s, the second tap at -40,
        // -130 is where the test expects that pin's photo marker.
        tap(MapFragment.baiduMapView, at(pinned), 4, -8);
        App.run(1500);
        tap(MapFragment.baiduMapView, at(pinned), -40, -130);
        // get consumes the intent, which must carry the scenery note's id.
        Intent cards = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("" + pinned.noteid, cards.getStringExtra("noteid"));
    }

    @Test
    public void zoomButtonsChangeTheZoomByOneAndReloadTheNotes() {
        Activity main = mapWithNotes();
        // The reload sets UserInfoKeeper.currentZoomLevel, so waiting on it also waits for the
        // notes. Two zoom-outs from before + 1 give before - 1.
        float before = MapFragment.baiduMap.getMapStatus().zoom;
        App.click(main, R.id.map_zoom_in_button);
        App.waitUntil("the notes reload at the new zoom", () -> UserInfoKeeper.currentZoomLevel == before + 1);
        App.click(main, R.id.map_zoom_out_button);
        App.click(main, R.id.map_zoom_out_button);
        App.waitUntil("the notes reload at the new zoom", () -> UserInfoKeeper.currentZoomLevel == before - 1);
        // Delta 0: the map's own zoom must match exactly.
        assertEquals(before - 1, MapFragment.baiduMap.getMapStatus().zoom, 0);
    }

    @Test
    public void locateMeCentresTheMapAndKeepsTheNewFix() {
        // Launched without the property first, so the later fix is a change from the first one.
        Activity main = App.launch();
        App.waitUntil("the first fix", () -> UserInfoKeeper.location != null);
        System.setProperty("deedau.location", "22.2700,113.5850");
        // finally clears the place even if the wait fails, so no later test starts there.
        try {
            App.click(main, R.id.map_location_button);
            App.waitUntil("the map centres on the device", () -> Math.abs(MapFragment.baiduMap.getMapStatus().target.latitude - 22.27) < 1e-9);
        } finally {
            System.clearProperty("deedau.location");
        }
        // Drops the in-memory fix and reads it back through getSavedLocation: 22.27 can only come
        // back if the new fix was kept.
        UserInfoKeeper.location = null;
        UserInfoKeeper.getSavedLocation(main);
        assertEquals(22.27, UserInfoKeeper.location.latitude, 1e-6);
    }

    @Test
    public void tagFilterShowsOnlyThatTagsNotesAndAllClearsIt() {
        Activity main = mapWithNotes();
        App.click(main, R.id.filter_all_button);
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        Activity filter = App.next("com.talrevel.activity.FilterMenuActivity");
        // Choosing food leaves only the food note; Filter_all below brings both back.
        App.click(filter, R.id.Filter_food);
        App.waitUntil("only food notes show", () -> shown().equals(java.util.Collections.singleton("路边的面馆")));
        App.click(main, R.id.filter_all_button);
        App.click(App.next("com.talrevel.activity.FilterMenuActivity"), R.id.Filter_all);
        App.waitUntil("all notes show again", () -> shown().size() == 2);
    }

    @Test
    public void placeSearchListsMatchingPlacesAndFliesThere() {
        Activity main = App.launch();
        App.click(main, R.id.map_search_button);
        Activity search = App.next("com.talrevel.activity.MapSearchActivity");
        App.type(search, R.id.searchLoc, "渔女");
        ListView results = search.findViewById(R.id.searchResultList);
        App.waitUntil("matching places are listed", () -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        // the place search answers (its rows give the street), not the city-wide suggestions
        assertEquals("香炉湾情侣路", ((android.widget.TextView) results.getChildAt(0).findViewById(R.id.searchResultRegion)).getText().toString());
        // Choosing the first result must move the map to latitude 22.27 at zoom 18.
        results.performItemClick(results.getChildAt(0), 0, 0);
        App.waitUntil("the map flies there", () -> Math.abs(MapFragment.baiduMap.getMapStatus().target.latitude - 22.27) < 1e-6);
        assertEquals(18, MapFragment.baiduMap.getMapStatus().zoom, 0);
    }

    @Test
    public void aNotesPlaceOpensItsOwnMap() {
        mapWithNotes();
        MapNoteInfo newest = note("路边的面馆");
        tap(MapFragment.baiduMapView, at(newest), 60, -110);
        Activity switcher = App.next("com.talrevel.activity.SwitchActivity");
        ViewPager pager = switcher.findViewById(R.id.guidePages);
        ((ViewGroup) pager.getChildAt(pager.getCurrentItem())).findViewById(R.id.picImageNoButton).performClick();
        // The current card's picture opens the note's details.
        Activity details = App.next("com.talrevel.activity.DetailsActivity");
        App.waitUntil("the note loads", () -> App.text(details, R.id.detailsLocation).length() > 0);
        App.click(details, R.id.detailsLocation);
        Activity noteMap = App.next("com.talrevel.activity.MapNoteActivity");
        // MapNoteActivity's map is taken as the first child of its content view, not found by an
        // id.
        MapView map = (MapView) ((ViewGroup) noteMap.findViewById(android.R.id.content)).getChildAt(0);
        LatLng centre = map.getMap().getMapStatus().target;
        // Whichever card was current, the note map must centre on the note the details screen
        // shows, to within 1e-9 degrees.
        String message = App.text(details, R.id.detailsDescribeText);
        assertEquals(at(note(message)).latitude, centre.latitude, 1e-9);
        assertEquals(at(note(message)).longitude, centre.longitude, 1e-9);
    }

    @Test
    public void footprintsShowTheUsersNotesWithTheirStrip() {
        Activity main = mapWithNotes();
        App.click(main, R.id.tab_me);
        // The pull refreshes the profile so the count of the two new notes shows.
        App.pull(main.findViewById(R.id.meSwipeRefreshLayout));
        App.waitUntil("the footprint count shows", () -> App.text(main, R.id.meFootNum).equals("2"));
        App.click(main, R.id.meFootLayout);
        Activity foot = App.next("com.talrevel.activity.MapFootActivity");
        MapView map = foot.findViewById(R.id.map_foot_mapView);
        // Latitude within 0.01 of the device's place, where both notes lie, and zoom exactly 7.
        App.waitUntil("the map goes to the notes", () -> Math.abs(map.getMap().getMapStatus().target.latitude - LAT) < 0.01
                && map.getMap().getMapStatus().zoom == 7);
        // Discover mode shows the strip with the user's notes.
        App.click(foot, R.id.discover_mode);
        androidx.recyclerview.widget.RecyclerView strip = foot.findViewById(R.id.recylerView_horizontal);
        App.waitUntil("the strip shows the notes", () -> strip.getVisibility() == android.view.View.VISIBLE
                && strip.getAdapter() != null && strip.getAdapter().getItemCount() >= 2);
    }

    @Test
    public void footprintsLeftAtOnceEndQuietly() {
        Activity main = App.launch();
        App.signUp(main, App.newMail(), "secret1");
        App.click(main, R.id.tab_me);
        // Posted after the me tab opens, so the footprint screen has a note to load when it is
        // left at once.
        Server.postNote(UserInfoKeeper.getToken(), "走过的路", LAT, LON, "mood");
        App.click(main, R.id.meFootLayout);
        // The footprint screen is closed right after it starts, before its notes arrive.
        App.leave(App.next("com.talrevel.activity.MapFootActivity"));
        App.run(3000); // the notes come to a closed screen
    }
}
