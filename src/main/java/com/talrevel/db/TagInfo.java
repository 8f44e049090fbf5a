/*
 * Holds one tag's icon path, title and key, plus three bitmaps that start null and are attached
 * later through setters. The fields are package-private, so classes in com.talrevel.db can read
 * them directly.
 */
package com.talrevel.db;

import android.graphics.Bitmap;

/**
 * 图标信息
 */
public class TagInfo {


    String iconPath;
    String title;
    String key;
    Bitmap iconBitmap;
    Bitmap smallIconBitmap;

    Bitmap tagBitmap;

    /**
     * title and iconPath have no setters, so only the constructor sets them; key can be changed
     * later.
     */
    public TagInfo(String path, String name, String key) {
        iconPath = path;
        title = name;
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public Bitmap getSmallIconBitmap() {
        return smallIconBitmap;
    }

    public void setSmallIconBitmap(Bitmap smallIconBitmap) {
        this.smallIconBitmap = smallIconBitmap;
    }

    public Bitmap getTagBitmap() {
        return tagBitmap;
    }

    public void setTagBitmap(Bitmap tagBitmap) {
        this.tagBitmap = tagBitmap;
    }

    @Override
    public String toString() {
        // Only the title is printed.
        return "Tag Info title = " + title;
    }

}
