/*
 * Shows the signed-in user's profile from UserInfoKeeper and routes each row tap to an editor, a
 * dialog, the photo picker or logout. The text fields are redrawn in onResume, so values changed
 * in other screens and written back to UserInfoKeeper appear on return. A gender change is stored
 * locally and sent with JsonList.updateProfile at once. A picked avatar is decoded, rotated per
 * EXIF and shown, then written as a JPEG on a worker thread and uploaded from the UI thread; the
 * server reply sets the new avatar URL. Logout clears stored user data, stops push, tells the
 * server and posts a blank user event.
 */
package com.talrevel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrevel.config.JsonList;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.db.UserInfoMessageEvent;
import com.talrevel.deedau.R;
import com.talrevel.deedau.push.PushReceiver;
import com.talrevel.util.BaseTools;
import com.talrevel.util.ExifInter;
import com.talrevel.util.ImageUtils;
import com.talrevel.util.NetUtils;
import com.talrevel.util.NotificationUtils;
import com.talrevel.util.StringUtils;
import com.baidu.android.pushservice.PushManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import me.iwf.photopicker.utils.PhotoPickerIntent;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyInfoActivity extends Activity implements View.OnClickListener {

	/**
	 * Set in onCreate and never cleared in this class, so other classes can reach the current
	 * instance through it.
	 */
	public static MyInfoActivity myInfoActivity = null;

	private TextView nickNameText;
	private TextView signText;
	private TextView genderText;
	private TextView mailText;
	private CircleImageView headImage;
	private RelativeLayout changePassWordLayout;
	/**
	 * Index 0 is male and index 1 female, matching the which values handled in showGenderDialog.
	 */
	private final String[] genderItems = new String[] { "男", "女" };

	/**
	 * Ties the picker launch in onClick to the matching branch in onActivityResult.
	 */
	static final int REQUEST_CODE_PICK_IMAGE = 111;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myInfoActivity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_myinfo);
		initViews();
		// onResume calls updateView again right after this, so the first fill is repeated before
		// the screen shows.
		updateView();
	}

	@SuppressLint("NewApi")
	private void doLogout() {
		// Resets and saves the user data, then zeroes the notification counters both in storage
		// and in the static PushReceiver fields. The token is kept for the logout request.
		String token = UserInfoKeeper.getToken();
		UserInfoKeeper.clearAll();
		UserInfoKeeper.saveAll();
		UserInfoKeeper.setNotifyNumber(getApplicationContext(),
				"notify_total_number", "0");
		UserInfoKeeper.setNotifyNumber(getApplicationContext(),
				"notify_like_number", "0");
		PushReceiver.noticeTotalNumber = 0;
		PushReceiver.noticelikeNumber = 0;
		// 关闭百度推送服务
		PushManager.stopWork(this);
		// 退出登录
		AsyncHttpClient client = new AsyncHttpClient();
		String url = "https://api.example:443/api/logout/";
		client.addHeader("token", token);
		client.post(url, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				System.out.println("退出登录成功 " + "response = "
						+ response.toString());
			}
		});
		// 清除用户数据
		try {
			// Resets moment paging to the first page and deletes every row from the moment store.
			// A database error is only logged, and logout still finishes.
			UserInfoKeeper.clearAll();
			CircleFragment.momentPage = 1;
			DeeDauActivity.momentmgr.deleteBuilder().delete();
		} catch (SQLException e) {
			Log.e("DeeDau", e.toString());
		}
		DeeDauActivity.noticeBadge.hide();
		// Every field of the event is an empty string, so subscribers receive a blank user.
		UserInfoMessageEvent event = new UserInfoMessageEvent("", "", "", "",
				"", "", "", "", "", "", "");
		EventBus.getDefault().post(event);
		this.finish();
	}

	private void initViews() {
		headImage = (CircleImageView) findViewById(R.id.myInfoHeadImage);
		nickNameText = (TextView) findViewById(R.id.myInfoNickNameText);
		mailText = (TextView) findViewById(R.id.myInfoMailText);
		genderText = (TextView) findViewById(R.id.myInfoGenderText);
		signText = (TextView) findViewById(R.id.myInfoWhatUpText);

		changePassWordLayout = (RelativeLayout) findViewById(R.id.change_password);
		// For third-party logins the change-password row is hidden, and further down the mail row
		// is too.
		if (UserInfoKeeper.isThirdPartyLogin()) {
			changePassWordLayout.setVisibility(View.GONE);
		}
		changePassWordLayout.setOnClickListener(this);

		RelativeLayout layoutHead = (RelativeLayout) findViewById(R.id.myInfoHead);
		RelativeLayout layoutNickName = (RelativeLayout) findViewById(R.id.myInfoNickName);
		RelativeLayout layoutMail = (RelativeLayout) findViewById(R.id.myInfoMail);
		if (UserInfoKeeper.isThirdPartyLogin()) {
			layoutMail.setVisibility(View.GONE);
		}
		RelativeLayout layoutGender = (RelativeLayout) findViewById(R.id.myInfoGender);
		RelativeLayout layoutLogout = (RelativeLayout) findViewById(R.id.myInfoLogout);
		RelativeLayout layoutWhatUp = (RelativeLayout) findViewById(R.id.myInfoWhatUp);
		layoutHead.setOnClickListener(this);
		layoutNickName.setOnClickListener(this);
		layoutMail.setOnClickListener(this);
		layoutGender.setOnClickListener(this);
		layoutLogout.setOnClickListener(this);
		layoutWhatUp.setOnClickListener(this);

		TextView title = (TextView) findViewById(R.id.txt_title);
		title.setText("个人信息");
		// Placeholders cover loading, an empty URL and failure. Memory and disk caching plus
		// RGB_565 keep the avatar cheap to show again.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.me_avatar)
				.showImageForEmptyUri(R.drawable.me_avatar)
				.showImageOnFail(R.drawable.me_avatar_border)
				.cacheInMemory(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoader.getInstance().displayImage(
				UserInfoKeeper.getAvatarUrl(),
				headImage, options, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// The avatar image gets its own click listener only after an image has
						// loaded, so the full view opens only when there is a picture to show.
						if (loadedImage != null) {
							headImage
									.setOnClickListener(MyInfoActivity.this);
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the avatar image opens the full view of the current URL; tapping the surrounding
		// head row opens the picker to replace it.
		case R.id.myInfoHeadImage:
			Intent it = new Intent(this, PictureActivity.class);
			it.putExtra("key_selected_pic", UserInfoKeeper.getAvatarUrl());
			startActivity(it);
			break;
		case R.id.myInfoHead:
			// Limited to one photo with the camera allowed, which is why onActivityResult reads
			// only the first path.
			PhotoPickerIntent intent = new PhotoPickerIntent(this);
			intent.setPhotoCount(1);
			intent.setShowCamera(true);
			startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
			break;
		case R.id.myInfoNickName:
			Intent nickNameIntent = new Intent(this, MyInfoSettingActivity.class);
			// Passes the current text as already and the field name as from; the edited value
			// appears when onResume redraws from UserInfoKeeper.
			nickNameIntent.putExtra("already", nickNameText.getText().toString());
			nickNameIntent.putExtra("from", "nickname");
			startActivity(nickNameIntent);
			break;
		case R.id.myInfoGender:
			showGenderDialog();
			break;
		case R.id.myInfoWhatUp:
			Intent signIntent = new Intent(this, MyInfoSettingActivity.class);
			signIntent.putExtra("already", signText.getText().toString());
			signIntent.putExtra("from", "whatup");
			startActivity(signIntent);
			break;
		case R.id.myInfoLogout:
			doLogout();
			break;
		case R.id.change_password:
			Intent i = new Intent(this, ChangePasswordActivity.class);
			startActivity(i);
			break;
		default:
			break;
		}
	}

	private void showGenderDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(genderItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The label, stored gender and server profile are updated together; a which
				// outside 0 and 1 changes nothing.
				if (which == 0) {
					genderText.setText("男");
					UserInfoKeeper.setGender("male");
					JsonList.updateProfile(null, null, "male", null, null);
				} else if (which == 1) {
					genderText.setText("女");
					UserInfoKeeper.setGender("female");
					JsonList.updateProfile(null, null, "female", null, null);
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void updateView() {
		if (UserInfoKeeper.getSignature() != null) {
			signText.setText(UserInfoKeeper.getSignature());
		} else {
			signText.setText("");
		}

		if (UserInfoKeeper.getNickName() != null
				&& !UserInfoKeeper.nickName.isEmpty()) {
			nickNameText.setText(UserInfoKeeper.getNickName());
		} else {
			nickNameText.setText("");
		}

		// A null or empty gender shows the not-set label; a stored value other than male or female
		// leaves the label as it was.
		if (UserInfoKeeper.getGender() != null
				&& !UserInfoKeeper.gender.isEmpty()) {
			if (UserInfoKeeper.gender.equals("male")) {
				genderText.setText("男");
			} else if (UserInfoKeeper.gender.equals("female")) {
				genderText.setText("女");
			}
		} else {
			genderText.setText("未设置");
		}

		if (UserInfoKeeper.mail != null && !UserInfoKeeper.mail.isEmpty()) {
			mailText.setText("" + UserInfoKeeper.mail);
		} else {
			mailText.setText("");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK
				&& requestCode == REQUEST_CODE_PICK_IMAGE) {
			// Runs only for an OK result from this picker request with data present; the first
			// path is decoded scaled to the avatar view's current size.
			if (data != null) {
				ArrayList<String> selectedPhotos = data
						.getStringArrayListExtra("SELECTED_PHOTOS");
				Bitmap bp = BaseTools.getImageFromFile(selectedPhotos.get(0),
						headImage.getWidth(), headImage.getHeight());
				ExifInter exif = new ExifInter(selectedPhotos.get(0));
				// A non-zero EXIF orientation means the bitmap is rotated by that angle before
				// use; zero keeps the decoded bitmap as is.
				int bitmapRotateAngle = exif.getExifOrientation();
				final Bitmap finalBitmap;
				if (bitmapRotateAngle != 0) {
					finalBitmap = BaseTools.adjustPhotoRotation(bp,
							bitmapRotateAngle);
				} else {
					finalBitmap = bp;
				}

				// The preview changes at once, before the upload; the failure callback only
				// dismisses the dialog and leaves the new image in place.
				headImage.setImageBitmap(finalBitmap);
				final RequestParams params = new RequestParams();
				final ProgressDialog progressDialog = new ProgressDialog(
						MyInfoActivity.this);
				progressDialog.setMessage("正在上传头像，请稍候...");
				// Non-cancelable so the screen stays blocked during the upload; both network
				// callbacks dismiss it.
				progressDialog.setCancelable(false);
				progressDialog.show();
				// Compressing and writing the file runs off the main thread, and the request is
				// then started back on the UI thread through runOnUiThread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The name is the current local time in yyyyMMdd_hhmmss form with .jpg
							// appended, so uploads made in different seconds get different names.
							String filename = DateFormat.format(
									"yyyyMMdd_hhmmss", Calendar
											.getInstance(Locale.CHINA))
									+ ".jpg";
							String path = getExternalFilesDir(Environment.DIRECTORY_DCIM)
									.getPath();
							String pictureFilePath = path + filename;
							// Quality 100 keeps full JPEG quality; the written file is then
							// attached as the avatar part of the multipart request.
							ImageUtils.compressAndGenImage(finalBitmap,
									pictureFilePath, 100);
							File avatarFile = new File(pictureFilePath);
							params.put("avatar", avatarFile,
									"multipart/form-data");
						} catch (Exception e) {
							e.printStackTrace();
							progressDialog.dismiss();
						}
						MyInfoActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								NetUtils.postRequestWithUrl(
										"/api/update/profile/", params,
										new NetUtils.NetWorkCallBack() {
											@Override
											public void onNetWorkSuccess(
													int statusCode, String data) {
												// On a 200 reply, the id and avatar from userInfo
												// are combined into the stored avatar URL and a
												// user-info-changed notification is posted. A
												// malformed body is only logged.
												if (statusCode == 200) {
													try {
														JSONObject json = new JSONObject(
																data);
														JSONObject contentObject = json
																.getJSONObject("userInfo");
														String useridServer = contentObject
																.getString("id");
														String avatarServer = contentObject
																.getString("avatar");
														String userAvatarUrl = StringUtils
																.generateAvatarUrl(
																		useridServer,
																		avatarServer);
														UserInfoKeeper
																.setAvatarUrl(userAvatarUrl);
														NotificationUtils
																.postUserInfoChangedNotification();
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
												// Dismissed whatever the status code, so a non-200
												// reply also ends the wait without changing stored
												// data.
												progressDialog.dismiss();
											}

											@Override
											public void onNetWorkFail(
													int statusCode) {
												progressDialog.dismiss();
											}

											@Override
											public void onNetWorkLoading(
													int bytesWritten,
													int totalSize) {
												progressDialog
														.setProgress((int) (bytesWritten * 100L / totalSize));
											}
										});
							}
						});
					}
				}).start();
			}
		}
	}

}
