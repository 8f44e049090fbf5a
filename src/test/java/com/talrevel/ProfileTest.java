/*
 * Robolectric tests of the profile and settings screens. Each test launches the app, signs up a
 * fresh account, changes something through the UI, then checks both the screen and the backend's
 * copy. serverUser reads the user record by UserInfoKeeper.userId, so it only works after sign-up.
 * The settings test changes the version the server reports through a system property, and clears
 * it in a finally block so later tests see the default.
 */
package com.talrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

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
public class ProfileTest {

    /**
     * Returns the userInfo object the backend holds for the current id. It is read from the
     * server, not from what the app keeps.
     */
    private static JSONObject serverUser() throws Exception {
        return new JSONObject(Server.get("/api/getuserbyId/" + UserInfoKeeper.userId + "/")).getJSONObject("userInfo");
    }

    @Test
    public void newAvatarShowsUprightIsUploadedAndOpensFullScreen() throws Exception {
        Activity main = App.launch();
        App.signUp(main, App.newMail(), "secret1");
        // A 120 by 60 landscape photo with 6 as its last argument. The assertion below expects the
        // bitmap rotated by its EXIF angle, so it must come out taller than wide.
        App.photo("portrait.jpg", 120, 60, 6);
        Activity profile = App.profile(main);
        App.click(profile, R.id.myInfoHead);
        App.pickPhoto(profile, 0);
        // The bitmap is taken straight from the ImageView, so the check is on the image as
        // displayed.
        Bitmap shown = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.myInfoHeadImage)).getDrawable()).getBitmap();
        assertTrue("rotated by its EXIF angle", shown.getHeight() > shown.getWidth());
        // Passes once the kept avatar URL contains the server's avatar path. That URL must then
        // answer 200, and the server's record must name an avatar_ file.
        App.waitUntil("the server's avatar is kept", () -> UserInfoKeeper.avatarUrl.contains("/avatar/avatar_"));
        assertEquals(200, Server.status(UserInfoKeeper.avatarUrl));
        assertTrue(serverUser().getString("avatar").startsWith("avatar_"));

        Activity again = App.profile(main);
        // The presence of a click listener on the head image is taken as the sign that the avatar
        // has loaded.
        App.waitUntil("the avatar loads", () -> again.findViewById(R.id.myInfoHeadImage).hasOnClickListeners());
        App.click(again, R.id.myInfoHeadImage);
        // getNextStartedActivity consumes the intent. Its key_selected_pic extra must equal the
        // kept server URL, so the full-screen view opens the uploaded avatar.
        Intent picture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserInfoKeeper.avatarUrl, picture.getStringExtra("key_selected_pic"));
    }

    @Test
    public void genderNicknameAndSignatureReachTheServer() throws Exception {
        Activity main = App.launch();
        App.signUp(main, App.newMail(), "secret1");
        Activity profile = App.profile(main);
        App.click(profile, R.id.myInfoGender);
        AlertDialog genders = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the latest gender dialog is expected to show on screen as 女 and to be stored
        // as female on the server.
        shadowOf(genders).clickOnItem(1);
        App.assertText(profile, R.id.myInfoGenderText, "女");
        App.waitUntil("the server keeps the gender", () -> {
            try {
                return serverUser().getString("gender").equals("female");
            } catch (Exception e) {
                return false;
            }
        });

        App.click(profile, R.id.myInfoNickName);
        Activity nickname = App.next("com.talrevel.activity.MyInfoSettingActivity");
        // An empty nickname must give the minimum-length toast. The 31 characters below (three
        // runs of ten plus one) must give the toast for more than 30.
        App.type(nickname, R.id.myInfoSettingEditor, "");
        shadowOf(nickname).clickMenuItem(R.id.action_myinfo_save);
        App.waitForToast("请输入最少一个字符!");
        App.type(nickname, R.id.myInfoSettingEditor, "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一");
        shadowOf(nickname).clickMenuItem(R.id.action_myinfo_save);
        App.waitForToast("昵称最多30个字符，请重新输入!!");
        App.type(nickname, R.id.myInfoSettingEditor, "山海");
        shadowOf(nickname).clickMenuItem(R.id.action_myinfo_save);
        // Checked right after the menu click with no wait, so the valid save is expected to close
        // the editor at once.
        assertTrue(nickname.isFinishing());

        App.click(profile, R.id.myInfoWhatUp);
        Activity signature = App.next("com.talrevel.activity.MyInfoSettingActivity");
        // Unlike the nickname, an empty signature is accepted: the editor closes and the server
        // ends up with an empty string.
        App.type(signature, R.id.myInfoSettingEditor, "");
        shadowOf(signature).clickMenuItem(R.id.action_myinfo_save);
        assertTrue(signature.isFinishing());
        App.waitUntil("the server keeps the nickname and the empty signature", () -> {
            try {
                return serverUser().getString("nickName").equals("山海") && serverUser().getString("signature").isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        // The me tab on the main screen must show the new nickname too. It is polled rather than
        // read once.
        App.waitUntil("the me tab shows the nickname", () -> App.text(main, R.id.meNickName).equals("山海"));
    }

    @Test
    public void settingsShowTheVersionCheckForUpdatesAndSendFeedback() {
        Activity main = App.launch();
        App.signUp(main, App.newMail(), "secret1");
        App.click(main, R.id.tab_me);
        App.tab(main, "UserInfoFragment").findViewById(R.id.img_right).performClick();
        Activity settings = App.next("com.talrevel.activity.SettingActivity");
        App.assertText(settings, R.id.versionText, " v1.0");
        App.click(settings, R.id.settingUpdate);
        // With no version property set, the update check must report that the app is already up to
        // date.
        App.waitForToast("已经是最新版本");
        // Raising the server's reported version code to 2 is expected to make the check offer an
        // update. The finally block clears the property so it cannot leak into other tests in the
        // same JVM.
        System.setProperty("deedau.server.versionCode", "2");
        try {
            App.click(settings, R.id.settingUpdate);
            App.waitUntil("a newer version is offered", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("发现新版本"));
        } finally {
            System.clearProperty("deedau.server.versionCode");
        }

        App.click(settings, R.id.settingFeedback);
        Activity feedback = App.next("com.talrevel.activity.MyInfoSettingActivity");
        // Saving empty feedback gives the same minimum-length toast as the nickname editor. After
        // text is typed, the thanks toast confirms the feedback was sent.
        shadowOf(feedback).clickMenuItem(R.id.action_myinfo_save);
        App.waitForToast("请输入最少一个字符!");
        App.type(feedback, R.id.myInfoSettingEditor, "地图很好用");
        shadowOf(feedback).clickMenuItem(R.id.action_myinfo_save);
        App.waitForToast("感谢您的反馈,祝您使用愉快！！");
    }
}
