/*
 * Composes and uploads a note made of one photo, a location and an optional tag. onCreate reads
 * the picked path from the intent, and DecodeFileThread decodes and rotates the photo off the UI
 * thread, then hands the bitmap to mHandler. mHandler shows the preview and resolves a place from
 * the photo's EXIF GPS. The same thread then writes a compressed copy and a thumbnail, replacing
 * imagePath and imageThumbPath. In parallel, the location client caches the device position in
 * UserInfoKeeper as a fallback. On send, either the EXIF-derived place or one returned by
 * ChooseLocationActivity goes to postNote, which uploads multipart data and deletes the temporary
 * copies.
 */
package com.talrevel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevel.config.Constants;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.deedau.R;
import com.talrevel.util.BaseTools;
import com.talrevel.util.ExifInter;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import me.iwf.photopicker.utils.PhotoPickerIntent;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Serves as the click listener for every view registered in initViews and as the listener for the
 * location client started in startLocationClient.
 */
public class PostNoteActivity extends Activity implements View.OnClickListener,
		BDLocationListener {

	private EditText noteEditText;
	private EditText locationTextView_name;
	private TextView locationTextView_address;
	private ImageButton addExtraButton;
	private RelativeLayout addImageLayout;
	private RelativeLayout noteImageLayout;
	private ImageView noteImageView;
	private ImageView deleteImageView;
	private Button cancelButton;
	private Button postButton;
	private LinearLayout foodTagButton;
	private LinearLayout serviceTagButton;
	private LinearLayout landscapeTagButton;
	private LinearLayout goodsTagButton;
	private LinearLayout userTagButton;
	private LinearLayout selectedTagButton;
	private ImageView selectedTagDelete;
	/**
	 * The what-code for the message from DecodeFileThread to mHandler; obj carries the decoded
	 * Bitmap, or null if decoding failed.
	 */
	private final int MESSAGE_UPDATE_NOTE_IMAGE = 18;

	/**
	 * Set true only when ChooseLocationActivity returns RESULT_OK; it decides which branch the
	 * send button takes, and cancelOperation resets it.
	 */
	private boolean hasModifiedLocation = false;
	private GeoCoder geoCoder;
	/**
	 * Written by both reverse-geocode callbacks (EXIF and device position), so whichever answers
	 * later decides what gets sent.
	 */
	private String address;
	private LatLng customLatLng;
	private String customAddress;
	/**
	 * Size bounds in KB for doCompress, compared against the encoded byte length divided by 1024.
	 */
	private final int COMPRESS_MAX_SIZE = 200; // KB
	private final int COMPRESS_MIN_SIZE = 100; // KB

	/**
	 * Set from doCompress's result; when true, imagePath and imageThumbPath point to copies this
	 * activity wrote and later deletes after upload or on cancel.
	 */
	private boolean isCompressed;
	/**
	 * Starts as the picked photo's path and is replaced by the compressed copy's path once
	 * doCompress succeeds.
	 */
	private String imagePath;
	private String imageThumbPath;

	/**
	 * Screen-sized, rotation-corrected decode shared between the worker thread and the UI; it is
	 * the source for both compression and the thumbnail.
	 */
	private Bitmap bitmap;

	/**
	 * Keeps the original picked path so doLocation can still read EXIF after imagePath is switched
	 * to the re-encoded copy.
	 */
	private String selectedImagePath;

	private boolean isFirstPost;

	/**
	 * Unconverted EXIF coordinates; passed to ChooseLocationActivity, sent as latGps/lonGps, and
	 * converted with ExifInter.gpsToBaidu only at send time.
	 */
	private LatLng rawGPS;

	static final int REQUEST_CODE_PICK_IMAGE = 111;
	public static final int REQUEST_CODE_GET_LOCATION = 2;

	private ProgressDialog progressDialog;
	private LocationClient mLocClient;

	/**
	 * Runs on the UI thread from mHandler after DecodeFileThread has set selectedImagePath. If the
	 * photo has GPS tags, it reverse-geocodes them and fills address and both labels
	 * asynchronously. Otherwise it shows the address and POI name UserInfoKeeper already holds,
	 * but only for a logged-in user.
	 */
	private void doLocation() {

		ExifInter exif = new ExifInter(selectedImagePath);

		String lat = exif.getAttribute("latitude");
		String lon = exif.getAttribute("longitude");

		if (lat != null || lon != null) {
			
			
			// The point is geocoded exactly as read from EXIF; no coordinate conversion happens
			// here.
			LatLng pt = new LatLng(
					Double.valueOf(lat),
					Double.valueOf(lon));
			
			rawGPS = pt;

			ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption();
			reverseGeoCodeOption.location(pt);

			// Created once and reused for every picked image; setting the listener again replaces
			// the previous one.
			if (geoCoder == null) {
				geoCoder = GeoCoder.newInstance();
			}

			geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {

				@Override
				public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

				}

				@Override
				public void onGetReverseGeoCodeResult(
						ReverseGeoCodeResult result) {

					// Assigned even when null; a null address later makes the send branch fall
					// back to UserInfoKeeper.getAddress().
					address = result.getAddress();
					if (address != null) {
						locationTextView_address.setText("·" + address);
					}

					// Only the first POI is used; its name goes into the editable name field,
					// which the user can change after toggling it with post_add_extra.
					if (result.getPoiList() != null && !result.getPoiList().isEmpty()) {
						locationTextView_name.setText(result.getPoiList()
								.get(0).name);
					}
				}

			});

			geoCoder.reverseGeoCode(reverseGeoCodeOption);

		} else {
			if (UserInfoKeeper.isLogin()) {
				locationTextView_address.setText("·"
						+ UserInfoKeeper.getAddress());
				locationTextView_name.setText(UserInfoKeeper.getPoiName());
			}
		}
	}

	/**
	 * initViews must run before getImage, because the decode thread's message touches those views.
	 * The location client starts last and shows a progress dialog until the first fix arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_post_window);
		initViews();

		getImage();
		startLocationClient();
	}

	/**
	 * Takes only the first entry of the SELECTED_PHOTOS extra, so the caller must supply a list
	 * with at least one path.
	 */
	private void getImage() {
		ArrayList<String> selectedPhotos = getIntent().getStringArrayListExtra(
				"SELECTED_PHOTOS");

		imagePath = selectedPhotos.get(0);

		if (imagePath != null) {
			DecodeFileThread thread = new DecodeFileThread(imagePath);
			thread.start();
		}
	}

	/**
	 * Decodes on a background thread and writes the activity fields selectedImagePath, bitmap and
	 * isCompressed, plus imagePath and imageThumbPath through doCompress. It posts the preview
	 * before compressing, so the image appears before the slower encoding finishes. postNote reads
	 * the paths at tap time, so the files sent depend on whether doCompress has finished by then.
	 */
	class DecodeFileThread extends Thread {
		/**
		 * Shadows the activity's imagePath; the outer field changes only when doCompress succeeds.
		 */
		private String imagePath;

		public DecodeFileThread(String imagePath) {
			this.imagePath = imagePath;
		}

		@Override
		public void run() {

			selectedImagePath = imagePath;

			// Get exif orintation

			ExifInter exif = new ExifInter(imagePath);
			// Orientation in degrees; 0 skips the rotation step entirely.
			int exifDegree = exif.getExifOrientation();

			// The screen dimensions are passed to BaseTools.getImageFromFile as the target decode
			// size.
			int height = BaseTools.getScreenHeight(PostNoteActivity.this);
			int width = BaseTools.getScreenWidth(PostNoteActivity.this);

			bitmap = BaseTools.getImageFromFile(imagePath, width, height);

			if (exifDegree != 0)
				bitmap = BaseTools.adjustPhotoRotation(bitmap, exifDegree);

			// The message is obtained from mHandler, so it is handled on the main thread, where
			// the view updates must happen.
			Message m = mHandler.obtainMessage(MESSAGE_UPDATE_NOTE_IMAGE,
					bitmap);
			mHandler.sendMessage(m);

			// Compression runs after the preview message on this worker thread and reads the
			// bitmap field set just above.
			isCompressed = doCompress();

		}
	}

	/**
	 * Binds views, hides the image and tag areas until a decode result arrives, and routes all
	 * clicks to onClick. The location name field starts non-focusable so it behaves as a label
	 * until toggleExtraEditText makes it editable.
	 */
	private void initViews() {
		noteEditText = (EditText) findViewById(R.id.post_note_text);
		addImageLayout = (RelativeLayout) findViewById(R.id.post_add_image);
		noteImageLayout = (RelativeLayout) findViewById(R.id.post_image_layout);
		noteImageView = (ImageView) findViewById(R.id.post_note_image);
		deleteImageView = (ImageView) findViewById(R.id.post_delete_image);
		cancelButton = (Button) findViewById(R.id.post_note_cancel);
		postButton = (Button) findViewById(R.id.post_note_sent);
		locationTextView_name = (EditText) findViewById(R.id.post_location_text_name);
		locationTextView_name.setFocusable(false);
		locationTextView_name.setFocusableInTouchMode(false);
		locationTextView_address = (TextView) findViewById(R.id.post_location_text_address);
		foodTagButton = (LinearLayout) findViewById(R.id.tag_food);
		serviceTagButton = (LinearLayout) findViewById(R.id.tag_service);
		landscapeTagButton = (LinearLayout) findViewById(R.id.tag_landscape);
		goodsTagButton = (LinearLayout) findViewById(R.id.tag_goods);
		userTagButton = (LinearLayout) findViewById(R.id.tag_user);
		selectedTagButton = (LinearLayout) findViewById(R.id.selected_tag);
		selectedTagDelete = (ImageView) findViewById(R.id.selected_tag_delete);
		addExtraButton = (ImageButton) findViewById(R.id.post_add_extra);

		addImageLayout.setVisibility(View.GONE);
		noteImageLayout.setVisibility(View.GONE);
		selectedTagButton.setVisibility(View.GONE);
		deleteImageView.setOnClickListener(PostNoteActivity.this);
		addImageLayout.setOnClickListener(PostNoteActivity.this);
		cancelButton.setOnClickListener(PostNoteActivity.this);
		postButton.setOnClickListener(PostNoteActivity.this);
		noteImageView.setOnClickListener(PostNoteActivity.this);
		locationTextView_address.setOnClickListener(PostNoteActivity.this);
		addExtraButton.setOnClickListener(PostNoteActivity.this);
		foodTagButton.setOnClickListener(PostNoteActivity.this);
		serviceTagButton.setOnClickListener(PostNoteActivity.this);
		landscapeTagButton.setOnClickListener(PostNoteActivity.this);
		goodsTagButton.setOnClickListener(PostNoteActivity.this);
		userTagButton.setOnClickListener(PostNoteActivity.this);
		selectedTagDelete.setOnClickListener(PostNoteActivity.this);
	}

	/**
	 * On a decoded bitmap, it shows the preview, enables posting, plays a scale animation, starts
	 * the EXIF location lookup and launches the first-use guide once. On null, it reveals the
	 * add-image area so the user can pick again.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_UPDATE_NOTE_IMAGE:
				if (msg.obj != null) {
					noteImageView.setImageBitmap((Bitmap) msg.obj);
					noteImageLayout.setVisibility(View.VISIBLE);
					addImageLayout.setVisibility(View.GONE);

					// Scale Animation
					postButton.setEnabled(true);
					// A Rebound spring drives the preview's scale from the spring's start value
					// toward the end value of 1.
					SpringSystem springSystem = SpringSystem.create();
					Spring spring = springSystem.createSpring();
					spring.addListener(new SimpleSpringListener() {
						@Override
						public void onSpringUpdate(Spring spring) {
							float scale = (float) spring.getCurrentValue();
							noteImageLayout.setScaleX(scale);
							noteImageLayout.setScaleY(scale);
						}
					});

					spring.setEndValue(1d);
					
					doLocation();

					// The is_first_post_note preference defaults to true and is set to false
					// before the guide opens, so the guide appears only the first time.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					isFirstPost = prefs.getBoolean("is_first_post_note", true);

					if (isFirstPost) {

						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("is_first_post_note", false);
						editor.commit();
						Intent intent = new Intent(PostNoteActivity.this, PostNoteUserGuideActivity.class);
						startActivity(intent);
					}

				} else {
					addImageLayout.setVisibility(View.VISIBLE);
					BaseTools.showShortToast(PostNoteActivity.this,
							"读取图片失败，请重试");
				}
				break;
			}
		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Landscape maps to the tag type "scenery" and the user tag maps to "mood"; the others use
		// their own names.
		case R.id.tag_food:
			selectedTagButton.setVisibility(View.VISIBLE);
			setSelectedTag("food");
			break;
		case R.id.tag_service:
			selectedTagButton.setVisibility(View.VISIBLE);
			setSelectedTag("service");
			break;
		case R.id.tag_landscape:
			selectedTagButton.setVisibility(View.VISIBLE);
			setSelectedTag("scenery");
			break;
		case R.id.tag_goods:
			selectedTagButton.setVisibility(View.VISIBLE);
			setSelectedTag("goods");
			break;
		case R.id.tag_user:
			selectedTagButton.setVisibility(View.VISIBLE);
			setSelectedTag("mood");
			break;
		case R.id.post_location_text_address:

			// Raw EXIF coordinates are added only when the photo had GPS; the result comes back in
			// onActivityResult under REQUEST_CODE_GET_LOCATION.
			Intent intent = new Intent(PostNoteActivity.this,
					ChooseLocationActivity.class);

			if (rawGPS != null) {
				intent.putExtra("rawGpsLat", rawGPS.latitude);
				intent.putExtra("rawGpsLon", rawGPS.longitude);
			}

			startActivityForResult(intent, REQUEST_CODE_GET_LOCATION);
			break;
		case R.id.post_add_extra:
			toggleExtraEditText();
			break;
		case R.id.post_note_cancel:
			this.finish();
			break;
		case R.id.post_note_sent:
			
			// Without a chosen location, the EXIF point is converted with gpsToBaidu. If that
			// yields null, postNote falls back to UserInfoKeeper.location and then to
			// Constants.DEFAULT_LAT_LNG.
			if (!hasModifiedLocation) {
				LatLng targetPoint = ExifInter.gpsToBaidu(rawGPS);

				if (address == null) {
					address = UserInfoKeeper.getAddress();
					System.out.println("address 取UserInfoKeeper的");
				}

				String address_str;
				
				// For example, the name Cafe and the address Main St 1 give "Cafe·Main St 1"; an
				// empty name sends the address alone.
				if (!TextUtils.isEmpty(locationTextView_name.getText())) {
					address_str = locationTextView_name.getText().toString() + "·"
							+ address;
				} else {
					address_str = address;
				}
				
				if (!postNote(targetPoint, address_str,
						noteEditText.getText().toString(), imagePath,
						imageThumbPath, tagParam)) break;
			} else {
				
				// This branch always joins the two parts, so an empty name gives "·" followed by
				// the chosen address.
				String address_str = locationTextView_name.getText().toString() + "·" + customAddress;

				if (!postNote(customLatLng, address_str,
						noteEditText.getText().toString(), imagePath,
						imageThumbPath, tagParam)) break;
			}

			// The activity finishes right after the asynchronous request starts (an unsent note
			// stays on screen); the response handlers run after that, which is why they toast
			// through DeeDauActivity.context.
			finish();
			break;
		case R.id.selected_tag_delete:
			// An empty tag type clears tagParam and hides the selected-tag chip.
			setSelectedTag("");
			break;
		case R.id.post_add_image:

			// The picker is limited to one photo with a camera option; the result is handled under
			// REQUEST_CODE_PICK_IMAGE.
			PhotoPickerIntent intent_pick = new PhotoPickerIntent(
					PostNoteActivity.this);
			intent_pick.setPhotoCount(1);
			intent_pick.setShowCamera(true);
			startActivityForResult(intent_pick, REQUEST_CODE_PICK_IMAGE);
			break;
		case R.id.post_delete_image:
			cancelOperation();
			break;
		}
	}

	/**
	 * Sent as the tags parameter; it stays null until a tag is chosen and becomes empty after
	 * deletion, and postNote skips it in both cases.
	 */
	String tagParam;

	/**
	 * Updates the chip's image and text through BaseTools, then maps the tag type to a step and
	 * the step to tagParam. For example, "scenery" gives step 4, which gives "scenery". An unknown
	 * type leaves step at -1, so tagParam keeps its old value and the chip stays visible.
	 */
	private void setSelectedTag(String tagType) {

		ImageView imageView = (ImageView) selectedTagButton
				.findViewById(R.id.selected_tag_image);
		TextView textView = (TextView) selectedTagButton
				.findViewById(R.id.selected_tag_text);
		selectedTagButton.setVisibility(View.VISIBLE);
		imageView.setImageBitmap(BaseTools.getTagBitmapWithTagType(tagType));
		textView.setText(BaseTools.getTagStringWithTagType(tagType));

		int step = -1;
		
		// A switch on a String throws NullPointerException for null, so callers must pass a
		// non-null type; every call here passes a literal.
		switch(tagType) {
		case "mood" :
			step = 3;
			break;
		case "food" :
			step = 0;
			break;
		case "goods" :
			step = 1;
			break;
		case "scenery" :
			step = 4;
			break;
		case "service" :
			step = 2;
			break;
		case "" :
			step = 5;
			break;
		default :
			break;
		}

		switch (step) {
		case 0:
			tagParam = "food";
			break;
		case 1:
			tagParam = "goods";
			break;
		case 2:
			tagParam = "service";
			break;
		case 3:
			tagParam = "mood";
			break;
		case 4:
			tagParam = "scenery";
			break;
		case 5:
			tagParam = "";
			selectedTagButton.setVisibility(View.GONE);
		}

	}

	/**
	 * Flips the name field between a read-only label and an editable field, keyed on its current
	 * focusability. Enabling it opens the keyboard for it with the cursor at the end. Disabling it
	 * hides the keyboard from its window and asks for input on the note text instead.
	 */
	private void toggleExtraEditText() {

		boolean isFocusable = locationTextView_name.isFocusable();
		boolean isFocusableInTouch = locationTextView_name
				.isFocusableInTouchMode();
		locationTextView_name.setFocusable(!isFocusable);
		locationTextView_name.setFocusableInTouchMode(!isFocusableInTouch);
		locationTextView_name.requestFocus();
		locationTextView_name
				.setSelection(locationTextView_name.getText().length());
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (!isFocusable) {
			imm.showSoftInput(locationTextView_name, 0);
		} else {
			imm.hideSoftInputFromWindow(locationTextView_name.getWindowToken(),
					0);
			imm.showSoftInput(noteEditText, 0);
		}
	}

	/**
	 * Returns the screen to the no-image state so another photo can be picked. It clears the tag,
	 * the location labels and every location field so the next photo starts fresh. The preview
	 * layout is hidden before the bitmap is recycled.
	 */
	private void cancelOperation() {

		noteImageLayout.setVisibility(View.GONE);
		addImageLayout.setVisibility(View.VISIBLE);
		selectedTagButton.setVisibility(View.GONE);
		setSelectedTag("");
		postButton.setEnabled(false);
		locationTextView_name.setFocusable(false);
		locationTextView_name.setFocusableInTouchMode(false);
		locationTextView_name.setBackgroundColor(0);
		locationTextView_address.setText("");
		hasModifiedLocation = false;
		locationTextView_name.setText("");
		customLatLng = null;
		customAddress = null;
		rawGPS = null;
		
		bitmap.recycle();

		// Deletion is guarded by isCompressed, which doCompress sets only after writing its own
		// copies to the app's DCIM directory.
		if (isCompressed) {
			File image = new File(imagePath);
			if (image.exists())
				image.delete();

			File thumb = new File(imageThumbPath);
			if (thumb.exists())
				thumb.delete();
		}
	}

	/**
	 * Builds a multipart request with the message, a coordinate pair and optional GPS, location,
	 * tag, image dimensions, image and thumbnail. Nothing is sent when address is null or empty;
	 * only a toast is shown, and false returned. Both response paths delete the copies that were
	 * compressed when it was sent.
	 */
	private boolean postNote(LatLng pt, String address, String message,
			String imagePath, String imageThumbPath, String tagType) {
		AsyncHttpClient client = new AsyncHttpClient();

		String url = "https://notes.example:443/api/note/";

		// The token header is added only for a logged-in user whose token is non-empty.
		if (UserInfoKeeper.isLogin()) {
			String token = UserInfoKeeper.getToken();
			if (!token.isEmpty())
				client.addHeader("token", token);
		}

		RequestParams rq = new RequestParams();

		rq.put("message", message);

		// The coordinates fall back in order: the given point, then the cached device position,
		// then Constants.DEFAULT_LAT_LNG.
		if (pt != null) {
			rq.put("lon", pt.longitude);
			rq.put("lat", pt.latitude);
		} else if (UserInfoKeeper.location != null) {
			rq.put("lon", UserInfoKeeper.location.longitude);
			rq.put("lat", UserInfoKeeper.location.latitude);
		} else {
			rq.put("lon", Constants.DEFAULT_LAT_LNG.longitude);
			rq.put("lat", Constants.DEFAULT_LAT_LNG.latitude);
		}

		// The unconverted EXIF coordinates go along only when the photo carried GPS.
		if (rawGPS != null) {
			rq.put("lonGps", rawGPS.longitude);
			rq.put("latGps", rawGPS.latitude);
		}
		
		if (address != null && !address.isEmpty()) {
			rq.put("location", address);

			if (!TextUtils.isEmpty(tagType)) {
				rq.put("tags", tagType);
			}

			try {
				if (!TextUtils.isEmpty(imagePath)) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					BitmapFactory.decodeFile(imagePath, options);
					options.inJustDecodeBounds = true;

					rq.put("width", options.outWidth);
					rq.put("height", options.outHeight);

					File imageFile = new File(imagePath);
					rq.put("image", imageFile, "multipart/form-data");
					rq.setContentEncoding("utf-8");
				}
				if (imageThumbPath != null && !imageThumbPath.isEmpty()) {

					File thumbFile = new File(imageThumbPath);
					rq.put("thumbImage", thumbFile, "multipart/form-data");
					rq.setContentEncoding("utf-8");
				}

			} catch (FileNotFoundException e) {
				Log.e("DeeDau", "Create Note Exception" + e.toString());
			}
			
			System.out.println("post note param = " + rq.toString());
			final boolean compressed = isCompressed;

			// The handler's callbacks run asynchronously, usually after this activity has
			// finished.
			client.post(url, rq, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					Toast.makeText(DeeDauActivity.context, "发送成功",
							Toast.LENGTH_LONG).show();

					// imagePath and imageThumbPath here are postNote's parameters, fixed at send
					// time, and so is whether they were the compressed copies.
					if (compressed) {
						File image = new File(imagePath);
						if (image.exists())
							image.delete();

						File thumb = new File(imageThumbPath);
						if (thumb.exists())
							thumb.delete();
					}

					// Only a 200 response body is parsed; an errorcode of "0" is distinguished
					// from other codes, and a parse failure is treated like a non-zero code.
					if (statusCode == 200) {
						String msg = new String(responseBody);
						try {
							JSONObject json = new JSONObject(msg);
							if (json.getString("errorcode").equals("0")) {
								Message m = new Message();
								m.what = 2;
							} else {
								Message m = new Message();
								m.what = 3;
							}
						} catch (Exception e) {

							Message m = new Message();
							m.what = 3;
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable e) {

					Toast.makeText(DeeDauActivity.context, "发送失败",
							Toast.LENGTH_LONG).show();

					if (compressed) {
						File image = new File(imagePath);
						if (image.exists())
							image.delete();

						File thumb = new File(imageThumbPath);
						if (thumb.exists())
							thumb.delete();
					}

					Log.e("DeeDau", "create note failure "
							+ e.toString());
					Message m = new Message();
					m.what = 3;
				}

				@Override
				public void onProgress(int bytesWritten, int totalSize) {
					Message m = new Message();
					m.what = 1;
				}

			});
			return true;
		} else {
			Toast.makeText(this, "地址信息为空", Toast.LENGTH_LONG).show();
			return false;
		}
	}

	/**
	 * A location result switches the send button to the custom-location branch and updates both
	 * labels. A photo result restarts decoding and compression for the new path.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQUEST_CODE_GET_LOCATION:

			if (resultCode == RESULT_OK) {
				hasModifiedLocation = true;
				// A missing coordinate extra defaults to 0, which would give the point (0, 0).
				double locationLat = data.getDoubleExtra("locationLat", 0);
				double locationLon = data.getDoubleExtra("locationLon", 0);
				customLatLng = new LatLng(locationLat, locationLon);

				String name = data.getStringExtra("name");
				customAddress = data.getStringExtra("address");

				locationTextView_name.setText(name);
				locationTextView_address.setText("·" + customAddress);
			}

			break;
		// 图片结果返回
		case REQUEST_CODE_PICK_IMAGE:

			if (resultCode == RESULT_OK) {
				ArrayList<String> selectedPhotos = data
						.getStringArrayListExtra("SELECTED_PHOTOS");
				// This local shadows the field; the field changes only when the new thread's
				// doCompress succeeds.
				String imagePath = selectedPhotos.get(0);
				if (imagePath != null) {
					DecodeFileThread thread = new DecodeFileThread(imagePath);
					thread.start();
				}

			}
			break;
		}
	}

	/**
	 * The progress dialog is dismissed first, so even a null fix closes it. The client is stopped
	 * after the first non-null fix, although its scan span would repeat every second. Details are
	 * cached in UserInfoKeeper for the no-GPS fallback, and a reverse geocode fills the labels and
	 * the POI name.
	 */
	@Override
	public void onReceiveLocation(BDLocation location) {
		progressDialog.dismiss();
		
		if (location != null) {

			mLocClient.stop();

			/*
			 * 保存位置信息到UserInfoKeeper
			 */

			UserInfoKeeper.setCity(location.getCity());
			UserInfoKeeper.setCityCode(location.getCityCode());
			UserInfoKeeper.setAddress(location.getAddrStr());
			UserInfoKeeper.setProvince(location.getProvince());
			UserInfoKeeper.setRegion(location.getDistrict());
			UserInfoKeeper.setStreet(location.getStreet());
			UserInfoKeeper.setStreetNum(location.getStreetNumber());
			UserInfoKeeper.setLocationLatLng(new LatLng(location.getLatitude(),
					location.getLongitude()));

			System.out.println("bdLocation.getLocType = "
					+ location.getLocType());

			/*
			 * 获取POI信息
			 */

			GeoCoder geocoder = GeoCoder.newInstance();
			ReverseGeoCodeOption option = new ReverseGeoCodeOption();
			option.location(new LatLng(location.getLatitude(), location
					.getLongitude()));
			geocoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {

				@Override
				public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

				}

				@Override
				public void onGetReverseGeoCodeResult(
						ReverseGeoCodeResult result) {

					// Unlike doLocation, this callback overwrites address only with a non-null
					// value, and leaves the place of a photo with GPS as it is.
					if (result.getAddress() != null && rawGPS == null) {
						address = result.getAddress();
						locationTextView_address.setText("·" + address);
					}

					if (result.getPoiList() != null && !result.getPoiList().isEmpty()) {
						if (rawGPS == null)
							locationTextView_name.setText(result.getPoiList()
									.get(0).name);
						UserInfoKeeper.setPoiName(result.getPoiList().get(0).name);
					}

				}

			});

			geocoder.reverseGeoCode(option);

		}
	}

	/**
	 * Writes a compressed JPEG and a 200x200 thumbnail into the app's external DCIM directory.
	 * Stage one encodes at quality 100 and, while the result exceeds 4096 KB, shrinks both sides
	 * by 1/rate with rate rising from 4. Stage two drops quality by 10 while the result exceeds
	 * 200 KB, trying qualities down to 30. Stage three raises quality by 5 once if the result
	 * falls under 100 KB. It returns true only after both files are written and the path fields
	 * updated.
	 */
	private boolean doCompress() {

		Log.w("DeeDau", "start doCompress image");

		try {

			String imageFileName = DateFormat.format("yyyyMMdd_hhmmss",
					Calendar.getInstance(Locale.CHINA)).toString()
					+ ".jpg";
			

					// getExternalFilesDir returns null when external storage is unavailable; the
					// resulting exception is caught below and false is returned.
					String storageDir = this.getExternalFilesDir(
							Environment.DIRECTORY_DCIM).getPath();
					
			File image = new File(storageDir, imageFileName);
			
			String thumbFileName = DateFormat.format("yyyyMMdd_hhmmss_thumb",
					Calendar.getInstance(Locale.CHINA)).toString()
					+ ".jpg";

			File thumb = new File(storageDir, thumbFileName);
			FileOutputStream fos = new FileOutputStream(image);
			FileOutputStream fos_thumb = new FileOutputStream(thumb);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ByteArrayOutputStream baos_thumb = new ByteArrayOutputStream();

			int rate = 3;

			// Used as-is for later quality passes when no downscaling is needed.
			Bitmap bitmap_scale = Bitmap.createBitmap(bitmap);
			int option = 100;

			bitmap.compress(Bitmap.CompressFormat.JPEG, option, baos);
			Log.w("DeeDau", "first size:" + baos.toByteArray().length
					/ 1024);

			while (baos.toByteArray().length / 1024 > 4 * 1024) {

				rate = rate + 1;

				baos.reset();

				// Both sides use the same integer divisor to keep the aspect ratio; for example,
				// 3000x4000 at rate 4 becomes 750x1000.
				bitmap_scale = ThumbnailUtils.extractThumbnail(bitmap,
						bitmap.getWidth() / rate, bitmap.getHeight() / rate);
				bitmap_scale.compress(Bitmap.CompressFormat.JPEG, 100, baos);

				Log.w("DeeDau",
						"rate while size:" + baos.toByteArray().length / 1024
								+ "rate" + rate);
			}

			while (baos.toByteArray().length / 1024 > COMPRESS_MAX_SIZE) {

				// Starting from 100, the checks pass at 90, 80, 70, 60, 50 and 40, so 30 is the
				// last quality encoded before this break.
				if (option < 40) {
					
					Log.w("DeeDau",
							"too small option: " + rate + " size"
									+ baos.toByteArray().length / 1024 + " option"
									+ option);
					break;
				}

				baos.reset();

				option -= 10;
				bitmap_scale.compress(Bitmap.CompressFormat.JPEG, option, baos);

				Log.w("DeeDau",
						"option while  rate" + rate + "size   "
								+ baos.toByteArray().length / 1024 + " option"
								+ option);
			}

			// For example, if quality 60 gave 90 KB, it is re-encoded once at 65; no re-encode
			// happens if the raised value reaches 100.
			if (baos.toByteArray().length / 1024 < COMPRESS_MIN_SIZE) {
				option += 5;

				if (option < 100) {
					baos.reset();

					bitmap_scale.compress(Bitmap.CompressFormat.JPEG, option,
							baos);

					Log.w("DeeDau",
							"option small than min size  rate" + rate
									+ "size   " + baos.toByteArray().length
									/ 1024 + " option" + option);
				}

			}

			fos.write(baos.toByteArray());
			fos.flush();
			fos.close();

			// extractThumbnail center-crops the full bitmap, not the downscaled one, to exactly
			// 200x200; the crop is encoded at quality 80.
			bitmap_scale = ThumbnailUtils.extractThumbnail(bitmap, 200, 200);
			bitmap_scale.compress(Bitmap.CompressFormat.JPEG, 80, baos_thumb);
			
			Log.w("DeeDau",
					"thumb size: " + baos_thumb.toByteArray().length / 1024
							+ "other info: option" + option + "  rate" + rate);

			fos_thumb.write(baos_thumb.toByteArray());
			fos_thumb.flush();
			fos_thumb.close();

			// The paths are switched only after both files are written, so an exception leaves the
			// original paths in place.
			imagePath = storageDir + "/" + imageFileName;
			imageThumbPath = storageDir + "/" + thumbFileName;

			baos.close();
			baos_thumb.close();

			return true;
		} catch (Exception e) {
			Log.e("DeeDau",
					"Post image file save Exception" + e.toString());
			return false;
		}
	}
	
	/**
	 * Shows the dialog that onReceiveLocation dismisses. The client is created and configured
	 * once: GPS on, bd09ll coordinates, a 1000 ms scan span and full address details. Later calls
	 * only restart it and request a fresh fix.
	 */
	private void startLocationClient() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在更新您的位置...");
		progressDialog.show();

		if (mLocClient == null) {
			mLocClient = new LocationClient(this);

			mLocClient.registerLocationListener(this);

			LocationClientOption optionLocation = new LocationClientOption();

			optionLocation.setOpenGps(true);
			optionLocation.setCoorType("bd09ll");
			optionLocation.setScanSpan(1000);
			optionLocation.setAddrType("all");

			mLocClient.setLocOption(optionLocation);

			mLocClient.start();
			mLocClient.requestLocation();
		} else {
			mLocClient.start();
			mLocClient.requestLocation();
		}
	}

	/**
	 * Asks for confirmation before leaving; only the positive button finishes, and the negative
	 * button just closes the dialog.
	 */
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
		.setTitle("退出编辑")
		.setMessage("确定退出？")
		.setPositiveButton("是",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						finish();
					}
				})
		.setNegativeButton("否", null)
		.show();

	}

	/**
	 * mLocClient is always created in onCreate, so stopping it here reaches the client started
	 * there.
	 */
	@Override
	protected void onDestroy() {
		mLocClient.stop();
		super.onDestroy();
		
		
	}
}
