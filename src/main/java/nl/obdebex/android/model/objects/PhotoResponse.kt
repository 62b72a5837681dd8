package nl.obdebex.android.model.objects

/**
 * The answer to a photo upload: the id the server gave the photo.
 */
class PhotoResponse
{
    // Stays null when the upload answer carries no id.
    var id: String? = null
}
