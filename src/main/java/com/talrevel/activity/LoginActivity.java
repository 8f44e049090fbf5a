/*
 * Runs the sign-in screen. As the user types, it checks that the account is an email or phone
 * number and that the password is not empty. On the login button it posts both to the login API,
 * adding push binding ids when they exist. The HTTP callbacks report their outcome by sending
 * LOGIN_* or FORGOT_* codes to lHandler, which closes the shared progress dialog and shows the
 * result. A successful login saves the header token and the profile fields in UserInfoKeeper,
 * announces them on EventBus and finishes the screen. A forgot-password dialog posts an email to a
 * second endpoint and returns through the same handler path.
 */
package com.talrevel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevel.config.UserInfoKeeper;
import com.talrevel.db.UserInfoMessageEvent;
import com.talrevel.deedau.R;
import com.talrevel.util.BaseTools;
import com.talrevel.util.StringUtils;
import com.talrevel.views.EmailAutoCompleteTextView;
import com.baidu.android.pushservice.PushManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
	private ImageView close;
	private TextView loginButton;
	private TextView forgetPassword;
	private TextView errorTextViewUser, errorTextViewPassword;
	private EmailAutoCompleteTextView mail;
	private EditText password;
	private ImageButton passwordClear;

	/**
	 * fpDialog is built on the first forget-password tap and reused after that; noticeDialog holds
	 * whichever progress dialog was shown last, login or email, and lHandler dismisses that one.
	 */
	private AlertDialog fpDialog;
	private Dialog noticeDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initViews();
		BaseTools.openSystemBoardDelay(this);
	}

	private void initViews() {

		close = (ImageView) findViewById(R.id.loginClose);
		forgetPassword = (TextView) findViewById(R.id.loginForgetPassword);
		loginButton = (TextView) findViewById(R.id.loginBtn);
		mail = (EmailAutoCompleteTextView) findViewById(R.id.loginMail);
		password = (EditText) findViewById(R.id.loginPassword);
		errorTextViewUser = (TextView) findViewById(R.id.error_text_user);
		errorTextViewPassword = (TextView) findViewById(R.id.error_text_password);

		loginButton.setOnClickListener(this);
		forgetPassword.setOnClickListener(this);
		close.setOnClickListener(this);
		passwordClear = (ImageButton) findViewById(R.id.loginCancelPassword);
		passwordClear.setOnClickListener(this);
		// The button starts hidden because the password field starts empty; the watcher below
		// toggles it from then on.
		passwordClear.setVisibility(View.INVISIBLE);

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
				// The clear button is shown only while there is text, and the field is
				// re-validated on every edit so the error label follows it live.
				if (password.getText().toString().equals("")) {
					passwordClear
							.setVisibility(View.INVISIBLE);
				} else {
					passwordClear.setVisibility(View.VISIBLE);
				}
				checkPassword();
			}
		});
		mail.addTextChangedListener(new TextWatcher() {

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
				// Validation runs on every edit, so after typing a lone "a" the label already
				// shows the format message.
				checkAccount(mail.getText().toString());

			}
		});

		
	}

	
	
	/**
	 * The dialog is built once; fpAccount is final so the positive button reads whatever is typed
	 * at click time.
	 */
	@SuppressLint("InflateParams")
	private void createForgetPasswordDialog() {
		LayoutInflater factory = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.activity_forgetpassword, null);
		
		final EmailAutoCompleteTextView fpAccount = (EmailAutoCompleteTextView) view
				.findViewById(R.id.forgetFindAccount);

		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		builder.setView(view);
		builder.setTitle("忘记密码？");

		builder.setPositiveButton("找回密码",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String accountStr = fpAccount.getText().toString();
						// An empty account only shows a toast and sends nothing; otherwise the
						// request starts and a progress dialog opens, which FORGOT_OVER or
						// FORGOT_ERR later closes.
						if (!accountStr.isEmpty()) {
							dialog.dismiss();
							postForgotPwd(accountStr);
							showPostEmailDialog();

						} else {
							Toast.makeText(LoginActivity.this, "请输入要找回的邮箱", Toast.LENGTH_SHORT)
									.show();

						}
					}

				});
		builder.setNegativeButton("记起密码了",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		fpDialog = builder.create();
	}

	@Override
	public void onClick(View v) {
		// Clicks are dispatched by comparing view identity with the stored fields.
		if (v == close) {
			BaseTools.closeSystemBoard(this);
				finish();			
		} else if (v == forgetPassword) {
			if (fpDialog == null) {
				createForgetPasswordDialog();
			}
			fpDialog.show();
		} else if (v == loginButton) {
			BaseTools.closeSystemBoard(this);
			// && short-circuits, so an invalid account skips the password check. The progress
			// dialog is shown before the request so that the handler has a dialog to dismiss.
			if (checkAccount(mail.getText().toString()) && checkPassword()) {
				showLoginDialog();
				doLogin();
			}
		} else if (v == passwordClear) {
			password.setText("");
		}
	}

	/**
	 * Both fields are read at call time. The name is sent as "email" if it passes the mail check
	 * and as "mobile" if it passes the phone check, so it is sent under both keys if both pass.
	 */
	public void doLogin() {
		final String userName = mail.getText().toString();
		final String userPass = password.getText().toString();

		AsyncHttpClient client = new AsyncHttpClient();
		String url = "https://app-server.example:443/api/login/";
		RequestParams params = new RequestParams();
		if (StringUtils.isValidateMail(userName)) {
			params.put("email", userName);
		}
		if (StringUtils.isValidatePhone(userName)) {
			params.put("mobile", userName);
		}
		
		params.put("passwd", userPass);
		// Push ids are sent only when bound; the channel id is logged either way.
		if(UserInfoKeeper.isBinded()){
			params.put("pushId", UserInfoKeeper.push_userId);
			params.put("pushChannel", UserInfoKeeper.channelId);
			params.put("deviceType", "android");
			Log.w("DeeDau", "isbinded"+UserInfoKeeper.channelId);
		}
		else{
			Log.w("DeeDau", "Didn't binded"+UserInfoKeeper.channelId);
		}
		// Results are not shown here; each outcome is relayed to lHandler as a message code.
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Only status 200 is parsed; any other success status sends no message.
				if (statusCode == 200) {
					String json = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(json);
						// userInfo and all of its fields are read before errorcode is compared, so
						// a reply that lacks any of them throws JSONException and ends as
						// LOGIN_ERR.
						String errorCode = jsonObject.getString("errorcode");
						
						JSONObject contentObject = jsonObject.getJSONObject("userInfo");
						String userid = contentObject.getString("id");
						String gender = contentObject.getString("gender");
						String signature = contentObject.getString("signature");
						String nickname = contentObject.getString("nickName");
						String avatar=contentObject.getString("avatar");
						String cover=contentObject.getString("cover");
						int userType=contentObject.getInt("userType");
					
						if (errorCode.equals("0")) {
							
							// The token comes from a header named "token" in any letter case; if
							// several match, each is saved in turn and the last one stays.
							for (int i = 0; i < headers.length; i++) {
								if (headers[i].getName().equalsIgnoreCase("token")) {
									UserInfoKeeper.saveToken(headers[i].getValue());
								}
							}
							UserInfoKeeper.setMail(userName);
							UserInfoKeeper.setUserId(userid);
							UserInfoKeeper.setGender(gender);
							UserInfoKeeper.setSignature(signature);
							UserInfoKeeper.setNickName(nickname);
							UserInfoKeeper.setUserType(userType+"");
							// For userid "42" and avatar "a.jpg" the URL is
							// .../static/42/avatar/a.jpg; an empty name skips the setter, which
							// leaves any stored URL in place.
							if(avatar!=null&&!avatar.isEmpty()){
							UserInfoKeeper.setAvatarUrl("https://app-server.example:443/static/"+userid+"/avatar/"+
									avatar );
							}
							if(cover!=null&&!cover.isEmpty()){
							UserInfoKeeper.setCoverUrl("https://app-server.example:443/static/"+userid+"/cover/"+
									cover );
							}
							// The values are saved before the event is built, so the getters below
							// return the values just set.
							UserInfoKeeper.saveUserInfo();
							UserInfoMessageEvent messageEvent=new UserInfoMessageEvent(UserInfoKeeper.getUserId(), UserInfoKeeper.getUserType(), UserInfoKeeper.getMail(), 
									UserInfoKeeper.getNickName(), UserInfoKeeper.getGender(),UserInfoKeeper.getSignature(), 
									UserInfoKeeper.getAvatarUrl(), "", "","","");
							EventBus.getDefault().post(messageEvent);
							
							// LOGIN_OVER makes lHandler dismiss the dialog and finish this
							// activity.
							Message msg=new Message();
							msg.what=LOGIN_OVER;
							lHandler.sendMessage(msg);

						} else {
							Message msg=new Message();
							msg.what=LOGIN_ERR;
							lHandler.sendMessage(msg);
						}
					} catch (JSONException e) {
						Message msg=new Message();
						msg.what=LOGIN_ERR;
						lHandler.sendMessage(msg);

					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				Message msg=new Message();
				msg.what=LOGIN_ERR;
				lHandler.sendMessage(msg);
			}

		});
	}

	/**
	 * Only the email is posted. Success maps to FORGOT_OVER and every error maps to FORGOT_ERR,
	 * with a parse or network error also shown as a toast with its text.
	 */
	public void postForgotPwd(String emailName) {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = "https://app-server.example:443/api/forgotpwd/";
		RequestParams params = new RequestParams();
		params.put("email", emailName);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode == 200) {
					String json = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(json);
						String errorCode = jsonObject.getString("errorcode");

						if (errorCode.equals("0")) {
							
							
							Message msg=new Message();
							msg.what=FORGOT_OVER;
							lHandler.sendMessage(msg);
							
						} else {
							Message msg=new Message();
							msg.what=FORGOT_ERR;
							lHandler.sendMessage(msg);
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(DeeDauActivity.context,
								"提交失败" + e.toString(), Toast.LENGTH_LONG).show();
						Message msg=new Message();
						msg.what=FORGOT_ERR;
						lHandler.sendMessage(msg);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				Toast.makeText(DeeDauActivity.context,
						"响应失败" + error.toString(), Toast.LENGTH_LONG).show();
				Message msg=new Message();
				msg.what=FORGOT_ERR;
				lHandler.sendMessage(msg);
			}

		});
	}

	/**
	 * Reassigning noticeDialog replaces the earlier reference, so lHandler can dismiss only the
	 * latest dialog.
	 */
	private void showPostEmailDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				LoginActivity.this);

		builder.setTitle("忘记密码");
		builder.setMessage("正在发送邮件...");

		noticeDialog = builder.create();
		noticeDialog.show();

	}
	private void showLoginDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

		builder.setTitle("用户登录");
		builder.setMessage("正在登录，请稍等...");
		noticeDialog = builder.create();
		noticeDialog.show();

	}
	/**
	 * A touch that reaches the activity closes the keyboard and is consumed by returning true.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		BaseTools.closeSystemBoard(this);
		return true;
	}
	
	/**
	 * Returns true only for non-empty text that passes the mail or phone check. The label is
	 * hidden first so that a corrected entry clears the old message.
	 */
	private boolean checkAccount(String text) {
		boolean flag = false;
		errorTextViewUser.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(text)) {
			if (StringUtils.isValidateMail(text)||StringUtils.isValidatePhone(text)) {
				flag = true;
			} else {
				errorTextViewUser.setVisibility(View.VISIBLE);
				errorTextViewUser.setText("邮箱或手机号格式不合法");
			}
		} else {
			errorTextViewUser.setVisibility(View.VISIBLE);
			errorTextViewUser.setText("邮箱或手机号不能为空");
		}
		return flag;
	}

	/**
	 * Only emptiness is checked: a single space passes, because TextUtils.isEmpty(" ") is false.
	 */
	private boolean checkPassword(){
		boolean flag = false;
		errorTextViewPassword.setVisibility(View.GONE);
		if (TextUtils.isEmpty(password.getText().toString())) {
			errorTextViewPassword.setVisibility(View.VISIBLE);
			errorTextViewPassword.setText("密码不能为空");
		} else {
			flag = true;
		}
		return flag;
	}
	/**
	 * The Handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs on the main looper where dialogs and toasts can be used.
	 */
	@SuppressLint("HandlerLeak")
	private Handler lHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// On success it resumes push work and queues a second profile event. It then closes
			// the visitor screen if one is held, dismisses the dialog, shows a toast and finishes.
			case LOGIN_OVER:
				PushManager.resumeWork(getApplicationContext());
			
					if (noticeDialog != null) {
						// The post runs after the current message and reads UserInfoKeeper's
						// fields directly, not through getters; any exception is only logged.
						new Handler().post(new Runnable(){
				            @Override    
				            public void run() {
				            	try{
				            		//同步用户信息
									UserInfoMessageEvent messageEvent=new UserInfoMessageEvent(UserInfoKeeper.userId,
											UserInfoKeeper.userType,
											UserInfoKeeper.mail, UserInfoKeeper.nickName, 
											UserInfoKeeper.gender, UserInfoKeeper.signature, 
											UserInfoKeeper.avatarUrl, "", "","","");
									EventBus.getDefault().post(messageEvent);
									
									
								}
								catch (Exception e) {
									Log.e("DeeDau",
											"Login Success,getMomentList Exception "+e.toString());

								}
							}
						});
						
					}
													
				// If the static reference is set, that screen is finished together with this one.
				if (VistorActivity.activity != null) {
					VistorActivity.activity.finish();

				}
				noticeDialog.dismiss();
				Toast.makeText(DeeDauActivity.context, "登录成功！",
						Toast.LENGTH_SHORT).show();
				finish();
				
				
				break;
			case LOGIN_ERR:
				if (noticeDialog != null) {
					noticeDialog.dismiss();
				}
				Toast.makeText(DeeDauActivity.context,
						"登录名或密码不正确，请重新输入", Toast.LENGTH_LONG).show();
				
				break;
			case FORGOT_OVER:
				if (noticeDialog != null) {
					noticeDialog.dismiss();
				}
				Toast.makeText(DeeDauActivity.context,
						"邮件已发送到您的邮箱中，请查收", Toast.LENGTH_LONG).show();
				break;
			// FORGOT_ERR only dismisses the dialog; its toasts were already shown in
			// postForgotPwd's callbacks.
			case FORGOT_ERR:
				if (noticeDialog != null) {
					noticeDialog.dismiss();
				}
				break;
		}
		}
		
	};
	/**
	 * The codes only need to be distinct within lHandler's switch; all four are constant
	 * variables, so they can serve as case labels.
	 */
	private final int LOGIN_OVER=1;
	private final int LOGIN_ERR=2;
	private final static int FORGOT_OVER=3;
	private final static int FORGOT_ERR=4;
	
}
