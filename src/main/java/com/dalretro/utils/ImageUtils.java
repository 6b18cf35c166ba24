/*
 * Turns a bitmap into text so it can travel as a string.
 */
package com.dalretro.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ImageUtils {
    /**
     * The bitmap as PNG in Base64 text; "" for no bitmap.
     */
    public static String bitmaptoString(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the bitmap's pixels are kept exactly and the quality of 100 has no
        // effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // Base64.DEFAULT wraps the output in lines, so the text contains line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
