/*
 * Realm transaction that flags a photo invalid and reopens the inspection results it belongs to,
 * reached through the photo's first remark either directly or via that remark's first inspection
 * item result.
 */
package nl.obdebex.android.repository

import io.realm.Realm
import nl.obdebex.android.model.objects.Photo

internal class InvalidatePhotoTransaction(private val photo: Photo) : Realm.Transaction {
    override fun execute(realm: Realm) {
        photo.isInvalid = true

        // Each step takes only index 0, so a null or empty list ends the chain quietly; isValid
        // skips results already deleted from the realm.
        photo.remark?.getOrNull(0)?.inspectionResult?.getOrNull(0)?.let {
            if (it.isValid) {
                it.complete = false
            }
        }
        photo.remark
            ?.getOrNull(0)
            ?.inspectionItemResult
            ?.getOrNull(0)
            ?.inspectionResults
            ?.getOrNull(0)
            ?.let {
                if (it.isValid) {
                    it.complete = false
                }
            }
    }
}
