/*
 * Shows a photo record in an ImageView and removes its local image file when the record is deleted
 * in cascade. display first decodes the local file, if one exists, scaling it down to the
 * requested size and turning it upright from its EXIF orientation. Then, if a server photo id is
 * set, it starts a Glide load of that id into the same view, sending the current bearer token. The
 * companion holds the field names as strings.
 */
package nl.obdebex.android.model.objects

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestOptions
import io.realm.RealmObject
import io.realm.RealmResults
import java.io.File
import kotlin.math.min
import nl.obdebex.android.cascade.CascadeDeletable
import nl.obdebex.android.cascade.ExcludeField
import nl.obdebex.android.network.ApiClient
import nl.obdebex.android.repository.Model
import nl.obdebex.android.util.letIfNotNull

open class Photo : RealmObject(), CascadeDeletable
{
    var title: String? = null
    var photo: String? = null
    @ExcludeField var file: String? = null
    val remark: RealmResults<Remark>? = null
    @ExcludeField var isModified = false
    @ExcludeField var isInvalid = false

    override fun deleteCascade()
    {
        // Only the local file is removed; a null path or a missing file is skipped, and the result
        // of delete is not checked.
        file?.let {
            val imageFile = File(it)
            if(imageFile.exists())
            {
                imageFile.delete()
            }
        }
    }

    fun display(view: ImageView, width: Int = 0, height: Int = 0, quality: Int = 100)
    {
        file?.let {
            val imageFile = File(it)
            if(imageFile.exists())
            {
                var options = BitmapFactory.Options()
                var bitmap: Bitmap?
                if(width > 0 && height > 0)
                {
                    // Read the image size first to pick a sample size for the requested dimensions
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(it, options)
                    val photoW = options.outWidth
                    val photoH = options.outHeight
                    // Worked example: a 4000x3000 image asked for at 1000x1000 with quality 50
                    // gives min(4, 3) * (100 / 50) = 6. Every division here is an integer one, and
                    // a quality of 0 is taken as 1, which makes the multiplier 100.
                    val sampleSize = min(photoW / width, photoH / height) * (100 / (quality.takeIf { it != 0 } ?: 1))
                    options.inJustDecodeBounds = false
                    options.inSampleSize = sampleSize
                }
                // With no target size this decodes at full size; otherwise the same options now
                // carry the sample size. After this decode, outWidth and outHeight hold the
                // decoded bitmap's size, which the rotation step below relies on.
                bitmap = BitmapFactory.decodeFile(it, options)

                // Rotate the bitmap according to its EXIF orientation
                letIfNotNull(ExifInterface(imageFile.absolutePath), bitmap) { exif, bitmapInner ->
                    val orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION)?.toInt() ?: ExifInterface.ORIENTATION_NORMAL
                    // Only the three plain rotations are handled; mirrored and unknown
                    // orientations leave the bitmap unrotated.
                    val rotationAngle = when(orientation)
                    {
                        ExifInterface.ORIENTATION_ROTATE_180 -> 180
                        ExifInterface.ORIENTATION_ROTATE_90 -> 90
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270
                        else -> 0
                    }

                    val matrix = Matrix()
                    matrix.setRotate(rotationAngle.toFloat(),
                        bitmapInner.width / 2f, bitmapInner.height / 2f)
                    bitmap = Bitmap.createBitmap(bitmapInner, 0, 0, options.outWidth, options.outHeight,
                        matrix, true)
                }

                view.setImageBitmap(bitmap)
            }
        }

        // This runs even after a local bitmap was shown, so when both fields are set the Glide
        // result lands in the same view afterwards.
        photo?.let {
            val glideUrl = GlideUrl(ApiClient.url("https://portal.photos.example/", "api/photo/") + it,
                LazyHeaders.Builder()
                    .addHeader("Authorization", "Bearer ${Model.tokenSubject.value}")
                    .build())

            val options = RequestOptions().fitCenter().override(1080, 1920)

            Glide.with(view.context).load(glideUrl).apply(options).into(view)
        }
    }

    companion object
    {
        val TITLE = "title"
        val PHOTO = "photo"
        val FILE = "file"
        val isModified = "isModified"
        val ISINVALID = "isInvalid"
    }
}
