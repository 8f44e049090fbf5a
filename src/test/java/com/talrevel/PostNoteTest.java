/*
 * Robolectric end-to-end tests of posting a note. Each test launches the app, and most sign up a
 * fresh account and prepare a photo. The test then drives the post screens with clicks and typing,
 * and reads back over HTTP through Server what the backend kept. postScreen is the shared path
 * from the main screen to a post screen that is ready to send. myNotes reads the signed-in user's
 * notes by UserInfoKeeper.userId, so it only works once signing up has set that id.
 */
package com.talrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.talrevel.activity.PostImageActivity;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.deedau.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostNoteTest {

    /**
     * Returns the noteList of the first page of up to 10 notes. Each test that reads index 0 has
     * sent exactly one note by then, so index 0 is that note.
     */
    static JSONArray myNotes() throws Exception {
        return new JSONObject(Server.get("/api/user/notes/" + UserInfoKeeper.userId + "/?page=1&pageNum=10")).getJSONArray("noteList");
    }

    /** From the main screen's post button to the post screen with the picked photo. */
    static Activity postScreen(Activity main) {
        App.click(main, R.id.tab_post);
        App.pickPhoto(main, 0);
        Activity post = App.next("com.talrevel.activity.PostNoteActivity");
        // Callers read the place name and click send right after this returns. So both the enabled
        // send button and a non-empty place name are awaited here rather than assumed.
        App.waitUntil("the photo and the place are ready", () -> post.findViewById(R.id.post_note_sent).isEnabled()
                && App.text(post, R.id.post_location_text_name).length() > 0);
        return post;
    }

    @Test
    public void postANoteWithPhotoPlaceTagAndText() throws Exception {
        Activity main = App.launch();
        App.signUp(main, App.newMail(), "secret1");
        // The 200-pixel width given here is the value compared with the stored image width further
        // down.
        App.photo("lunch.jpg", 200, 100, 1);
        Activity post = postScreen(main);
        // On this first post the guide screen is expected as the next started activity. The end of
        // the test checks that it does not start on the second visit.
        App.next("com.talrevel.activity.PostNoteUserGuideActivity");
        assertTrue(post.findViewById(R.id.post_note_image).isShown());
        App.click(post, R.id.tag_food);
        App.type(post, R.id.post_note_text, "海边的午饭");
        App.click(post, R.id.post_note_sent);
        App.waitForToast("发送成功");

        JSONObject note = myNotes().getJSONObject(0);
        assertEquals("海边的午饭", note.getString("message"));
        assertEquals("food", note.getJSONArray("tags").getString(0));
        // The stored location is compared only by its prefix: the place name the app resolved,
        // followed by a middle dot.
        assertTrue(note.getString("location").startsWith(UserInfoKeeper.poiName + "·"));
        assertEquals(200, note.getJSONArray("images").getJSONObject(0).getInt("width"));
        // The thumbnail URL is built from the user id and the note's thumUrl field. A 200 status
        // shows that the thumbnail file was stored.
        String thumb = "https://notes.example/static/" + UserInfoKeeper.userId + "/thumb/" + note.getJSONArray("images").getJSONObject(0).getString("thumUrl");
        assertEquals(200, Server.status(thumb));
        // A plain substring check that the note's text appears somewhere in the first page of 6
        // recommended notes.
        assertTrue(Server.get("/api/recommend/notes/?page=1&pageNum=6").contains("海边的午饭"));

        // Opens the post screen a second time without sending, only to see whether the guide
        // starts again.
        postScreen(main);
        assertFalse("the guide shows on the first post only", App.started("com.talrevel.activity.PostNoteUserGuideActivity"));
    }

    @Test
    public void thePlaceIsChangedOnTheMapFromTheNearbyPlaces() throws Exception {
        Activity main = App.launch();
        App.signUp(main, App.newMail(), "secret1");
        App.photo("street.jpg", 120, 120, 1);
        Activity post = postScreen(main);
        App.click(post, R.id.post_location_text_address);
        // The request intent is peeked before the chooser is taken. receiveResult further down
        // needs this exact intent to route the result back to the post screen.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        Activity choose = App.next("com.talrevel.activity.ChooseLocationActivity");
        ListView places = choose.findViewById(R.id.choose_location_pioListView);
        App.waitUntil("nearby places are listed", () -> places.getAdapter().getCount() > 1);
        // Position 1 needs at least two rows, which the wait above makes sure of.
        places.performItemClick(places.getChildAt(1), 1, 1);
        App.run(500);
        App.click(choose, R.id.choose_location_commit);
        // The chooser's result code and intent are handed to the post screen by hand, as if the
        // chooser had returned to it.
        shadowOf(post).receiveResult(request, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        // Read after the result is applied, so this is the chosen place that the stored location
        // must start with.
        String place = App.text(post, R.id.post_location_text_name);
        App.click(post, R.id.post_note_sent);
        App.waitForToast("发送成功");
        JSONObject note = myNotes().getJSONObject(0);
        assertTrue(note.getString("location").startsWith(place + "·"));
        // The latitude extra falls back to 0 if it is missing. The two doubles are compared within
        // 1e-9.
        assertEquals(shadowOf(choose).getResultIntent().getDoubleExtra("locationLat", 0), note.getDouble("lat"), 1e-9);
    }

    @Test
    public void aVisitorIsToldToLogInInsteadOfPosting() {
        Activity main = App.launch();
        // No sign-up here: the post tab must show the login toast and must not start the photo
        // picker.
        App.click(main, R.id.tab_post);
        App.waitForToast("尚未登录或已注销，请登录后发布");
        assertFalse(App.started("me.iwf.photopicker.PhotoPickerActivity"));
    }

    @Test
    public void theOlderPostScreenPostsFromItsMenu() throws Exception {
        Activity main = App.launch();
        App.signUp(main, App.newMail(), "secret1");
        java.io.File photo = App.photo("old.jpg", 100, 100, 1);
        App.click(main, R.id.tab_map);
        // The test waits for a non-empty address in UserInfoKeeper before starting the older post
        // screen.
        App.waitUntil("the device location is known", () -> UserInfoKeeper.getAddress() != null && !UserInfoKeeper.getAddress().isEmpty());
        // Started by explicit intent rather than through the post tab, with the photo file path
        // and the gallery source as extras.
        Activity post = App.start(new Intent(main, PostImageActivity.class).putExtra("path", photo.getPath()).putExtra("from", "gallery"));
        App.type(post, R.id.postMsgEdt, "旧的发布页");
        // The older screen sends from its options menu item rather than from a button.
        shadowOf(post).clickMenuItem(R.id.action_post);
        App.waitUntil("the note reaches the server", () -> {
            // An Exception while reading counts as not yet. The wait passes only when exactly one
            // note exists and it carries the typed message.
            try {
                return myNotes().length() == 1 && myNotes().getJSONObject(0).getString("message").equals("旧的发布页");
            } catch (Exception e) {
                return false;
            }
        });
    }
}
