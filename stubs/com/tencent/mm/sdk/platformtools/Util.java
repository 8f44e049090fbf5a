// Stand-in for the WeChat SDK (not served by any registry).
package com.tencent.mm.sdk.platformtools;

import android.graphics.Bitmap;
import java.io.ByteArrayOutputStream;

public final class Util {
    public static byte[] bmpToByteArray(Bitmap bitmap, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle) bitmap.recycle();
        return out.toByteArray();
    }
}
