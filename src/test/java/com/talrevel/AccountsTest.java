/*
 * Robolectric tests that drive the account screens as a user would, through App's helpers, against
 * the server App.launch starts: sign-up, login and logout, password reset and change, and WeChat
 * login. Each test launches the app afresh and uses App.newMail for a new account, because
 * accounts stay registered on the server between tests. Checks done on the device show at once in
 * error text views, while server answers arrive as toasts or state changes that the test waits
 * for.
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

import com.talrevel.config.UserInfoKeeper;
import com.talrevel.deedau.R;
import com.tencent.mm.sdk.openapi.WeChat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @Test
    public void visitorScreenOpensTheServersPagesAndLooksAround() {
        // The privacy link starts a web screen whose weburl extra holds the page address, and the
        // look-around button finishes the visitor screen.
        Activity main = App.launch();
        App.click(main, R.id.tab_me);
        App.click(main, R.id.userToSignup);
        Activity visitor = App.next("com.talrevel.activity.VistorActivity");
        App.click(visitor, R.id.userPrivacy);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://app.example:443/privacy/", page.getStringExtra("weburl"));
        App.click(visitor, R.id.seeSomething);
        assertTrue(visitor.isFinishing());
    }

    @Test
    public void signUpLogsInAndCompletesTheProfile() {
        Activity main = App.launch();
        String mail = App.newMail();
        App.click(main, R.id.tab_me);
        App.click(main, R.id.userToSignup);
        App.click(App.next("com.talrevel.activity.VistorActivity"), R.id.vistorSignup);
        Activity register = App.next("com.talrevel.activity.RegisterActivity");
        App.type(register, R.id.signupAccount, mail);
        App.type(register, R.id.signupPassword, "secret1");
        App.type(register, R.id.signupAgainPassword, "secret1");
        App.click(register, R.id.signupBtn);
        // The toast follows the server's answer, so it is waited for before the login state is
        // checked.
        App.waitForToast("注册成功！");
        assertTrue(UserInfoKeeper.isLogin());

        Activity consummate = App.next("com.talrevel.activity.ConsummateActivity");
        App.type(consummate, R.id.consummateNickName, "小满");
        App.click(consummate, R.id.consummateFemale);
        App.click(consummate, R.id.consummateDone);
        // Saving the profile goes through the server, so the test waits for the me tab to show the
        // name before checking the stored gender.
        App.waitUntil("the me tab shows the new name", () -> App.text(main, R.id.meNickName).equals("小满"));
        assertEquals("female", UserInfoKeeper.gender);
    }

    @Test
    public void signUpShowsTheCodesChecks() {
        Activity main = App.launch();
        String mail = App.newMail();
        // This first sign-up takes the address, so the last attempt with it must fail; logging out
        // returns to the visitor state for the second try.
        App.signUp(main, mail, "secret1");
        App.waitUntil("the me tab shows the new user", () -> App.text(main, R.id.meNickName).startsWith("地道用户"));
        App.click(App.profile(main), R.id.myInfoLogout);

        App.click(main, R.id.userToSignup);
        App.click(App.next("com.talrevel.activity.VistorActivity"), R.id.vistorSignup);
        Activity register = App.next("com.talrevel.activity.RegisterActivity");
        // The checks come in order on one screen: empty account, bad format, unequal passwords,
        // and only then the server's refusal.
        App.click(register, R.id.signupBtn);
        App.assertText(register, R.id.error_text_user, "邮箱或手机号不能为空");
        App.type(register, R.id.signupAccount, "not-an-account");
        App.click(register, R.id.signupBtn);
        App.assertText(register, R.id.error_text_user, "邮箱或手机号格式不合法");
        App.type(register, R.id.signupAccount, mail);
        App.type(register, R.id.signupPassword, "one");
        App.type(register, R.id.signupAgainPassword, "two");
        App.click(register, R.id.signupBtn);
        App.assertText(register, R.id.error_text_password, "两次输入的密码不相同");
        App.type(register, R.id.signupAgainPassword, "one");
        App.click(register, R.id.signupBtn);
        App.waitForToast("账号已经被注册");
        assertFalse(UserInfoKeeper.isLogin());
    }

    @Test
    public void logInWithTheRightPasswordOnlyAndLogOut() {
        Activity main = App.launch();
        String mail = App.newMail();
        App.signUp(main, mail, "secret1");
        String oldToken = UserInfoKeeper.getToken();
        Activity profile = App.profile(main);
        App.click(profile, R.id.myInfoLogout);
        // A request with the old token getting 401 shows that logging out also ended the session
        // on the server, not only on the device.
        App.waitUntil("the server ends the session", () -> Server.post("/api/notify/finish/", oldToken, "") == 401);
        assertFalse(UserInfoKeeper.isLogin());
        assertEquals(View.VISIBLE, main.findViewById(R.id.userUnLoginLayout).getVisibility());

        Activity login = App.loginScreen(main, "", "");
        // Login checks for an empty account, then an empty password, then asks the server, which
        // refuses the wrong password without logging in.
        App.click(login, R.id.loginBtn);
        App.assertText(login, R.id.error_text_user, "邮箱或手机号不能为空");
        App.type(login, R.id.loginMail, mail);
        App.click(login, R.id.loginBtn);
        App.assertText(login, R.id.error_text_password, "密码不能为空");
        App.type(login, R.id.loginPassword, "wrong");
        App.click(login, R.id.loginBtn);
        App.waitForToast("登录名或密码不正确，请重新输入");
        assertFalse(UserInfoKeeper.isLogin());

        App.type(login, R.id.loginPassword, "secret1");
        App.click(login, R.id.loginBtn);
        App.waitForToast("登录成功！");
        assertFalse(UserInfoKeeper.getToken().isEmpty());
        App.waitUntil("the me tab shows the user", () -> App.text(main, R.id.meNickName).startsWith("地道用户"));
    }

    @Test
    public void forgottenPasswordSendsTheMailOfAKnownAccount() {
        Activity main = App.launch();
        String mail = App.newMail();
        // The account exists before the reset is asked for, so the server knows the address.
        App.signUp(main, mail, "secret1");
        App.click(App.profile(main), R.id.myInfoLogout);
        Activity login = App.loginScreen(main, "", "");
        App.click(login, R.id.loginForgetPassword);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Pressing the positive button with the field empty only shows a prompt toast and the
        // dialog stays open, so the same dialog is filled in and pressed again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.waitForToast("请输入要找回的邮箱");
        App.type(dialog.findViewById(R.id.forgetFindAccount), mail);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.waitForToast("邮件已发送到您的邮箱中，请查收");
    }

    @Test
    public void weChatLoginUsesTheWeChatNameAndHidesTheAccountRows() {
        Activity main = App.launch();
        App.click(main, R.id.tab_me);
        App.click(main, R.id.userToSignup);
        App.click(App.next("com.talrevel.activity.VistorActivity"), R.id.wechat_login);
        Activity entry = App.next("com.talrevel.deedau.wxapi.WXEntryActivity");
        // Both the login and the stored nickname come from the WeChat answer, so the test waits
        // for them together.
        App.waitUntil("the WeChat user is logged in", () -> UserInfoKeeper.isLogin() && WeChat.nickname().equals(UserInfoKeeper.nickName));
        App.waitUntil("the me tab shows the WeChat name", () -> App.text(main, R.id.meNickName).equals(WeChat.nickname()));
        Activity profile = App.profile(main);
        // A WeChat account has no password here, so its profile hides the change-password row.
        assertEquals(View.GONE, profile.findViewById(R.id.change_password).getVisibility());

        Activity again = App.start(new Intent(entry.getIntent())); // the same answer again, its code used up
        App.waitUntil("the refused code closes the screen", again::isFinishing);
    }

    @Test
    public void changePasswordChecksTheOldOneAndTheNewOneWorks() {
        Activity main = App.launch();
        String mail = App.newMail();
        App.signUp(main, mail, "secret1");
        // Change password is reached from the profile row that WeChat accounts do not show.
        App.click(App.profile(main), R.id.change_password);
        Activity change = App.next("com.talrevel.activity.ChangePasswordActivity");
        App.type(change, R.id.et_old_password, "secret1");
        App.type(change, R.id.et_new_password, "secret2");
        // Unequal new passwords fail on the device, a wrong old password fails on the server, and
        // the final login with secret2 proves the third try changed it.
        App.type(change, R.id.et_new_password_comfirm, "secret3");
        App.click(change, R.id.btn_commit);
        App.assertText(change, R.id.error_text_password, "两次输入的新密码不同");
        App.type(change, R.id.et_old_password, "wrong");
        App.type(change, R.id.et_new_password_comfirm, "secret2");
        App.click(change, R.id.btn_commit);
        App.waitForToast("修改失败，原密码验证错误");
        App.type(change, R.id.et_old_password, "secret1");
        App.click(change, R.id.btn_commit);
        App.waitForToast("密码修改成功");

        App.click(App.profile(main), R.id.myInfoLogout);
        Activity login = App.loginScreen(main, mail, "secret2");
        App.click(login, R.id.loginBtn);
        App.waitForToast("登录成功！");
    }

    @Test
    public void weChatOpeningTheAppWithARequestClosesTheScreen() {
        Activity main = App.launch();
        // Two request kinds, one with a message and an extra and one with neither, each open the
        // entry screen, which finishes straight away.
        WeChat.openApp(main, 4, "看看这个", "note=1");
        assertTrue(App.next("com.talrevel.deedau.wxapi.WXEntryActivity").isFinishing());
        WeChat.openApp(main, 3, null, null);
        assertTrue(App.next("com.talrevel.deedau.wxapi.WXEntryActivity").isFinishing());
    }
}
