/*
 * Robolectric tests of finding and following people: user search with follow and unfollow,
 * followers and following lists in pages, asking again for failed pages, and another user's
 * profile with its info and footprints. Other users are made through Server.otherUser and given
 * nicknames by person. search walks from the me tab to the user search screen and runs a query.
 * Checks that a follow or unfollow took hold wait for the server's answers.
 */
package com.talrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.talrevel.config.UserInfoKeeper;
import com.talrevel.deedau.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    /** Another user with a nickname of its own; returns its token. */
    private static String person(String nickname) {
        // Returns the new user's token; the nickname lets search and list rows find that user.
        String token = Server.otherUser(App.newMail());
        Server.post("/api/update/profile/", token, "nickName=" + nickname);
        return token;
    }

    private static String id(String token) {
        // The server's id for the user behind a token.
        return Server.idOf(token);
    }

    private static Activity search(Activity main, String key) {
        App.click(main, R.id.tab_me);
        // The left image on the me fragment's bar opens user search.
        App.tab(main, "UserInfoFragment").findViewById(R.id.img_left).performClick();
        Activity search = App.next("com.talrevel.activity.UserSearchActivity");
        App.type(search, R.id.searchUserKey, key);
        App.click(search, R.id.searchUserGo);
        return search;
    }

    @Test
    public void searchFindsUsersToFollowAndSaysWhenNoneMatch() {
        Activity main = App.launch();
        App.signUp(main, App.newMail(), "secret1");
        // nanoTime makes the name unique among the users left by earlier tests.
        String name = "shanque" + System.nanoTime();
        person(name);
        search(main, name);
        Activity found = App.next("com.talrevel.activity.AddUsersActivity");
        ListView list = found.findViewById(R.id.searchusersList);
        App.waitUntil("the user is listed", () -> App.row(list, R.id.userListNickName, name) != null);
        // Each step finds the row again by its nickname.
        View row = App.row(list, R.id.userListNickName, name);
        row.findViewById(R.id.userListFollow).performClick();
        // The first click follows and the second unfollows; both are read back from the server's
        // search answer.
        App.waitUntil("the server has the follow", () -> Server.get("/api/search/user/?searchKey=" + name, UserInfoKeeper.getToken()).contains("\"iFollow\":true"));
        App.row(list, R.id.userListNickName, name).findViewById(R.id.userListFollow).performClick();
        App.waitUntil("the server drops the follow", () -> Server.get("/api/search/user/?searchKey=" + name, UserInfoKeeper.getToken()).contains("\"iFollow\":false"));
        App.row(list, R.id.userListNickName, name).performClick();
        assertTrue(App.started("com.talrevel.activity.OthersActivity"));

        // A key that matches nobody must lead to the no-match dialog.
        search(main, "nobody" + System.nanoTime());
        App.next("com.talrevel.activity.AddUsersActivity");
        App.waitUntil("the no-match dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals("很抱歉，地道8没有该用户"));

        // An empty key must stop before the search results screen opens.
        search(main, "");
        assertFalse("an empty key starts no search", App.started("com.talrevel.activity.AddUsersActivity"));
    }

    @Test
    public void followersAndFollowingListInPagesAndOpenProfiles() {
        Activity main = App.launch();
        App.signUp(main, App.newMail(), "secret1");
        // 21 followers, one more than a page of twenty. The user follows one other person.
        for (int i = 0; i < 21; i++) Server.post("/api/follow/", person("粉丝" + i), "followingUserId=" + UserInfoKeeper.userId);
        String friend = person("好友" + System.nanoTime());
        Server.post("/api/follow/", UserInfoKeeper.getToken(), "followingUserId=" + id(friend));

        App.click(main, R.id.tab_me);
        App.click(main, R.id.meFollowersLayout);
        Activity followers = App.next("com.talrevel.activity.FollowersActivity");
        ListView list = followers.findViewById(R.id.followerList);
        App.waitUntil("the first page of twenty", () -> list.getAdapter().getCount() - list.getFooterViewsCount() == 20);
        // Back to the top, so child 0 is the first row.
        list.setSelection(0);
        App.run(200);
        list.getChildAt(0).performClick();
        assertTrue(App.started("com.talrevel.activity.OthersActivity"));

        App.click(main, R.id.meFriendsLayout);
        Activity following = App.next("com.talrevel.activity.AttentionedActivity");
        ListView friends = following.findViewById(R.id.followerList);
        // Only the one followed user.
        App.waitUntil("the followed user shows", () -> friends.getAdapter().getCount() - friends.getFooterViewsCount() == 1);
    }

    @Test
    public void followersAndFollowingAskAgainForAPageThatFailed() {
        Activity main = App.launch();
        App.signUp(main, App.newMail(), "secret1");
        // Each of 21 users follows the user and is followed back, so both lists hold 21, one past
        // a page of twenty.
        for (int i = 0; i < 21; i++) {
            String fan = Server.otherUser(App.newMail());
            Server.post("/api/follow/", fan, "followingUserId=" + UserInfoKeeper.userId);
            Server.post("/api/follow/", UserInfoKeeper.getToken(), "followingUserId=" + id(fan));
        }
        App.click(main, R.id.tab_me);
        App.click(main, R.id.meFollowersLayout);
        ListView followers = App.next("com.talrevel.activity.FollowersActivity").findViewById(R.id.followerList);
        App.waitUntil("the first page of twenty", () -> App.rows(followers) == 20);
        App.nextPageThroughFailures(followers, "/api/follower/", 21, true);

        App.click(main, R.id.meFriendsLayout);
        ListView following = App.next("com.talrevel.activity.AttentionedActivity").findViewById(R.id.followerList);
        App.waitUntil("the first page of twenty", () -> App.rows(following) == 20);
        App.nextPageThroughFailures(following, "/api/following/", 21, true);
    }

    @Test
    public void anotherUsersProfileFollowsAndOpensInfoAndFootprints() {
        Activity main = App.launch();
        App.signUp(main, App.newMail(), "secret1");
        String name = "画眉" + System.nanoTime();
        String other = person(name);
        String otherId = id(other);
        Server.postNote(other, "画眉的笔记", 22.2, 113.4, "scenery");
        // The profile opens straight from an intent with the other user's id and attention false.
        Activity profile = App.start(new Intent(main, com.talrevel.activity.OthersActivity.class).putExtra("userid", otherId).putExtra("attention", "false"));
        App.waitUntil("the header and notes show", () -> App.text(profile, R.id.meNickName).equals(name)
                && App.text(profile, R.id.meFootNum).equals("1"));
        App.assertText(profile, R.id.meFollowersNum, "0");
        App.click(profile, R.id.txt_right);
        App.assertText(profile, R.id.txt_right, "取消关注");
        // The trailing comma keeps an id of 12 from matching 123.
        App.waitUntil("the follow reaches the server", () -> Server.get("/api/follower/" + otherId + "/?page=1&pageNum=20").contains("\"id\":" + UserInfoKeeper.userId + ","));
        App.run(1500); // the list's own loads of further pages end first
        // The next load of this profile's notes is failed once. A second pull then has to bring
        // the new follower count.
        System.setProperty("deedau.server.failOnce", "/api/user/notes/" + otherId + "/");
        try {
            App.pull(profile.findViewById(R.id.meSwipeRefreshLayout)); // the server fails it: the pull still ends
        } finally {
            System.clearProperty("deedau.server.failOnce");
        }
        App.pull(profile.findViewById(R.id.meSwipeRefreshLayout));
        App.waitUntil("the count follows", () -> App.text(profile, R.id.meFollowersNum).equals("1"));
        App.click(profile, R.id.txt_right);
        App.assertText(profile, R.id.txt_right, "关注");
        // Unfollowing must take the user's id out of the other user's follower list.
        App.waitUntil("the unfollow reaches the server", () -> !Server.get("/api/follower/" + otherId + "/?page=1&pageNum=20").contains("\"id\":" + UserInfoKeeper.userId + ","));

        // The header opens the other user's info, and the footprint intent must carry the other
        // user's id.
        App.click(profile, R.id.meHeadLayout);
        Activity info = App.next("com.talrevel.activity.OthersInfoActivity");
        App.assertText(info, R.id.othersInfoNickName, name);
        App.click(profile, R.id.meFootLayout);
        Intent foot = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(otherId, foot.getStringExtra("userid"));
    }
}
