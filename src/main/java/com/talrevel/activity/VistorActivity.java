/*
 * Shows a title-less screen for a visitor who is not signed in, and gives each tappable view its
 * next step: close this screen, open login or registration, open the agreement or privacy page in
 * WebViewActivity, or send a WeChat authorization request. Login and registration are launched
 * through the static DeeDauActivity.context, so that context must be set before those buttons are
 * tapped. While this screen lives, a static field points at it.
 */
package com.talrevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrevel.deedau.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class VistorActivity extends Activity{
	private Button loginButton;
	private Button regbutton;
	private TextView seeSomethingText;
	private TextView userAgreement;
	private TextView userPrivacy;
	private IWXAPI api;
	private LinearLayout wechatLogin;
	/**
	 * Static handle set in onCreate so other screens can reach this activity; it points at the
	 * last instance created until that one is destroyed.
	 */
	public static Activity activity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this order is
		// required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_vistor);
		activity = VistorActivity.this;
		initViews();
	}
	
	private void initViews() {
		seeSomethingText = (TextView)findViewById(R.id.seeSomething);
		// setFlags replaces every paint flag with just these two, giving underlined, anti-aliased
		// text.
		seeSomethingText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		seeSomethingText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		loginButton = (Button)findViewById(R.id.vistorLogin);
		loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The launch goes through the shared DeeDauActivity.context rather than this
				// activity, so that field must be non-null when the button is tapped.
				Intent intent=new Intent(DeeDauActivity.context,LoginActivity.class);
				DeeDauActivity.context.startActivity(intent);
			}
		});
		regbutton = (Button)findViewById(R.id.vistorSignup);
		regbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent regIntent = new Intent(DeeDauActivity.context, RegisterActivity.class);
				regIntent.putExtra("from", "comment");
				DeeDauActivity.context.startActivity(regIntent);
			}
		});
		userAgreement = (TextView) findViewById(R.id.userItems);
		userPrivacy = (TextView) findViewById(R.id.userPrivacy);
		userAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		userPrivacy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		userAgreement.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeeDauActivity.context, WebViewActivity.class);
				intent.putExtra("weburl", "https://app.example:443/agreement/");
				// Here the Intent's context only resolves the target class; the launch itself goes
				// through this activity's startActivity.
				startActivity(intent);
			}
		});
		userPrivacy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeeDauActivity.context, WebViewActivity.class);
				intent.putExtra("weburl", "https://app.example:443/privacy/");
				startActivity(intent);
			}
		});
		wechatLogin = (LinearLayout) findViewById(R.id.wechat_login);
		wechatLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new API object is created and registered on every tap, with the same app id
				// passed to both calls.
				api = WXAPIFactory.createWXAPI(DeeDauActivity.context, "YOUR_WECHAT_APP_ID", true);
				api.registerApp("YOUR_WECHAT_APP_ID");
				// The scope asks WeChat for profile access, and the state string is returned with
				// the authorization result.
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "Deedau_login";
				api.sendReq(req);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The handle is let go with the screen it points at.
		if (activity == this) activity = null;
		super.onDestroy();
	}
}
