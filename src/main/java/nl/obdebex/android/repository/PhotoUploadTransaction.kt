/*
 * Realm transaction applied after a photo upload: it drops the local file reference, clears the
 * modified flag and stores the id from the response body.
 */
package nl.obdebex.android.repository

import io.realm.Realm
import java.io.File
import nl.obdebex.android.model.objects.Photo
import nl.obdebex.android.model.objects.PhotoResponse
import retrofit2.Response

internal class PhotoUploadTransaction(private val photo: Photo, private val response: Response<PhotoResponse>, private val file: File): Realm.Transaction {
    override fun execute(realm: Realm) {
        photo.file = null
        photo.isModified = false
        // A response without a body leaves the photo id null.
        photo.photo = response.body()?.id
        // The delete result is not checked.
        file.delete()
    }
}
