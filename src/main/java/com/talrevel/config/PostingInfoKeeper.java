/*
 * Holds one unpublished posting's draft in static fields shared across the whole process. setInfo
 * records the note text, place name, image and thumbnail paths, coordinates and image Uri in one
 * call. clear resets them once the draft is no longer needed.
 */
package com.talrevel.config;

import android.net.Uri;

import com.baidu.mapapi.model.LatLng;

/*
 * PostingInfoKeeper.java
 * retained the information for unpublished postings
 */

public class PostingInfoKeeper {
	public static String noteMsg;
	public static String locationStr;
	public static String imgPath;
	public static String thumbPath;
	public static LatLng locationLat;
	public static Uri imgUri;
	
	/**
	 * imgWidth and imgHeight are not assigned by setInfo and are left unchanged by clear.
	 */
	public static String imgWidth;
	public static String imgHeight;
	

	public static void setInfo(String noteMsg,
			String locationStr, String imgPath, String thumbPath,
			LatLng locationLat,Uri imgUri) {
		PostingInfoKeeper.noteMsg = noteMsg;
		PostingInfoKeeper.locationStr = locationStr;
		PostingInfoKeeper.imgPath = imgPath;
		PostingInfoKeeper.thumbPath=thumbPath;
		PostingInfoKeeper.locationLat=locationLat;
		PostingInfoKeeper.imgUri=imgUri;
	}
	
	public static void clear() {
		PostingInfoKeeper.noteMsg = "";
		PostingInfoKeeper.locationStr = "";
		PostingInfoKeeper.locationLat = null;
		PostingInfoKeeper.imgPath = "";
		PostingInfoKeeper.thumbPath="";
		PostingInfoKeeper.imgUri=null;
	}
}
