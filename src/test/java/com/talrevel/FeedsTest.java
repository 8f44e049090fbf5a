/*
 * Robolectric tests for the main screen's feeds: the list tab's circle and recommend pages, the
 * cards in them, and the me tab with the user's own notes. Each test launches the app, creates
 * users and notes through Server, drives the UI by view ids, and checks the effects on the server
 * or on screen inside waitUntil conditions. pageList and pullPage reach a feed page's ListView and
 * swipe-refresh view through the fragment App.fragment finds. scrolledToEnd selects the last item,
 * so the next page can load before the rows are counted.
 */
package com.talrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.talrevel.activity.DeeDauActivity;
import com.talrevel.activity.ListFragment;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.deedau.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedsTest {

    /**
     * Looks up the ListFragment registered under page and returns the ListView inside its view;
     * the fragment's view must already exist, or getView returns null and the call fails.
     */
    private static ListView pageList(Activity main, String page) {
        return App.fragment(main, "ListFragment", page).getView().findViewById(R.id.listInfoLinerLayout);
    }

    /**
     * Used after notes are posted on the server so the page fetches again instead of showing what
     * it already has.
     */
    private static void pullPage(Activity main, String page) {
        App.pull(App.fragment(main, "ListFragment", page).getView().findViewById(R.id.swipeRefreshLayout));
    }

    /** Scrolls to the end of the list, as a user does to see more, and says how many notes it holds then. */
    private static int scrolledToEnd(ListView list) {
        // Selecting the last adapter position, e.g. 5 when six notes are loaded, brings the end of
        // the list into view.
        list.setSelection(list.getAdapter().getCount() - 1);
        return App.rows(list);
    }

    @Test
    public void listTabStartsOnRecommendForAVisitorAndOnCircleWhenLoggedIn() {
        Activity main = App.launch();
        App.click(main, R.id.tab_list);
        ViewPager pages = main.findViewById(R.id.mViewPager);
        // For a visitor the pager opens on item 1, the recommend page; clicking the circle
        // indicator moves it to item 0.
        assertEquals(1, pages.getCurrentItem());
        App.click(main, R.id.circle_indicate_layout);
        assertEquals(0, pages.getCurrentItem());
        pages.setCurrentItem(1);
        App.run(300);
        assertEquals(View.VISIBLE, main.findViewById(R.id.indicate_recommend).getVisibility());

        // After sign-up, a newly launched main screen must open the list tab on item 0, the circle
        // page.
        App.signUp(main, App.newMail(), "secret1");
        Activity again = App.launch();
        App.click(again, R.id.tab_list);
        assertEquals(0, ((ViewPager) again.findViewById(R.id.mViewPager)).getCurrentItem());
    }

    @Test
    public void recommendFeedPagesBySixRefreshesAndClearsItsBadge() {
        Activity main = App.launch();
        App.signUp(main, App.newMail(), "secret1");
        String other = Server.otherUser(App.newMail());
        // Eight notes from another user: more than one page of six.
        for (int i = 0; i < 8; i++) Server.postNote(other, "推荐" + i, 22.2, 113.4, "goods");
        App.waitUntil("the recommend badge shows", () -> DeeDauActivity.listBadge.getVisibility() == View.VISIBLE);
        App.click(main, R.id.tab_list);
        App.click(main, R.id.recommend_indicate_layout);
        ListView list = pageList(main, "RecommendFragment");
        pullPage(main, "RecommendFragment");
        // A one-element array, because the lambda can only change captured state through an
        // object.
        int[] tries = {0};
        App.waitUntil("the newest notes show first", () -> {
            // Passes once six rows show and the first item is the last note posted; after every 20
            // failed checks, e.g. when tries reaches 20, the page is pulled again.
            if (App.rows(list) >= 6 && ((com.talrevel.db.NoteInfo) list.getAdapter().getItem(0)).message.equals("推荐7")) return true;
            if (++tries[0] % 20 == 0) pullPage(main, "RecommendFragment");
            return false;
        });
        // Both the fragment's badge and the tab's badge must be hidden.
        App.waitUntil("the badge clears", () -> ListFragment.recommendBadgeView.getVisibility() != View.VISIBLE
                && DeeDauActivity.listBadge.getVisibility() != View.VISIBLE);
        int shown = App.rows(list);
        // Scrolling to the end should add a page of six, so the count must reach shown plus six.
        App.waitUntil("the next page loads at the end", () -> scrolledToEnd(list) >= shown + 6);
    }

    @Test
    public void circleFeedShowsFollowedUsersNotesKeepsThemAndFollowsLogins() throws Exception {
        Activity main = App.launch();
        String friend = Server.otherUser(App.newMail());
        App.signUp(main, App.newMail(), "secret1");
        for (int i = 0; i < 7; i++) Server.postNote(friend, "朋友" + i, 22.2, 113.4, "mood");
        // The friend's id is read from the newest recommend note, which depends on the friend's
        // posts being the latest on the server.
        String friendId = new JSONObject(Server.get("/api/recommend/notes/?page=1&pageNum=1")).getJSONArray("noteList").getJSONObject(0).getString("userId");
        Server.post("/api/follow/", UserInfoKeeper.getToken(), "followingUserId=" + friendId);
        App.click(main, R.id.tab_list);
        App.run(1000);
        ListView list = pageList(main, "CircleFragment");
        pullPage(main, "CircleFragment");
        App.waitUntil("the friend's newest notes show", () -> App.row(list, R.id.listDescribeText, "朋友6") != null);
        // Seven notes take two pages of six, so the count after scrolling must be exactly 7.
        App.waitUntil("both pages of the friend's notes show", () -> scrolledToEnd(list) == 7);
        // The same seven notes must also be in the local momentmgr store.
        assertEquals(7, DeeDauActivity.momentmgr.queryForAll().size());

        Activity next = App.launch();
        App.click(next, R.id.tab_list);
        ListView kept = pageList(next, "CircleFragment");
        // A new launch must show at least six stored notes at once, before any pull.
        assertTrue("the stored notes show at once", App.rows(kept) >= 6);

        // Logging out from the profile must empty the circle feed that the new launch showed.
        App.click(App.profile(next), R.id.myInfoLogout);
        App.click(next, R.id.tab_list);
        App.waitUntil("the feed empties", () -> App.rows(kept) == 0);
    }

    @Test
    public void cardActionsReachTheServerAndOpenTheirScreens() throws Exception {
        Activity main = App.launch();
        String author = Server.otherUser(App.newMail());
        String message = "卡片" + System.nanoTime();
        int noteId = Server.postNote(author, message, 22.2, 113.4, "food");
        App.click(main, R.id.tab_list);
        ListView list = pageList(main, "RecommendFragment");
        pullPage(main, "RecommendFragment");
        App.waitUntil("the card shows", () -> App.row(list, R.id.listDescribeText, message) != null);
        App.row(list, R.id.listDescribeText, message).findViewById(R.id.listLikeLayout).performClick();
        // For a visitor, a like on the card opens VistorActivity instead of liking.
        assertTrue("a visitor is sent to the visitor screen", App.started("com.talrevel.activity.VistorActivity"));

        App.signUp(main, App.newMail(), "secret1");
        App.click(main, R.id.tab_list);
        App.click(main, R.id.recommend_indicate_layout);
        pullPage(main, "RecommendFragment");
        App.waitUntil("the card shows", () -> App.row(list, R.id.listDescribeText, message) != null);
        View card = App.row(list, R.id.listDescribeText, message);
        card.findViewById(R.id.listLikeLayout).performClick();
        card.findViewById(R.id.listAttentionLayout).performClick();
        // On another user's card listDeleteLayout favourites the note, so the three clicks should
        // give a like, a follow and a favourite on the server.
        card.findViewById(R.id.listDeleteLayout).performClick();
        App.waitUntil("the server has the like, the follow and the favourite", () -> {
            JSONObject note = Server.note(noteId, UserInfoKeeper.getToken()).optJSONObject("noteList");
            return note.optInt("likeNum") == 1 && note.optBoolean("iFollow") && note.optBoolean("iFavorite");
        });
        card.findViewById(R.id.listShareLayout).performClick();
        assertTrue(App.started("com.talrevel.activity.ShareActivity"));
        card.findViewById(R.id.listLocation).performClick();
        assertTrue(App.started("com.talrevel.activity.MapNoteActivity"));
        card.findViewById(R.id.listUserAvatar).performClick();
        assertTrue(App.started("com.talrevel.activity.OthersActivity"));
        // The picture must be on screen before its click is checked to open DetailsActivity.
        assertTrue(card.findViewById(R.id.listPicture).isShown());
        card.findViewById(R.id.listPicture).performClick();
        assertTrue(App.started("com.talrevel.activity.DetailsActivity"));

        String mine = "我的卡片" + System.nanoTime();
        int myNote = Server.postNote(UserInfoKeeper.getToken(), mine, 22.2, 113.4, "food");
        pullPage(main, "RecommendFragment");
        App.waitUntil("my card shows", () -> App.row(list, R.id.listDescribeText, mine) != null);
        // On the user's own card the same view asks to delete; after confirming, the note must be
        // gone from both the server and the feed.
        App.row(list, R.id.listDescribeText, mine).findViewById(R.id.listDeleteLayout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.waitUntil("my note is gone from the server and the feed", () -> Server.note(myNote, null).optInt("errorcode") == 760
                && App.row(list, R.id.listDescribeText, mine) == null);
    }

    @Test
    public void aPullWhileOfflineEndsAndTheFeedComesBackOnline() {
        Activity main = App.launch();
        String message = "离线之后" + System.nanoTime();
        Server.postNote(Server.otherUser(App.newMail()), message, 22.2, 113.4, "mood");
        App.click(main, R.id.tab_list);
        App.click(main, R.id.recommend_indicate_layout);
        pullPage(main, "RecommendFragment");
        App.waitUntil("the feed shows the new note", () -> App.row(pageList(main, "RecommendFragment"), R.id.listDescribeText, message) != null);
        // The network is off only for this one pull and is turned back on in finally, so a failure
        // inside the pull cannot leave later steps offline.
        App.network(false);
        try {
            pullPage(main, "RecommendFragment");
        } finally {
            App.network(true);
        }
        // A pull after coming back must load the note again, which also shows that the offline
        // pull ended.
        pullPage(main, "RecommendFragment");
        App.waitUntil("the feed shows the note again", () -> App.row(pageList(main, "RecommendFragment"), R.id.listDescribeText, message) != null);
    }

    @Test
    public void meTabShowsTheUserCountsAndNotesAndDropsADeletedNote() throws Exception {
        Activity main = App.launch();
        App.click(main, R.id.tab_me);
        // A visitor sees the unlogged layout, whose sign-up button opens VistorActivity.
        assertEquals(View.VISIBLE, main.findViewById(R.id.userUnLoginLayout).getVisibility());
        App.click(main, R.id.userToSignup);
        assertTrue(App.started("com.talrevel.activity.VistorActivity"));

        App.signUp(main, App.newMail(), "secret1");
        String fan = Server.otherUser(App.newMail());
        // Eight own notes and one follower give the expected counts 8 and 1 and a first page of
        // six rows.
        for (int i = 0; i < 8; i++) Server.postNote(UserInfoKeeper.getToken(), "我的" + i, 22.2, 113.4, "food");
        Server.post("/api/follow/", fan, "followingUserId=" + UserInfoKeeper.userId);
        App.pull(main.findViewById(R.id.meSwipeRefreshLayout));
        ListView mine = main.findViewById(R.id.meMyNotes);
        App.waitUntil("the counts and the first page show", () -> App.text(main, R.id.meFootNum).equals("8")
                && App.text(main, R.id.meFollowersNum).equals("1") && App.rows(mine) == 6);
        // Loads the rest of the user's notes through App.nextPageThroughFailures, with the user
        // notes endpoint and a total of 8.
        App.nextPageThroughFailures(mine, "/api/user/notes/", 8, false);

        App.click(main, R.id.meFollowersLayout);
        assertTrue(App.started("com.talrevel.activity.FollowersActivity"));
        App.tab(main, "UserInfoFragment").findViewById(R.id.img_left).performClick();
        assertTrue(App.started("com.talrevel.activity.UserSearchActivity"));

        // Scrolls back to the top so the row of the newest note exists as a view.
        mine.setSelection(0);
        App.run(200);
        View row = App.row(mine, R.id.meNoteMessage, "我的7");
        row.findViewById(R.id.meNoteItems).performClick();
        // The started Intent is consumed here and kept, both to start the details screen and to
        // match the result delivered below.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity details = App.start(open);
        App.click(details, R.id.detailsDeleteLayout);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.run(100);
        // The details screen's result is handed to the main activity with receiveResult; that is
        // what makes the list drop the deleted note.
        shadowOf(main).receiveResult(open, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        App.run(100);
        assertFalse(App.row(mine, R.id.meNoteMessage, "我的7") != null);
        // The deleted note's row must be gone, leaving 7 of the 8 notes in the list.
        assertEquals(7, App.rows(mine));
    }
}
