/*
 * Robolectric tests that drive the note details screen and check both what it shows and what the
 * server then holds. Most tests build their data with withAnotherUsersNote. It signs a fresh user
 * up, has a second user post a food note and comment on it, and keeps that user's token, the note
 * id and the message in fields that later steps and serverNote read. serverNote therefore only
 * works once noteId is set. Each test opens the screen through App.openFromRecommend by the
 * message text, acts on views by id, and checks server-side effects inside waitUntil conditions
 * rather than right after the click.
 */
package com.talrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talrevel.config.UserInfoKeeper;
import com.talrevel.deedau.R;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WeChat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailsTest {
    /**
     * Token of the second user who owns the note; it is sent as the token header, used to post as
     * that user and passed to Server.idOf to get that user's id.
     */
    private String author;
    /**
     * Server id of the note under test, set by withAnotherUsersNote or directly by a test before
     * serverNote is called.
     */
    private int noteId;
    /**
     * The note's text, made unique with a nanoTime suffix, so openFromRecommend and row lookups
     * find this run's note and no other.
     */
    private String message;

    /** A logged-in user, and another user's food note with a comment and a reply on it. */
    private Activity withAnotherUsersNote() {
        Activity main = App.launch();
        App.signUp(main, App.newMail(), "secret1");
        author = Server.otherUser(App.newMail());
        // The assignment inside the call stores the unique message in the field while posting it
        // at fixed coordinates with the food tag.
        noteId = Server.postNote(author, message = "老街的糖水" + System.nanoTime(), 22.2, 113.4, "food");
        // Posts one comment with -1 for both reply targets, which is why the details tests wait
        // for exactly one comment view.
        Server.post("/api/note/comment/" + noteId + "/", author, "comment=好甜&toCommentId=-1&toCommentUser=-1");
        return main;
    }

    /**
     * Reads the note with the logged-in user's token, so per-user flags such as iFollow and
     * iFavorite describe this user; any exception is rethrown as an AssertionError so a lookup
     * failure fails the test.
     */
    private JSONObject serverNote() {
        try {
            return Server.note(noteId, UserInfoKeeper.getToken()).getJSONObject("noteList");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void detailsShowTheNoteItsAuthorAndComments() throws Exception {
        Activity main = withAnotherUsersNote();
        Activity details = App.openFromRecommend(main, message);
        App.assertText(details, R.id.detailsDescribeText, message);
        App.assertText(details, R.id.tag_text, "美食");
        // The location line is expected to be a fixed prefix followed by the note's message.
        App.assertText(details, R.id.detailsLocation, "测试地点·" + message);
        // Only the nickname's prefix is checked.
        assertTrue(App.text(details, R.id.detailsUserNickName).startsWith("地道用户"));
        LinearLayout comments = details.findViewById(R.id.detailsComments);
        // Comments load after the screen opens, so the test waits for the single comment from
        // setup before going on.
        App.waitUntil("the comment shows", () -> comments.getChildCount() == 1);
        App.click(details, R.id.detailsUserAvatar);
        assertTrue(App.started("com.talrevel.activity.OthersActivity"));
    }

    @Test
    public void likeAndUnlikeMoveTheCountHereAndOnTheServer() throws Exception {
        Activity details = App.openFromRecommend(withAnotherUsersNote(), message);
        App.click(details, R.id.detailsLikeLayout);
        // The on-screen count is asserted straight after the click, while the server's likeNum is
        // polled; the second click must bring both back to 0, so the same view toggles the like.
        App.assertText(details, R.id.detailsLikeNumText, "1");
        App.waitUntil("the server counts the like", () -> serverNote().optInt("likeNum") == 1);
        App.click(details, R.id.detailsLikeLayout);
        App.assertText(details, R.id.detailsLikeNumText, "0");
        App.waitUntil("the server drops the like", () -> serverNote().optInt("likeNum") == 0);
    }

    @Test
    public void commentAndReplyShowAtOnceAndReachTheServerButAnEmptyOneDoesNot() throws Exception {
        Activity details = App.openFromRecommend(withAnotherUsersNote(), message);
        LinearLayout comments = details.findViewById(R.id.detailsComments);
        App.waitUntil("the comment shows", () -> comments.getChildCount() == 1);
        App.click(details, R.id.detailsCommentLayout);
        // Submitting while the edit box is still empty must not add anything: the count stays at
        // 1, the comment from setup.
        App.click(details, R.id.detailsCommentSubmit);
        App.assertText(details, R.id.detailsCommentText, "1");
        App.type(details, R.id.detailsCommentMsgEdt, "真的好吃");
        App.click(details, R.id.detailsCommentSubmit);
        // The new comment is asserted straight after the click, without waiting for the server.
        assertEquals(2, comments.getChildCount());
        App.assertText(details, R.id.detailsCommentText, "2");

        // Clicking the first comment's row makes it the target, so the next submit posts a reply
        // to it.
        comments.getChildAt(0).findViewById(R.id.oneCommentLayout).performClick();
        App.type(details, R.id.detailsCommentMsgEdt, "同意");
        App.click(details, R.id.detailsCommentSubmit);
        assertEquals(3, comments.getChildCount());
        App.waitUntil("the server keeps the comment and the reply", () -> {
            String list = Server.get("/api/note/comment/" + noteId + "/");
            return list.contains("真的好吃") && list.contains("同意");
        });
        // The regex requires digits right after toCommentId in the stored reply, so a reply stored
        // with -1 would fail: "-1" does not match \d+ because of the minus sign.
        assertTrue(Server.get("/api/note/comment/" + noteId + "/").matches("(?s).*\"comment\":\"同意\",\"toCommentId\":\\d+.*"));
    }

    @Test
    public void followFavouriteAndUnfavouriteTheNote() throws Exception {
        Activity details = App.openFromRecommend(withAnotherUsersNote(), message);
        App.click(details, R.id.detailsAttentionLayout);
        App.waitUntil("the server has the follow", () -> serverNote().optBoolean("iFollow"));
        // On another user's note detailsDeleteLayout toggles the favourite; on the user's own note
        // the same view asks to delete, as the next test shows.
        App.click(details, R.id.detailsDeleteLayout);
        App.waitUntil("the server has the favourite", () -> serverNote().optBoolean("iFavorite"));
        App.click(details, R.id.detailsDeleteLayout);
        App.waitUntil("the server drops the favourite", () -> !serverNote().optBoolean("iFavorite"));
    }

    @Test
    public void deletingOwnNoteAsksFirstAndRemovesItFromTheServer() throws Exception {
        Activity main = App.launch();
        App.signUp(main, App.newMail(), "secret1");
        message = "要删的" + System.nanoTime();
        // The note is posted with the signed-up user's own token, so the details screen treats it
        // as this user's note.
        noteId = Server.postNote(UserInfoKeeper.getToken(), message, 22.2, 113.4, "mood");
        Activity details = App.openFromRecommend(main, message);
        App.click(details, R.id.detailsDeleteLayout);
        // The delete click only opens a confirmation dialog; pressing its positive button is what
        // deletes.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // App.run(100) gives the screen time to handle the confirmation before isFinishing is
        // checked.
        App.run(100);
        assertTrue(details.isFinishing());
        // The lookup is made without a token, and the test waits until the server answers it with
        // errorcode 760.
        App.waitUntil("the note is gone from the server", () -> Server.note(noteId, null).optInt("errorcode") == 760);
    }

    @Test
    public void shareSendsTheNotesLinkTextAndThumbnailToWeChat() {
        Activity details = App.openFromRecommend(withAnotherUsersNote(), message);
        App.click(details, R.id.detailsShareLayout);
        Activity share = App.next("com.talrevel.activity.ShareActivity");
        App.click(share, R.id.shareWechatMoment);
        // Takes the most recent request recorded in WeChat.shared, so earlier shares in the same
        // run do not matter.
        SendMessageToWX.Req sent = WeChat.shared.get(WeChat.shared.size() - 1);
        assertEquals(1, sent.scene);
        assertEquals(message, sent.message.title);
        // The webpage link must end with the share path carrying this note's id, and a non-empty
        // thumbnail must be attached.
        assertTrue(((WXWebpageObject) sent.message.mediaObject).webpageUrl.endsWith("/share/?noteId=" + noteId));
        assertTrue(sent.message.thumbData.length > 0);
    }

    @Test
    public void noteMenuReportsAndFollowsAndCommentMenuCopiesAndDeletes() throws Exception {
        Activity main = withAnotherUsersNote();
        Activity details = App.openFromRecommend(main, message);
        // Opens the note menu from the action bar's custom view; the Intent is only peeked, not
        // consumed, so the same menu can be started a second time for the follow path.
        details.getActionBar().getCustomView().findViewById(R.id.actionBarSettingMenu).performClick();
        Intent menuRequest = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        Activity menu = App.next("com.talrevel.activity.ReportNoteActivity");
        App.click(menu, R.id.report);
        // Report starts a web screen whose weburl extra must hold the reporter's id, the note id,
        // commentId -1 for a report on the whole note, and the author's id.
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://notes-service.example:443/report/?reportUserId=" + UserInfoKeeper.userId + "&noteId=" + noteId
                + "&commentId=-1&reportedUserId=" + Server.idOf(author), report.getStringExtra("weburl"));

        // A fresh menu is started from the saved Intent, and its result is handed to the details
        // screen with receiveResult, which is how the follow choice reaches it.
        menu = App.start(menuRequest);
        App.click(menu, R.id.reportAttention);
        shadowOf(details).receiveResult(menuRequest, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        App.waitUntil("the server has the follow", () -> serverNote().optBoolean("iFollow"));

        LinearLayout comments = details.findViewById(R.id.detailsComments);
        App.click(details, R.id.detailsCommentLayout);
        App.type(details, R.id.detailsCommentMsgEdt, "我的评论");
        App.click(details, R.id.detailsCommentSubmit);
        App.waitUntil("the server keeps it", () -> Server.get("/api/note/comment/" + noteId + "/").contains("我的评论"));
        // Opening the details again reloads the comment list from the server, so it holds the
        // setup comment and the user's own comment as the second row.
        Activity again = App.openFromRecommend(main, message);
        LinearLayout listed = again.findViewById(R.id.detailsComments);
        App.waitUntil("both comments show", () -> listed.getChildCount() == 2);
        listed.getChildAt(1).findViewById(R.id.reportImgBtn).performClick();
        Intent commentRequest = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        Activity commentMenu = App.next("com.talrevel.activity.ReportReplyActivity");
        // Copy must put the comment's text on the clipboard.
        App.click(commentMenu, R.id.copy);
        ClipboardManager clipboard = (ClipboardManager) again.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("我的评论", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The comment menu is started again from the saved Intent; the comment is the user's own,
        // so its delete option must be visible.
        commentMenu = App.start(commentRequest);
        assertEquals(View.VISIBLE, commentMenu.findViewById(R.id.reportDeleteComment).getVisibility());
        App.click(commentMenu, R.id.reportDeleteComment);
        App.waitUntil("the server drops the comment", () -> !Server.get("/api/note/comment/" + noteId + "/").contains("我的评论"));
    }

    @Test
    public void favouritesAskAgainForAPageThatFailed() {
        Activity main = App.launch();
        App.signUp(main, App.newMail(), "secret1");
        String writer = Server.otherUser(App.newMail());
        // Seven favourites are one more than a first page of six, so the list needs a second page.
        for (int i = 0; i < 7; i++) {
            Server.post("/api/note/favorite/", UserInfoKeeper.getToken(), "noteId=" + Server.postNote(writer, "收藏" + i, 22.2, 113.4, "food"));
        }
        App.click(main, R.id.tab_me);
        App.click(main, R.id.meFavoriteLayout);
        ListView list = App.next("com.talrevel.activity.FavoriteActivity").findViewById(R.id.simpleList);
        App.waitUntil("the first page of six", () -> App.rows(list) == 6);
        // Loads the page past the first six through App.nextPageThroughFailures, with the
        // favourites endpoint and the expected total of 7.
        App.nextPageThroughFailures(list, "/api/note/favorite/", 7, true);
    }

    @Test
    public void favouritesListTheNotesAndMarkDeletedOnes() throws Exception {
        Activity main = withAnotherUsersNote();
        String gone = "会删的" + System.nanoTime();
        // A second note that is favourited and then deleted by its author, so the favourites list
        // holds one live and one deleted note.
        int goneId = Server.postNote(author, gone, 22.2, 113.4, "mood");
        Server.post("/api/note/favorite/", UserInfoKeeper.getToken(), "noteId=" + noteId);
        Server.post("/api/note/favorite/", UserInfoKeeper.getToken(), "noteId=" + goneId);
        // The deletion is sent straight to the server over HttpURLConnection with the author's
        // token header, outside the app.
        java.net.HttpURLConnection delete = (java.net.HttpURLConnection) new java.net.URL("https://server.example/api/note/" + goneId + "/").openConnection();
        delete.setRequestMethod("DELETE");
        delete.setRequestProperty("token", author);
        assertEquals(200, delete.getResponseCode());

        App.click(main, R.id.tab_me);
        App.click(main, R.id.meFavoriteLayout);
        Activity favourites = App.next("com.talrevel.activity.FavoriteActivity");
        ListView list = favourites.findViewById(R.id.simpleList);
        // Waits for both adapter items and both row views, since the rows are inspected through
        // getChildAt below.
        App.waitUntil("both favourites show", () -> list.getAdapter().getCount() >= 2 && list.getChildCount() >= 2);
        assertTrue(App.row(list, R.id.listDescribeText, message) != null);
        View deleted = null;
        // A row holding a deleteOne view is taken as the deleted note's row; if several had one,
        // the last wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.deleteOne) != null) deleted = list.getChildAt(i);
        }
        assertTrue("the deleted note shows as a deleted row", deleted != null);
        deleted.findViewById(R.id.deleteOne).performClick();
        // The match includes the trailing comma so a longer id cannot pass: for goneId 12,
        // "\"noteId\":12," does not match "\"noteId\":123,".
        App.waitUntil("the favourite of the deleted note is gone", () -> !Server.get("/api/note/favorite/?page=1&pageNum=10", UserInfoKeeper.getToken())
                .contains("\"noteId\":" + goneId + ","));
    }
}
