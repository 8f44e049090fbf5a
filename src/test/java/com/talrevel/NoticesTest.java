/*
 * Robolectric tests of the notice tab: listing a comment and a follow, asking again for a failed
 * page, clearing all, the list of likes, and the badges that pushed notices move. noticed sets up
 * a new user with one note, which a second user comments on before following the user. It keeps
 * main, other and noteId for the test. The counters checked are statics in PushReceiver and
 * DeeDauActivity, so a relaunch in the same process still sees them.
 */
package com.talrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.talrevel.activity.DeeDauActivity;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.deedau.R;
import com.talrevel.deedau.push.PushReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoticesTest {
    /**
     * Set by noticed: the screen, the other user's token and the note's id.
     */
    private Activity main;
    private String other;
    private int noteId;

    /** A logged-in user with a note that another user comments on, and who follows the user. */
    private void noticed() {
        main = App.launch();
        App.signUp(main, App.newMail(), "secret1");
        noteId = Server.postNote(UserInfoKeeper.getToken(), "等评论", 22.2, 113.4, "mood");
        other = Server.otherUser(App.newMail());
        // One comment on the note and one follow: two notices for the user.
        Server.post("/api/note/comment/" + noteId + "/", other, "comment=不错&toCommentId=-1&toCommentUser=-1");
        Server.post("/api/follow/", other, "followingUserId=" + UserInfoKeeper.userId);
    }

    private ListView notices() {
        App.click(main, R.id.tab_notice);
        App.pull(main.findViewById(R.id.noticeRefreshLayout));
        ListView list = main.findViewById(R.id.listNoticeLinerLayout);
        // Footer rows are left out of the count. At least two child views means both rows are laid
        // out for getChildAt.
        App.waitUntil("the notices show", () -> list.getAdapter().getCount() - list.getFooterViewsCount() == 2 && list.getChildCount() >= 2);
        return list;
    }

    @Test
    public void noticesListCommentsAndFollowersAndOpenThem() {
        noticed();
        ListView list = notices();
        App.assertText(main, R.id.noticeEventDetail, "不错");
        // The test expects the follow at row 0 and the comment at row 1.
        list.getChildAt(0).findViewById(R.id.noticeItemLayout).performClick();
        assertTrue("the follower's notice opens the follower", App.started("com.talrevel.activity.OthersActivity"));
        list.getChildAt(1).findViewById(R.id.noticeItemLayout).performClick();
        assertTrue("the comment's notice opens the note", App.started("com.talrevel.activity.DetailsActivity"));
    }

    @Test
    public void aPageThatFailedIsAskedForAgain() {
        noticed();
        // Five more comments make six comment notices; with the follow that is seven in all, one
        // more than the first page of six.
        for (int i = 0; i < 5; i++) Server.post("/api/note/comment/" + noteId + "/", other, "comment=又一条" + i + "&toCommentId=-1&toCommentUser=-1");
        App.click(main, R.id.tab_notice);
        App.pull(main.findViewById(R.id.noticeRefreshLayout));
        ListView list = main.findViewById(R.id.listNoticeLinerLayout);
        App.waitUntil("the first page of six", () -> App.rows(list) == 6);
        App.nextPageThroughFailures(list, "/api/notify/news/", 7, false);
    }

    @Test
    public void clearAllEmptiesTheListAndMarksThemRead() {
        noticed();
        ListView list = notices();
        // txt_right on the notice fragment asks to clear all, and the dialog's positive button
        // confirms.
        App.tab(main, "NoticeFragment").findViewById(R.id.txt_right).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The list must empty on screen, and page 1 of six from the server must return an empty
        // notifyList.
        App.waitUntil("the list empties and the server has them read", () -> list.getAdapter().getCount() - list.getFooterViewsCount() == 0
                && Server.get("/api/notify/news/?page=1&pageNum=6", UserInfoKeeper.getToken()).contains("\"notifyList\":[]"));
    }

    @Test
    public void whoLikedMyNotesAndTheLikeCountClears() {
        noticed();
        // The like must reach the device as a push counted in noticelikeNumber.
        Server.post("/api/note/like/" + noteId + "/", other, "");
        App.waitUntil("the like reaches the device", () -> PushReceiver.noticelikeNumber == 1);
        App.click(main, R.id.tab_notice);
        App.click(main, R.id.noticeLike);
        Activity likes = App.next("com.talrevel.activity.NoticeLikeActivity");
        ListView list = likes.findViewById(R.id.noticeLikeList);
        App.waitUntil("the liker shows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Opening the likes list resets the like counter.
        assertEquals(0, PushReceiver.noticelikeNumber);
    }

    @Test
    public void pushedNoticesMoveTheBadgesWhichSurviveARestartAndTheDropClears() {
        noticed();
        // Comment plus follow make 2; the like below raises the badge to 3.
        App.waitUntil("the comment and follow reach the badge", () -> PushReceiver.noticeTotalNumber == 2
                && DeeDauActivity.noticeBadge.getVisibility() == View.VISIBLE);
        Server.post("/api/note/like/" + noteId + "/", other, "");
        App.waitUntil("the like moves both", () -> "3".equals(DeeDauActivity.noticeBadge.getText().toString())
                && PushReceiver.noticelikeNumber == 1);

        // A relaunch in the same process keeps the badge at 3.
        Activity again = App.launch();
        main = again;
        assertEquals("3", DeeDauActivity.noticeBadge.getText().toString());
        assertEquals(View.VISIBLE, DeeDauActivity.noticeBadge.getVisibility());
        App.click(main, R.id.tab_notice);
        // Seeing the notices takes off the comment and the follow and leaves the one like.
        App.waitUntil("seeing the notices leaves the likes on the badge", () -> "1".equals(DeeDauActivity.noticeBadge.getText().toString()));
        View drop = main.findViewById(R.id.noticeLikeDrag);
        assertEquals(View.VISIBLE, drop.getVisibility());
        // Dragging the drop from 5, 5 to 300, 300 and letting go clears the likes: the drop is
        // hidden, the counter is 0, and the badge reads 0 and is hidden.
        long now = SystemClock.uptimeMillis();
        drop.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        drop.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 300, 300, 0));
        drop.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 300, 300, 0));
        App.run(100);
        assertEquals(View.GONE, drop.getVisibility());
        assertEquals(0, PushReceiver.noticelikeNumber);
        assertEquals("0", DeeDauActivity.noticeBadge.getText().toString());
        assertEquals(View.GONE, DeeDauActivity.noticeBadge.getVisibility());
    }
}
