/*
 * Shows a small menu for a note with report, follow or unfollow, and cancel options, driven by the
 * "report" and "attention" extras. Report opens the report URL in WebViewActivity. When logged in,
 * the follow option returns RESULT_OK with attention "true" to the caller; when logged out, it
 * opens VistorActivity instead.
 */
package com.talrevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevel.config.UserInfoKeeper;
import com.talrevel.deedau.R;

public class ReportNoteActivity extends Activity {
	private String url;
	private TextView report;
	private TextView attention;
	private TextView cancel;
	private String isAttentioned;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A failure while reading the extras is caught and logged, and the layout is still set.
		try {
			Bundle bundle = getIntent().getExtras();
			url = bundle.getString("report");
			isAttentioned = bundle.getString("attention");
		} catch (Exception e) {
			Log.e("DeeDau", "report reply get report url Exception" + e.toString());
		}
		this.setContentView(R.layout.activity_report_note);
		initViews();
	}
	
	private void initViews(){
		attention = (TextView) this.findViewById(R.id.reportAttention);
		report = (TextView) this.findViewById(R.id.report);
		cancel = (TextView) this.findViewById(R.id.cancelReport);
		// The "attention" extra picks the option: "true" shows unfollow text and "false" shows
		// follow text. Empty or "me" hides the option and its divider image, and any other value
		// keeps the layout's defaults.
		if(isAttentioned.equals("true")){
			attention.setText("取消关注");
		}else if(isAttentioned.equals("false")){
			attention.setText("关注");
		}else if(isAttentioned.isEmpty() || isAttentioned.equals("me")){//关注按钮不显示
			attention.setVisibility(View.GONE);
			ImageView attentionTemp = (ImageView) this.findViewById(R.id.reportAttentionTemp);
			attentionTemp.setVisibility(View.INVISIBLE);
		}
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ReportNoteActivity.this.setResult(RESULT_CANCELED);
				ReportNoteActivity.this.finish();
			}
		});
		report.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeeDauActivity.context,WebViewActivity.class);
				intent.putExtra("weburl",""+url);
				ReportNoteActivity.this.startActivity(intent);
				// The result is RESULT_CANCELED even after opening the report page, so the caller
				// has nothing to act on.
				ReportNoteActivity.this.setResult(RESULT_CANCELED);
				ReportNoteActivity.this.finish();
			}
		});
		attention.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same "true" extra is sent whether the label said follow or unfollow. When
				// logged out, no result is set, so the caller receives the default
				// RESULT_CANCELED.
				if(UserInfoKeeper.isLogin()){
					Intent intent = new Intent();
					intent.putExtra("attention", "true");
					ReportNoteActivity.this.setResult(RESULT_OK, intent);
				}else{
					Intent intent = new Intent(DeeDauActivity.context,VistorActivity.class);
					intent.putExtra("from", "report");
					DeeDauActivity.context.startActivity(intent);
				}
				ReportNoteActivity.this.finish();
			}
		});
		
	}
	
}
