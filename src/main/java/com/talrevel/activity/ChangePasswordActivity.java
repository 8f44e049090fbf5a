/*
 * Lets the user change their password: a tap on the commit view compares the two new-password
 * fields, and only when they match are the old and new passwords posted to "/api/changePwd/". The
 * JSON reply's errorcode decides the outcome: 708 shows an old-password error toast, and 0 shows a
 * success toast and closes the screen. Any other code, a network failure or an unparsable reply
 * leaves the screen as it is with no message.
 */
package com.talrevel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talrevel.deedau.R;
import com.talrevel.util.BaseTools;
import com.talrevel.util.NetUtils;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends Activity implements View.OnClickListener {
	
	private EditText oldPasswordEditText;
	private EditText newPasswordEditText;
	private EditText newPasswordConfirmEditText;
	private TextView errorPasswordTextView;
	private TextView commitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		initViews();
	}
	
	private void initViews() {
		oldPasswordEditText = (EditText) findViewById(R.id.et_old_password);
		newPasswordEditText = (EditText) findViewById(R.id.et_new_password);
		newPasswordConfirmEditText = (EditText) findViewById(R.id.et_new_password_comfirm);
		errorPasswordTextView = (TextView) findViewById(R.id.error_text_password);
		commitButton = (TextView) findViewById(R.id.btn_commit);
		
		commitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_commit:
			String pwd = newPasswordEditText.getText().toString();
			String pwdConfirm = newPasswordConfirmEditText.getText().toString();
			// Only matching entries reach the request, and matching is plain string equality, so
			// two empty fields also pass.
			if (checkPassword(pwd,pwdConfirm)) {
				doChangePassword();
			}
			break;
		}
	}
	
	/**
	 * 检查输入的两次密码是否一致
	 */
	private boolean checkPassword(String pwd, String pwdConfirm) {
		boolean isPasswordSame = false;
		// The label is hidden first so that a message from an earlier mismatch disappears once the
		// fields agree.
		errorPasswordTextView.setVisibility(View.GONE);
		if (pwd.equals(pwdConfirm)) {
			isPasswordSame = true;
		} else {
			errorPasswordTextView.setText("两次输入的新密码不同");
			errorPasswordTextView.setVisibility(View.VISIBLE);
		}
		return isPasswordSame;
	}
	
	private void doChangePassword() {
		String oldPassword = oldPasswordEditText.getText().toString();
		String newPassword = newPasswordEditText.getText().toString();
		RequestParams params = new RequestParams();
		params.put("oldPwd", oldPassword);
		params.put("newPwd", newPassword);
		NetUtils.postRequestWithUrl("/api/changePwd/", params, new NetUtils.NetWorkCallBack() {

			@Override
			public void onNetWorkSuccess(int statusCode, String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					// getInt throws JSONException when the key is missing or not a number, and the
					// catch below only prints it.
					int errorcode = jsonObject.getInt("errorcode");
					if (errorcode == 708) {
						BaseTools.showShortToast(ChangePasswordActivity.this, "修改失败，原密码验证错误");
					}else if (errorcode == 0) {
						BaseTools.showShortToast(ChangePasswordActivity.this, "密码修改成功");
						ChangePasswordActivity.this.finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onNetWorkLoading(int loadingProgress, int totalProgress) {
			}
			
			@Override
			public void onNetWorkFail(int statusCode) {
			}
		});
	}

}
