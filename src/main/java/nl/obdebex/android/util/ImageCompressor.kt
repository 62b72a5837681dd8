package nl.obdebex.android.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Shrinks a photo before it is uploaded: the file is rewritten in place as a JPEG, no longer than
 * MAX_SIDE on its long side, keeping its EXIF orientation. A file that doesn't decode as an image
 * is left as it is.
 */
object ImageCompressor {
    private const val MAX_SIDE = 1920
    private const val QUALITY = 80

    fun compressInPlace(file: File): File {
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return file
        // Read before the file is rewritten, because the JPEG that compress writes carries no EXIF
        // at all.
        val orientation = ExifInterface(file.absolutePath).getAttribute(ExifInterface.TAG_ORIENTATION)
        // Example: 4000x3000 gives 0.48 and becomes 1920x1440. A photo with a long side of 1920 or
        // less gives 1 or more and is only re-encoded.
        val scale = MAX_SIDE.toFloat() / max(bitmap.width, bitmap.height)
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).roundToInt(), (bitmap.height * scale).roundToInt(), true)
        } else {
            bitmap
        }
        FileOutputStream(file).use { scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        // With no orientation tag, the new file is left without one.
        if (orientation != null) {
            ExifInterface(file.absolutePath).apply { setAttribute(ExifInterface.TAG_ORIENTATION, orientation) }.saveAttributes()
        }
        return file
    }
}
