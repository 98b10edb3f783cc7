// Stand-in for Android-Image-Cropper's CropImageActivity (com.theartofdev.edmodo:android-image-cropper): shows
// the picture and a "Beskær" button (id android.R.id.button1). The button crops for real: it takes the
// centre region of the requested aspect ratio (upright by the EXIF orientation), scales it to fit the
// requested size, writes a JPEG to the output uri and answers RESULT_OK with it; on failure it answers
// CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error. Back answers RESULT_CANCELED.
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends AppCompatActivity {
    private Uri source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(this);
        image.setId(android.R.id.icon);
        try {
            image.setImageBitmap(decode(1024));
        } catch (Exception e) {
            // no preview; cropping will answer the error
        }
        root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Button crop = new Button(this);
        crop.setId(android.R.id.button1);
        crop.setText("Beskær");
        crop.setOnClickListener(v -> crop());
        root.addView(crop, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void crop() {
        Uri output = getIntent().getParcelableExtra(CropImage.EXTRA_OUTPUT);
        if (output == null) output = Uri.fromFile(new File(getCacheDir(), "cropped.jpg"));
        int[] size = getIntent().getIntArrayExtra(CropImage.EXTRA_SIZE);
        int[] aspect = getIntent().getIntArrayExtra(CropImage.EXTRA_ASPECT);
        try {
            Bitmap b = decode(size == null ? 0 : Math.max(size[0], size[1]));
            int w = b.getWidth(), h = b.getHeight(), cw = w, ch = h;
            if (aspect != null) {
                if ((long) w * aspect[1] > (long) h * aspect[0]) cw = Math.max(1, (int) ((long) h * aspect[0] / aspect[1]));
                else ch = Math.max(1, (int) ((long) w * aspect[1] / aspect[0]));
            }
            Bitmap out = Bitmap.createBitmap(b, (w - cw) / 2, (h - ch) / 2, cw, ch);
            if (size != null && size[0] > 0 && size[1] > 0) {
                float scale = Math.min(size[0] / (float) cw, size[1] / (float) ch);
                out = Bitmap.createScaledBitmap(out, Math.max(1, Math.round(cw * scale)), Math.max(1, Math.round(ch * scale)), true);
            }
            try (OutputStream os = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output)) {
                if (os == null || !out.compress(Bitmap.CompressFormat.JPEG, 90, os)) throw new IOException("Kunne ikke gemme " + output);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, output));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, e));
        }
        finish();
    }

    /** File uris are read directly (as the resolver would), the rest through the resolver. */
    private InputStream open() throws IOException {
        return "file".equals(source.getScheme()) ? new FileInputStream(source.getPath()) : getContentResolver().openInputStream(source);
    }

    /** The source, sampled down by powers of two while its short side stays at least minSide, turned upright. */
    private Bitmap decode(int minSide) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = open()) {
            BitmapFactory.decodeStream(in, null, o);
        }
        o.inJustDecodeBounds = false;
        o.inSampleSize = 1;
        while (minSide > 0 && Math.min(o.outWidth, o.outHeight) / (o.inSampleSize * 2) >= minSide) o.inSampleSize *= 2;
        Bitmap b;
        try (InputStream in = open()) {
            b = BitmapFactory.decodeStream(in, null, o);
        }
        if (b == null) throw new IOException("Kunne ikke læse billedet " + source);
        int degrees = 0;
        try (InputStream in = open()) {
            degrees = new ExifInterface(in).getRotationDegrees();
        } catch (Exception e) {
            // no readable EXIF: keep as decoded
        }
        if (degrees == 0) return b;
        Matrix m = new Matrix();
        m.postRotate(degrees);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    }
}
