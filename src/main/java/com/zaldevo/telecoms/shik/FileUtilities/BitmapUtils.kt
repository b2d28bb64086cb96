package com.zaldevo.telecoms.shik.FileUtilities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView

class BitmapUtils {
    /**
     * Empty; members added here are called as BitmapUtils.name, with no instance.
     */
    companion object {
    }
}

/** The longest side, in pixels, of an image sent to the server. */
const val MAX_UPLOAD_SIDE = 1280

/**
 * Decodes the image file at path, sized down so that its longest side fits MAX_UPLOAD_SIDE. The
 * whole image is kept (FIT_CENTER), whatever scaleType asks.
 */
fun BitmapUtils.Companion.getCompressedImage(path: String, scaleType: ImageView.ScaleType): Bitmap {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_UPLOAD_SIDE) sample *= 2
    val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
        ?: throw IllegalArgumentException("not an image: $path")
    val scale = MAX_UPLOAD_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height)
    if (scale >= 1f) return bitmap
    return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
}
