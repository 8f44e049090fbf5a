/*
 * Presents an action menu for one comment: report, copy text, cancel, and a delete option shown
 * only to the comment's author. The extras supply the report URL, the author id, the comment id,
 * the list position and the comment text. Delete starts an asynchronous DELETE request and at once
 * returns the position with RESULT_OK, without waiting for the server. The server's answer is only
 * logged.
 */
package com.talrevel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevel.config.UserInfoKeeper;
import com.talrevel.deedau.R;
import com.talrevel.util.BaseTools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class ReportReplyActivity extends Activity {
	private String url = "";
	private TextView report;
	private TextView copy;
	private TextView cancel;
	private String userid;
	private TextView deleteComment;
	private ImageView temp;
	private String commentid;
	private int position;
	private String commentStr = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Bundle bundle = getIntent().getExtras();
			url = bundle.getString("report");
			userid = bundle.getString("userid");
			commentid = bundle.getString("commentid");
			// Read under the key "postion", the same key used for the delete result, so the caller
			// must use this spelling. A missing key gives 0.
			position = bundle.getInt("postion");
			commentStr = bundle.getString("commentStr");
		} catch (Exception e) {
			Log.e("DeeDau", "report reply get report url Exception" + e.toString());
		}
		this.setContentView(R.layout.activity_report_reply);
		initViews();
		// Needs the views found in initViews, so it must run after it.
		initDeleteComment();
		
	}
	/**
	 * 初始化view
	 */
	private void initViews(){
		cancel = (TextView) this.findViewById(R.id.cancelReport);
		report = (TextView) this.findViewById(R.id.report);
		copy =  (TextView) this.findViewById(R.id.copy);
		deleteComment = (TextView) this.findViewById(R.id.reportDeleteComment);
		temp = (ImageView) this.findViewById(R.id.reportDeleteCommentTemp);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ReportReplyActivity.this.setResult(RESULT_CANCELED);
				ReportReplyActivity.this.finish();
			}
		});
		report.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeeDauActivity.context,WebViewActivity.class);
				intent.putExtra("weburl",""+url);
				ReportReplyActivity.this.startActivity(intent);
				ReportReplyActivity.this.setResult(RESULT_CANCELED);
				ReportReplyActivity.this.finish();
			}
		});
		// Copy replaces the system's primary clip with commentStr as plain text; "simple str" is
		// only the clip's label, not its content. The activity then finishes without setResult, so
		// the caller gets RESULT_CANCELED.
		copy.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				//获取剪贴板管理器：
			    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			    // 创建普通字符型ClipData
			    ClipData mClipData = ClipData.newPlainText("simple str", commentStr);
			    // 将ClipData内容放到系统剪贴板里。
			    cm.setPrimaryClip(mClipData);
			    BaseTools.showShortToast(ReportReplyActivity.this, "内容已复制到粘贴板");
			    ReportReplyActivity.this.finish();
			}
		});
	}
	/**
	 * 用户是否显示删除评论按钮
	 */
	private void initDeleteComment(){
		// Delete is made visible and given a listener only when a user is logged in and the
		// comment's author id equals the stored user id. Otherwise it keeps its state from the
		// layout and has no click handler.
		if(UserInfoKeeper.isLogin() && userid.equals(UserInfoKeeper.userId)){
			deleteComment.setVisibility(View.VISIBLE);
			temp.setVisibility(View.VISIBLE);
			deleteComment.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The result is set and the activity finishes right after the request starts.
					// The caller gets the position whatever the server later answers.
					deleteComment(commentid);
					Intent intent = new Intent();
					intent.putExtra("postion",position);
					ReportReplyActivity.this.setResult(RESULT_OK, intent);
					ReportReplyActivity.this.finish();
				}
			});
		}
	}
	/**
	 * 删除评论
	 * @param commentId
	 */
	public void deleteComment(final String commentId) {
		// Builds the URL from the comment id and adds a token header when the user is logged in
		// and the stored token is non-empty. It sends a DELETE with no extra headers and empty
		// params. The outcome is only logged: errorcode "0" as success, and other codes, parse
		// errors and HTTP failures as errors.
		AsyncHttpClient client = new AsyncHttpClient();
		String url = "https://appserver.example:443/api/note/comment//" + commentId
				+ "/";
		RequestParams params = new RequestParams();
		if (UserInfoKeeper.isLogin()) {
			String tokenName = UserInfoKeeper.getToken();
			if (!tokenName.isEmpty()) {
				client.addHeader("token", tokenName);
			}
		}
		Header[] delheaders = null;
		client.delete(ReportReplyActivity.this, url, delheaders, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// Statuses other than 200 that reach onSuccess are not logged at all.
				if (statusCode == 200) {
					String json = new String(response);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(json);
						String errorcode = jsonObject.getString("errorcode");
						if (errorcode.equals("0")) {
							Log.i("DeeDau", "删除评论成功");
						}else{
							Log.e("DeeDau", "删除评论失败");
						}
					} catch (Exception e) {
						Log.e("DeeDau", "删除评论失败" + e.toString());
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Log.e("DeeDau", "评论失败" + error.toString());
			}
		});
	}
}
