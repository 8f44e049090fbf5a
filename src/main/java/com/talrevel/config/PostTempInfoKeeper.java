/*
 * Keeps locally created posts in parallel static arrays, where index i in every array describes
 * the same post and total counts the used slots from index 0. addOne appends at index total, clear
 * removes one post by its 1-based position and shifts the later ones down, and clearAll resets the
 * used slots.
 */
package com.talrevel.config;

import android.net.Uri;

public class PostTempInfoKeeper
{
	/**
	 * Every array has room for 1000 entries, so addOne with total at 1000 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String[] picPath = new String[1000];
	public static Uri[] picUri = new Uri[1000];
	public static String[] time = new String[1000];
	public static String[] location = new String[1000];
	public static String[] describe = new String[1000];
	public static String[] likeNum = new String[1000];
	public static String[] commentNum = new String[1000];
	public static boolean[] iComment = new boolean[1000];
	public static boolean[] iLike = new boolean[1000];
	public static int total = 0;
	public static boolean[] posted = new boolean[1000];
	
	/**
	 * Only slots below total are reset, which is enough because clear empties each slot it gives
	 * up.
	 */
	public static void clearAll()
	{
		for(int i = 0 ; i < total ; i++)
		{
			picPath[i] = null;
			picUri[i] = null;
			time[i] = null;
			location[i] = null;
			describe[i] = null;
			likeNum[i] = null;
			commentNum[i] = null;
			iComment[i] = false;
			iLike[i] = false;
			posted[i]=false;
		}
		total = 0;
	}
	public static boolean isEmpty()
	{
		return total==0;
	}
	/**
	 * Takes a 1-based position in 1..total: with total 3, clear(2) empties index 1, copies index 2
	 * down into it, empties index 2 and leaves total at 2.
	 */
	public static void clear(int i)
	{
		picPath[i-1] = null;
		picUri[i-1] = null;
		time[i-1] = null;
		location[i-1] = null;
		describe[i-1] = null;
		likeNum[i-1] = null;
		commentNum[i-1] = null;
		iComment[i-1] = false;
		iLike[i-1] = false;
		posted[i-1] = false;
		// Each later post moves down by one slot, so posts keep their order and no gap is left in
		// the used range.
		for(int t = i-1 ; t < total-1 ; t++)
		{
			picPath[t] = picPath[t+1];
			picUri[t] = picUri[t+1];
			time[t] = time[t+1];
			location[t] = location[t+1];
			describe[t] = describe[t+1];
			likeNum[t] = likeNum[t+1];
			commentNum[t] = commentNum[t+1];
			iComment[t] = iComment[t+1];
			iLike[t] = iLike[t+1];
			posted[t] = posted[t+1];
		}
		// The old last slot, now copied one down, is cleared.
		picPath[total-1] = null;
		picUri[total-1] = null;
		time[total-1] = null;
		location[total-1] = null;
		describe[total-1] = null;
		likeNum[total-1] = null;
		commentNum[total-1] = null;
		iComment[total-1] = false;
		iLike[total-1] = false;
		posted[total-1] = false;
		total--;
	}
	public static void clearPosted()
	{
	}
	/**
	 * posted is not written here, so the new slot keeps the false it got at creation or from an
	 * earlier clear.
	 */
	public static void addOne(String desc,String loc,String path,Uri uri)
	{
		picPath[total] = path;//以下根据捕获的图片信息保存一小块数据 以供显示
		picUri[total] = uri;
		time[total] = "刚刚";
		location[total] = loc;
		describe[total] = desc;
		likeNum[total] = "0";
		commentNum[total] = "0";
		iComment[total] = false;
		iLike[total] = false;
		total++;
	}
}
