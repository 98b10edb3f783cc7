package com.obnefen.naturbasen.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.OutputStream;

/**
 * Saves photos into the device's shared picture collection (MediaStore Images).
 */
public class CapturePhotoUtils {

    private CapturePhotoUtils() {
    }

    /**
     * Stores the bitmap as a JPEG and returns the new image's content URI as a string, or null
     * when it could not be stored (a half-written entry is removed again).
     */
    public static String insertImage(ContentResolver contentResolver, Bitmap source, String title, String description) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

        Uri url = null;
        try {
            url = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = contentResolver.openOutputStream(url);
            try {
                source.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            if (url != null) {
                contentResolver.delete(url, null, null);
                url = null;
            }
        }
        return url != null ? url.toString() : null;
    }
}
