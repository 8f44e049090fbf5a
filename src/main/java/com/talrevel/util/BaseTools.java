package com.talrevel.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.talrevel.activity.DeeDauActivity;
import com.talrevel.deedau.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BaseTools {

	/** The server's date format for "dateTime". */
	private static final String SERVER_DATE = "yyyy-MM-dd HH:mm:ss";
	private static final int KEYBOARD_DELAY_MILLIS = 300;

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void showShortToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void openSystemBoard(Activity activity) {
		View focus = activity.getCurrentFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (focus != null) imm.showSoftInput(focus, InputMethodManager.SHOW_FORCED);
		else imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public static void openSystemBoardDelay(final Activity activity) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				openSystemBoard(activity);
			}
		}, KEYBOARD_DELAY_MILLIS);
	}

	public static void openSystemBoardNotAlways(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public static void closeSystemBoard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	public static void closeSystemBoardDelay(final Activity activity) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				closeSystemBoard(activity);
			}
		}, KEYBOARD_DELAY_MILLIS);
	}

	public static int dip2px(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

	public static int getScreenHeight(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.heightPixels;
	}

	private static Date parseServerDate(String dateTime) {
		try {
			return new SimpleDateFormat(SERVER_DATE, Locale.CHINA).parse(dateTime);
		} catch (ParseException e) {
			return null;
		} catch (NullPointerException e) {
			return null;
		}
	}

	/** 刚刚, N分钟前, N小时前, N天前, or the date for older times; the input when it is no date. */
	public static String getStandardDate(String dateTime) {
		Date date = parseServerDate(dateTime);
		if (date == null) return dateTime;
		long seconds = (System.currentTimeMillis() - date.getTime()) / 1000;
		if (seconds < 60) return "刚刚";
		if (seconds < 3600) return seconds / 60 + "分钟前";
		if (seconds < 86400) return seconds / 3600 + "小时前";
		if (seconds < 86400 * 30) return seconds / 86400 + "天前";
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}

	public static String getPreciseDate(String dateTime) {
		Date date = parseServerDate(dateTime);
		if (date == null) return dateTime;
		return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(date);
	}

	/** Distance in metres between two points (haversine). */
	public static int calculateDistance(LatLng a, LatLng b) {
		double dLat = Math.toRadians(b.latitude - a.latitude), dLon = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.latitude))
				* Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return (int) Math.round(6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h)));
	}

	public static String getStandardDistance(int metres) {
		if (metres < 1000) return metres + "m";
		return String.format(Locale.CHINA, "%.1fkm", metres / 1000.0);
	}

	private static Bitmap scaled(Bitmap bitmap, int width, int height) {
		if (bitmap == null || width <= 0 || height <= 0) return bitmap;
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** A drawable resource as a bitmap, at its own size for 0,0 or scaled to width × height. */
	public static Bitmap getImageFromResource(int resId, int width, int height) {
		return scaled(BitmapFactory.decodeResource(DeeDauActivity.context.getResources(), resId), width, height);
	}

	private static int sampleSize(BitmapFactory.Options bounds, int reqWidth, int reqHeight) {
		int sample = 1;
		if (reqWidth <= 0 || reqHeight <= 0) return sample;
		while (bounds.outWidth / (sample * 2) >= reqWidth && bounds.outHeight / (sample * 2) >= reqHeight) sample *= 2;
		return sample;
	}

	/** The picture at path, sampled down towards reqWidth × reqHeight (0 means no limit). */
	public static Bitmap getImageFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap getImageFromFile(File file, int reqWidth, int reqHeight) {
		return getImageFromFile(file.getAbsolutePath(), reqWidth, reqHeight);
	}

	/** The picture at path scaled to the width, keeping its aspect ratio. */
	public static Bitmap getImageFromFileSetWidth(String path, int width) {
		Bitmap bitmap = getImageFromFile(path, width, 1);
		if (bitmap == null || width <= 0) return bitmap;
		return scaled(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()));
	}

	public static Bitmap adjustPhotoRotation(Bitmap bitmap, int degrees) {
		if (bitmap == null || degrees % 360 == 0) return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** A strip width pixels wide made of the tile repeated across. */
	public static Bitmap createRepeater(int width, Bitmap tile) {
		int count = (width + tile.getWidth() - 1) / tile.getWidth();
		Bitmap strip = Bitmap.createBitmap(width, tile.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(strip);
		for (int i = 0; i < count; i++) canvas.drawBitmap(tile, i * tile.getWidth(), 0, null);
		return strip;
	}

	private static final String[] TAG_KEYS = {"food", "scenery", "service", "mood", "goods"};
	private static final String[] TAG_TITLES = {"美食", "风景", "服务·休闲", "心情·分享", "商品"};
	private static final int[] TAG_ICONS = {R.drawable.tag_food, R.drawable.tag_landscape, R.drawable.tag_service,
			R.drawable.tag_user, R.drawable.tag_goods};

	private static int tagIndex(String key) {
		for (int i = 0; i < TAG_KEYS.length; i++) if (TAG_KEYS[i].equals(key)) return i;
		return -1;
	}

	/** The coloured icon of a built-in tag; null for any other key. */
	public static Bitmap getTagBitmapWithTagType(String key) {
		int i = tagIndex(key);
		return i < 0 ? null : getImageFromResource(TAG_ICONS[i], 0, 0);
	}

	/** The title of a built-in tag; null for any other key. */
	public static String getTagStringWithTagType(String key) {
		int i = tagIndex(key);
		return i < 0 ? null : TAG_TITLES[i];
	}
}
