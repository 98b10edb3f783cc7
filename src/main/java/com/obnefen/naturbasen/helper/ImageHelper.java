/*
 * Loads images into ImageViews with Picasso from URLs built out of string resources, and handles
 * files for photos. createTempPhotoFile makes an empty file under the app files directory and
 * returns a FileProvider content URI for it. saveImageUriToGallery decodes an image URI, rotates
 * the bitmap when needed and inserts it into the device gallery.
 */
package com.obnefen.naturbasen.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;
import com.obnefen.naturbasen.R;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * A helper class that abstracts away the library and location logic for using images in the app.
 */
public class ImageHelper {

    private static final String TAG = ImageHelper.class.getName();

    public static void loadImage(Context context, ImageView imageView, String imgName) {

        // A null or empty name loads nothing, so the view keeps whatever image it already shows.
        if (imgName != null && imgName.length() > 0) {
            // URL encoding spaces in image name
            imgName = imgName.replace(" ", "%20");

            String imgUrl = "";
            // Names starting with "obsfoto_" in any letter case use the naturbasen gallery base
            // URL, and all others use the general gallery URL; the name is appended directly to
            // the base.
            if (imgName.toLowerCase().startsWith("obsfoto_")) {
                imgUrl = context.getString(R.string.server_gallery_naturbasen_image_url);
            } else {
                imgUrl = context.getString(R.string.server_gallery_image_url);
            }

            Picasso.get().load(imgUrl + imgName).into(imageView);
        }
    }

    public static void loadUntaggedObservationImage(Context context, ImageView imageView, String imgName) {

        if (imgName != null && imgName.length() > 0) {
            // URL encoding spaces in image name
            imgName = imgName.replace(" ", "%20");

            String imgUrl = context.getString(R.string.server_url);
            // The URL is server_url followed by "/untaggedImage/" and the encoded name.
            Picasso.get().load(imgUrl + "/untaggedImage/" + imgName).into(imageView);
        }

    }

    public static void loadAtlasImage(Context context, ImageView imageView, String imgName) {

        if (imgName != null && imgName.length() > 0) {
            // URL encoding spaces in image name
            imgName = imgName.replace(" ", "%20");
            // Here the name is used as the complete URL, with no base added.
            Picasso.get().load(imgName).into(imageView);
        }
    }

    public static Uri createTempPhotoFile(Context context) {
        try {
            File tempImageFileDirectory = new File(context.getFilesDir() + File.separator + "Naturbasen" + File.separator);

            // mkdirs returns false when the directory already exists, so false is not treated as
            // an error.
            boolean success = tempImageFileDirectory.mkdirs();
            if (success) {
                Log.d(TAG, "Created photo output directory");
            }

            // A null suffix makes createTempFile use ".tmp".
            File image = File.createTempFile("observation_", null, tempImageFileDirectory);

            // The authority must match a FileProvider declared in the manifest, or getUriForFile
            // throws.
            return FileProvider.getUriForFile(context, "com.obnefen.naturbasen.fileprovider", image);
        } catch (IOException e) {
            // Error occurred while creating the File
            e.printStackTrace();
        }

        // Returned when file creation fails, so callers must handle a null URI.
        return null;
    }

    public static Uri getRandomFileUri(Context context) {
        // Builds a file URI with a fresh random name in the files directory; no file is created.
        return Uri.fromFile(new File(context.getFilesDir(), UUID.randomUUID().toString() + ".jpeg"));
    }

    public static void saveImageUriToGallery(Context context, Uri imageUri) {
        // The random UUID gives each saved image a distinct title.
        String title = "Naturbasen (" + UUID.randomUUID().toString() + ")";
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
            // Rotating image if it's rotated
            bitmap = BitmapExtensionKt.rotateImageIfNeeded(bitmap, context, imageUri);

            CapturePhotoUtils.insertImage(context.getContentResolver(), bitmap, title, title);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
