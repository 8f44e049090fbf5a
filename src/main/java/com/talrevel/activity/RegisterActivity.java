/*
 * Registers a new account from one email-or-phone field and two password fields, then logs in with
 * the same credentials. Text watchers keep the clear buttons and the account error label in step
 * with the input. The sign-up button re-validates both fields, then doSignup shows a progress
 * dialog and posts to the register endpoint. A successful register response leads straight into a
 * login request, whose response fills UserInfoKeeper and saves it. Both network callbacks report
 * only by sending SIGN_OVER, SIGN_ERR or SIGN_ALREADY to lHandler, which dismisses the dialog,
 * shows a toast and, on success, moves on to ConsummateActivity.
 */
package com.talrevel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevel.config.UserInfoKeeper;
import com.talrevel.deedau.R;
import com.talrevel.util.BaseTools;
import com.talrevel.util.StringUtils;
import com.talrevel.views.EmailAutoCompleteTextView;
import com.baidu.android.pushservice.PushManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener {
	/**
	 * Message codes the network callbacks send to lHandler; each one selects one branch of
	 * handleMessage.
	 */
	private static final int SIGN_OVER = 1;
	private static final int SIGN_ERR = 2;
	private static final int SIGN_ALREADY = 3;
	private TextView login;
	private ImageButton close;
	private TextView signUpBtn;
	private EditText password;
	private EditText passwordAgain;
	private EmailAutoCompleteTextView account;
	private ImageButton clearPassword;
	private ImageButton clearAgainPassword;
	private TextView errorTextViewUser;
	private TextView errorTextViewPassword;
	/**
	 * Created by showSignUpDialog. Every handler branch dismisses it behind a null check, since it
	 * exists only after a sign-up attempt has started.
	 */
	private Dialog noticeDialog;
	private LinearLayout informationLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Must run after setContentView, because findViewById searches the layout that was just
		// inflated.
		initViews();
		BaseTools.openSystemBoardDelay(RegisterActivity.this);
	}

	private void initViews() {
		login = (TextView) findViewById(R.id.signupLogin);
		close = (ImageButton) findViewById(R.id.signupClose);
		signUpBtn = (TextView) findViewById(R.id.signupBtn);
		password = (EditText) findViewById(R.id.signupPassword);
		passwordAgain = (EditText) findViewById(R.id.signupAgainPassword);
		account = (EmailAutoCompleteTextView) findViewById(R.id.signupAccount);
		clearPassword = (ImageButton) findViewById(R.id.signupCancelPassword);
		clearAgainPassword = (ImageButton) findViewById(R.id.signupCancelAgainPassword);
		signUpBtn.setOnClickListener(this);
		errorTextViewPassword = (TextView) findViewById(R.id.error_text_password);
		errorTextViewUser = (TextView) findViewById(R.id.error_text_user);
		informationLayout = (LinearLayout) findViewById(R.id.information_layout);

		close.setOnClickListener(this);
		login.setOnClickListener(this);
		clearAgainPassword.setOnClickListener(this);
		clearPassword.setOnClickListener(this);

		// Both clear buttons start hidden because both fields start empty; the watchers below show
		// them once text appears.
		clearAgainPassword.setVisibility(View.INVISIBLE);
		clearPassword.setVisibility(View.INVISIBLE);

		password.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the clear button only while the field holds text: typing "a" shows it, and
				// deleting that character hides it again.
				if (password.getText().toString().equals("")) {
					clearPassword.setVisibility(View.INVISIBLE);
				} else {
					clearPassword.setVisibility(View.VISIBLE);
				}
			}
		});
		// passwordAgain
		passwordAgain.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (passwordAgain.getText().toString().equals("")) {
					clearAgainPassword.setVisibility(View.INVISIBLE);
				} else {
					clearAgainPassword.setVisibility(View.VISIBLE);
				}
			}

		});

		account.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Validates on every edit, so the account error label changes as the user types;
				// the returned boolean is ignored here and only matters in onClick.
				checkAccount(s.toString());
			}

		});
	}

	@Override
	public void onClick(View v) {
		// Compares the clicked view by identity with the fields set in initViews, so one listener
		// serves all five buttons.
		if (v == login) {
			// Opens LoginActivity and finishes this screen, so Back does not return to the
			// registration form.
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		} else if (v == close) {
			BaseTools.closeSystemBoard(RegisterActivity.this);
			finish();
		} else if (v == signUpBtn) {
			// Closes the keyboard first, then validates.
			BaseTools.closeSystemBoard(RegisterActivity.this);
			// The account is checked before the password, and the nested ifs short-circuit. With
			// an invalid account, checkPassword does not run and the password label keeps whatever
			// state it had before.
			if (checkAccount(account.getText().toString())) {
				if (checkPassword()) {
					doSignup();
				}
			}
		} else if (v == clearPassword) {
			// Setting empty text fires the password watcher, which hides this clear button again.
			password.setText("");
		} else if (v == clearAgainPassword) {
			passwordAgain.setText("");
		}
	}

	/**
	 * Returns true only for non-empty text that StringUtils accepts as an email or as a phone
	 * number. It first hides the label, then shows it with either the format message or the
	 * empty-input message, so the label always reflects the latest check. Example: "" returns
	 * false and shows the empty-input message.
	 */
	private boolean checkAccount(String text) {
		errorTextViewUser.setVisibility(View.GONE);
		boolean result = false;
		if (!TextUtils.isEmpty(text)) {
			// 输入不为空
			if (StringUtils.isValidateMail(text)
					|| StringUtils.isValidatePhone(text)) {
				// 输入合法的邮箱或者手机号
				result = true;
			} else {
				// 输入错误的邮箱或者手机号
				errorTextViewUser.setVisibility(View.VISIBLE);
				errorTextViewUser.setText("邮箱或手机号格式不合法");
			}
		} else {
			errorTextViewUser.setVisibility(View.VISIBLE);
			errorTextViewUser.setText("邮箱或手机号不能为空");
		}
		return result;
	}

	/**
	 * Requires a non-empty first password that is exactly equal to the repeat field; equality with
	 * a non-empty password also rules out an empty repeat. Example: "abc"/"abc" returns true,
	 * "abc"/"abd" shows the mismatch message, and "" fails before any comparison.
	 */
	private boolean checkPassword() {
		errorTextViewPassword.setVisibility(View.GONE);
		boolean result = false;
		if (TextUtils.isEmpty(password.getText().toString())) {
			errorTextViewPassword.setVisibility(View.VISIBLE);
			errorTextViewPassword.setText("密码不能为空");
		} else {
			if (password.getText().toString()
					.equals(passwordAgain.getText().toString())) {
				result = true;
			} else {
				errorTextViewPassword.setVisibility(View.VISIBLE);
				errorTextViewPassword.setText("两次输入的密码不相同");
			}
		}
		return result;
	}

	private void doSignup() {
		// The dialog is shown before the asynchronous request starts and stays up until a lHandler
		// branch dismisses it.
		showSignUpDialog();
		// Whichever kind the account does not match stays an empty string, so both mobile and
		// email are always sent. An account accepted as an email goes out with an empty mobile,
		// and the reverse for a phone number.
		String phoneNum = "";
		String email = "";
		String accountText = account.getText().toString();
		if (StringUtils.isValidateMail(accountText)) {
			email = accountText;
		}
		if (StringUtils.isValidatePhone(accountText)) {
			phoneNum = accountText;
		}
		final String userPass = password.getText().toString();

		signUp(phoneNum, email, userPass);

	}

	/**
	 * Posts mobile, email and passwd as form parameters; the outcome reaches the UI only through
	 * lHandler. An errorcode of "0" starts the login, "794" sends SIGN_ALREADY, and any other
	 * code, a JSON error or an HTTP failure sends SIGN_ERR.
	 */
	public void signUp(final String phoneNum, final String email,
			final String userPass) {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = "https://appserver.example:443/api/register/";
		RequestParams params = new RequestParams();
		params.put("mobile", phoneNum);
		params.put("email", email);
		params.put("passwd", userPass);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// Only status 200 is parsed; any other status reaching onSuccess sends no message
				// to lHandler.
				if (statusCode == 200) {
					String json = new String(response);
					try {
						JSONObject jsonObject = new JSONObject(json);
						String errorcode = jsonObject.getString("errorcode");
						if (errorcode.equals("0")) {

							// Logs in with the account field's current text and the password that
							// was registered. The dialog stays open until the login outcome
							// arrives.
							loginAfterSignUp(
									account.getText().toString(), userPass);
						} else if (errorcode.equals("794")) {
							Message signOverMessage = new Message();
							signOverMessage.what = SIGN_ALREADY;
							RegisterActivity.this.lHandler
									.sendMessage(signOverMessage);
						} else {
							Message signOverMessage = new Message();
							signOverMessage.what = SIGN_ERR;
							RegisterActivity.this.lHandler
									.sendMessage(signOverMessage);
						}
					} catch (JSONException e) {
						// A malformed body or a missing errorcode is reported the same way as any
						// other sign-up failure.
						Log.e("DeeDau", "sign up Exception" + e.toString());
						Message signOverMessage = new Message();
						signOverMessage.what = SIGN_ERR;
						RegisterActivity.this.lHandler
								.sendMessage(signOverMessage);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				error.printStackTrace();
				Message signOverMessage = new Message();
				signOverMessage.what = SIGN_ERR;
				RegisterActivity.this.lHandler.sendMessage(signOverMessage);
			}
		});
	}

	/**
	 * Sends email or mobile depending on which validator accepts userName, plus passwd. When
	 * UserInfoKeeper.isBinded() is true, the push user id, channel id and device type are added;
	 * otherwise only a warning is logged and those parameters are left out.
	 */
	public void loginAfterSignUp(final String userName, final String userPass) {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = "https://appserver.example:443/api/login/";
		RequestParams params = new RequestParams();
		if (StringUtils.isValidateMail(userName)) {
			params.put("email", userName);
		}
		if (StringUtils.isValidatePhone(userName)) {
			params.put("mobile", userName);
		}
		params.put("passwd", userPass);
		if (UserInfoKeeper.isBinded()) {
			params.put("pushId", UserInfoKeeper.push_userId);
			params.put("pushChannel", UserInfoKeeper.channelId);
			params.put("deviceType", "android");
		} else {
			Log.w("DeeDau", "Didn't binded" + UserInfoKeeper.channelId);
		}
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				if (statusCode == 200) {
					String json = new String(response);
					try {
						JSONObject jsonObject = new JSONObject(json);
						String errorcode = jsonObject.getString("errorcode");
						// All userInfo fields are read before errorcode is tested. A response
						// missing any of them throws JSONException and becomes SIGN_ERR, even when
						// errorcode is "0".
						JSONObject contentObject = jsonObject
								.getJSONObject("userInfo");
						String userid = contentObject.getString("id");
						String gender = contentObject.getString("gender");
						String signature = contentObject
								.getString("signature");
						String nickname = contentObject.getString("nickName");
						String avatar = contentObject.getString("avatar");
						String cover = contentObject.getString("cover");
						System.out.println("注册完成后返回的JSON："
								+ jsonObject.toString());
						if (errorcode.equals("0")) {
							// Scans the response headers for a name equal to "token", ignoring
							// case. Every match is saved, so the last one wins; with no match, no
							// token is saved.
							for (int i = 0; i < headers.length; i++) {
								if (headers[i].getName().equalsIgnoreCase(
										"token")) {
									String tokenValue = headers[i].getValue();
									UserInfoKeeper.saveToken(tokenValue);
								}
							}
							UserInfoKeeper.setMail(userName);
							UserInfoKeeper.setUserId(userid);
							UserInfoKeeper.setGender(gender);
							UserInfoKeeper.setSignature(signature);
							UserInfoKeeper.setNickName(nickname);
							// Builds the URL as the static path, then userid, then "/avatar/" or
							// "/cover/", then the file name. For example, userid "42" and avatar
							// "a.png" give a path ending "/static/42/avatar/a.png". An empty name
							// leaves that URL unset.
							if (avatar != null && !avatar.isEmpty()) {
								String avatarUrl = "https://appserver.example:443/static/"
										+ userid + "/avatar/"
										+ avatar;
								UserInfoKeeper.setAvatarUrl(avatarUrl);
							}
							if (cover != null && !cover.isEmpty()) {
								String coverUrl = "https://appserver.example:443/static/"
										+ userid + "/cover/"
										+ cover;
								UserInfoKeeper.setCoverUrl(coverUrl);
							}
							// Persists the user record only after every setter has run, and only
							// then sends SIGN_OVER.
							UserInfoKeeper.saveUserInfo();
							Message signOverMessage = new Message();
							signOverMessage.what = SIGN_OVER;
							RegisterActivity.this.lHandler
									.sendMessage(signOverMessage);
						} else {
							// 注册出错
							Message signOverMessage = new Message();
							signOverMessage.what = SIGN_ERR;
							RegisterActivity.this.lHandler
									.sendMessage(signOverMessage);
						}
					} catch (JSONException e) {
						Message signOverMessage = new Message();
						signOverMessage.what = SIGN_ERR;
						RegisterActivity.this.lHandler
								.sendMessage(signOverMessage);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Log.e("DeeDau", "login after sign up failure" + error.toString());
				Message signOverMessage = new Message();
				signOverMessage.what = SIGN_ERR;
				RegisterActivity.this.lHandler.sendMessage(signOverMessage);
			}
		});
	}

	private void showSignUpDialog() {
		// 构建
		AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
		// 设置参数
		builder.setTitle("用户注册").setMessage("正在注册，请稍等...");
		noticeDialog = builder.create();
		noticeDialog.show();
	}

	/**
	 * Built with the no-argument constructor on the main thread, so it uses that thread's Looper
	 * and handleMessage runs on the UI thread. That is where dialogs, toasts and activity starts
	 * are allowed. The annotation silences lint's warning about a non-static Handler that refers
	 * to the activity.
	 */
	@SuppressLint("HandlerLeak")
	private Handler lHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SIGN_OVER:
				// On success, push work is resumed, the visitor screen is finished if it is still
				// open, and this screen is replaced by ConsummateActivity.
				PushManager.resumeWork(getApplicationContext());
				if (noticeDialog != null) {
					noticeDialog.dismiss();
				}
				if(VistorActivity.activity != null){
					VistorActivity.activity.finish();
				}
				Toast.makeText(DeeDauActivity.context, "注册成功！",
						Toast.LENGTH_SHORT).show();
				// finish() only marks this activity to close, so the startActivity call that
				// follows still works.
				RegisterActivity.this.finish();
				RegisterActivity.this.startActivity(new Intent(RegisterActivity.this, ConsummateActivity.class));
				break;
			case SIGN_ERR:
				if (noticeDialog != null) {
					noticeDialog.dismiss();
				}
				// SIGN_ERR covers register errors, login errors, JSON errors and network failures
				// alike, so this one message is shown for all of them.
				Toast.makeText(DeeDauActivity.context, "注册失败，请检查用户名或者密码是否正确？",
						Toast.LENGTH_SHORT).show();
				break;
			case SIGN_ALREADY:
				if (noticeDialog != null) {
					noticeDialog.dismiss();
				}
				Toast.makeText(DeeDauActivity.context, "账号已经被注册", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	/**
	 * Runs only for touches that no child view consumed. It hides the soft keyboard of the focused
	 * view, and returning true consumes the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View focus = getCurrentFocus();
		if (focus != null) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(focus.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return true;
	}
}
