package com.talrevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.talrevel.config.JsonList;
import com.talrevel.deedau.R;
import com.talrevel.util.BaseTools;
import com.talrevel.util.NotificationUtils;

import java.util.ArrayList;

import me.iwf.photopicker.utils.PhotoPickerIntent;

/**
 * Right after sign-up: the new user completes nickname, gender and avatar, or skips.
 */
public class ConsummateActivity extends Activity implements View.OnClickListener {

	private static final int REQUEST_AVATAR = 1;

	private ImageView avatar;
	private EditText nickName;
	private RadioGroup gender;
	private String avatarPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_consummate);
		avatar = (ImageView) findViewById(R.id.consummateAvatar);
		nickName = (EditText) findViewById(R.id.consummateNickName);
		gender = (RadioGroup) findViewById(R.id.consummateGender);
		avatar.setOnClickListener(this);
		findViewById(R.id.consummateDone).setOnClickListener(this);
		findViewById(R.id.consummateSkip).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.consummateAvatar:
			PhotoPickerIntent intent = new PhotoPickerIntent(this);
			intent.setPhotoCount(1);
			intent.setShowCamera(true);
			startActivityForResult(intent, REQUEST_AVATAR);
			break;
		case R.id.consummateDone:
			String nick = nickName.getText().toString().trim();
			if (nick.isEmpty()) {
				Toast.makeText(this, "请输入最少一个字符!", Toast.LENGTH_SHORT).show();
				return;
			}
			if (nick.length() > 30) {
				Toast.makeText(this, "昵称最多30个字符，请重新输入!!", Toast.LENGTH_SHORT).show();
				return;
			}
			String genderValue = gender.getCheckedRadioButtonId() == R.id.consummateFemale ? "female"
					: gender.getCheckedRadioButtonId() == R.id.consummateMale ? "male" : "";
			JsonList.updateProfile(nick, null, genderValue, avatarPath, null);
			finish();
			break;
		case R.id.consummateSkip:
			NotificationUtils.postUserInfoChangedNotification();
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_AVATAR && resultCode == RESULT_OK && data != null) {
			ArrayList<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
			if (photos != null && !photos.isEmpty()) {
				avatarPath = photos.get(0);
				avatar.setImageBitmap(BaseTools.getImageFromFile(avatarPath, avatar.getWidth(), avatar.getHeight()));
			}
		}
	}
}
