/*
 * Draws a photo into a framed map-marker bitmap, writes bitmaps to files as JPEG or PNG, and tells
 * whether a folder holds a photo by its name without extension. No state is kept between calls;
 * each writer opens a file stream, compresses into it and closes it.
 */
package com.talrevel.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	private static final int MARKER_SIZE = 120;
	private static final int MARKER_BORDER = 6;
	private static final int MARKER_TIP = 24;

	/**
	 * A map marker made from a photo: the photo cropped square inside a white frame with a tip
	 * at its bottom edge, 37% from the left (the callers anchor markers at (0.3707, 1.0)).
	 */
	public static Bitmap getSuitableMarker(Bitmap photo) {
		// inner is the photo's side within the frame: 120 - 2 * 6 = 108, so the photo spans 6 to
		// 114 on both axes.
		int size = MARKER_SIZE, inner = size - 2 * MARKER_BORDER;
		// The bitmap is 144 pixels tall, so the tip's point at y = 144 lies on its bottom edge.
		Bitmap marker = Bitmap.createBitmap(size, size + MARKER_TIP, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(marker);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		canvas.drawRect(0, 0, size, size, paint);
		float tipX = size * 0.3707f;
		Path tip = new Path();
		tip.moveTo(tipX - MARKER_TIP / 2f, size);
		tip.lineTo(tipX + MARKER_TIP / 2f, size);
		tip.lineTo(tipX, size + MARKER_TIP);
		tip.close();
		canvas.drawPath(tip, paint);
		// Centre square crop: a 400 x 300 photo gives side 300 and crop (50, 0, 350, 300), which
		// is scaled into the 108-pixel inner square.
		int side = Math.min(photo.getWidth(), photo.getHeight());
		Rect crop = new Rect((photo.getWidth() - side) / 2, (photo.getHeight() - side) / 2,
				(photo.getWidth() + side) / 2, (photo.getHeight() + side) / 2);
		canvas.drawBitmap(photo, crop, new Rect(MARKER_BORDER, MARKER_BORDER, MARKER_BORDER + inner, MARKER_BORDER + inner), paint);
		return marker;
	}

	public static void compressAndGenImage(Bitmap image, String filePath, int quality) throws IOException {
		FileOutputStream out = new FileOutputStream(filePath);
		try {
			image.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} finally {
			out.close();
		}
	}

	/** Whether the folder holds a file whose name without its extension is baseName. */
	public static boolean findPhotoFromSDCard(String dirPath, String baseName) {
		// A null result, for a path that is not a readable directory, counts as not found; only
		// the last dot splits a name, so a.b.jpg compares as a.b.
		File[] files = new File(dirPath).listFiles();
		if (files == null) return false;
		for (File f : files) {
			String name = f.getName();
			int dot = name.lastIndexOf('.');
			if ((dot > -1 ? name.substring(0, dot) : name).equals(baseName)) return true;
		}
		return false;
	}

	public static void savePicToSdcard(Bitmap image, String dirPath, String fileName) {
		File dir = new File(dirPath);
		if (!dir.exists()) dir.mkdirs();
		Bitmap.CompressFormat format = fileName.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, fileName));
			try {
				image.compress(format, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
