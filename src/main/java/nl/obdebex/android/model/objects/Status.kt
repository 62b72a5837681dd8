package nl.obdebex.android.model.objects

/**
 * The server's status for this app; mandatoryUpdate is true when this version may no longer be used.
 */
class Status
{
    // Null counts as no mandatory update in UpdateCheckActivity.
    var mandatoryUpdate: Boolean? = null
}
