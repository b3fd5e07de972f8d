package com.talvidor.qhweishi.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import cn.hutool.http.HttpRequest;

/**
 * Loads and scales pictures.
 */
public class BitmapUtil {

    /** Downloads the picture; blocks, so it runs off the main thread. */
    public static Bitmap getBitmap(String url) {
        byte[] bytes = HttpRequest.get(url).execute().bodyBytes();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** The bitmap scaled by the factor; one not loaded yet, or too small to scale, stays as it is. */
    public static Bitmap bitmapScale(Bitmap bitmap, float scale) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width * scale < 1 || height * scale < 1) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }
}
