package com.talrevel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talrevel.deedau.R;

/**
 * Another user's profile details: avatar, nickname, gender and signature.
 */
public class OthersInfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_others_info);

		ImageView back = (ImageView) findViewById(R.id.img_back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.txt_title)).setText("详细资料");
		((TextView) findViewById(R.id.othersInfoNickName)).setText(getIntent().getStringExtra("nickname"));
		((TextView) findViewById(R.id.othersInfoSignature)).setText(getIntent().getStringExtra("signature"));
		String gender = getIntent().getStringExtra("gender");
		((TextView) findViewById(R.id.othersInfoGender)).setText("male".equals(gender) ? "男" : "female".equals(gender) ? "女" : "");
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.me_avatar)
				.showImageForEmptyUri(R.drawable.me_avatar)
				.showImageOnFail(R.drawable.me_avatar)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("avatar"),
				(ImageView) findViewById(R.id.othersInfoAvatar), options);
	}
}
