// Plays the device's native part of android-gif-drawable, whose native library cannot load on
// the JVM: GifImageView shows its resource as a plain (still) image instead of a GIF.
package com.talrevel.shadows;

import android.widget.ImageView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.GifViewUtils")
public class ShadowGifViewUtils {
    @Implementation
    protected static boolean setResource(ImageView view, boolean isSrc, int resId) {
        return false;
    }
}
