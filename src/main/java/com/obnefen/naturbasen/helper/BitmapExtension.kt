/*
 * Corrects a decoded bitmap's orientation using the EXIF orientation tag of its source Uri. On
 * releases above M it reads the EXIF data from a content stream, and otherwise from the Uri path.
 * A 90, 180 or 270 degree tag produces a new bitmap and recycles the receiver, so callers must use
 * only the returned bitmap. Any other tag returns the receiver itself.
 */
package com.obnefen.naturbasen.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import java.io.IOException
import java.io.InputStream

@Throws(IOException::class)
fun Bitmap.rotateImageIfNeeded(context: Context, selectedImage: Uri): Bitmap {
    val ei: ExifInterface = exifInterface(this, context, selectedImage) ?: return this
    // A missing tag defaults to normal, and flip or transpose values also fall to the else branch,
    // so the bitmap is returned unrotated.
    return when (ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> rotated(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> rotated(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> rotated(270f)
        else -> this
    }
}

@Throws(IOException::class)
private fun exifInterface(bitmap: Bitmap, context: Context, selectedImage: Uri): ExifInterface? {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
        val input: InputStream? = context.contentResolver.openInputStream(selectedImage)
        if (input != null) {
            return input.use { ExifInterface(it) }
        }
    }
    // Fall back to reading the EXIF data from the file path
    val path: String = selectedImage.path ?: return null
    return ExifInterface(path)
}

fun Bitmap.rotated(degree: Float): Bitmap {
    val matrix: Matrix = Matrix().apply { postRotate(degree) }
    // Rotating by 90 or 270 degrees swaps the dimensions, so a 400x300 source becomes 300x400.
    val rotatedImage: Bitmap = Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)

    this.recycle()
    return rotatedImage
}
