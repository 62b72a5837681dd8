package nl.obdebex.android.model.objects

import io.realm.RealmObject
import nl.obdebex.android.cascade.CascadeDeletable

/**
 * A project that inspection results are filed under. A project made on the device has no external
 * id until the server has taken it in.
 */
open class Project : RealmObject(), CascadeDeletable
{
    var id: String? = null
    // Null for a project made on the device until the server has taken it in; the picker shows it
    // only when not blank.
    var externalId: String? = null
    var omschrijving: String? = null
    var opdrachtgever: String? = null

    override fun deleteCascade()
    {
    }

    companion object
    {
        val _NAME = "Project"
        val ID = "id"
        val EXTERNAL_ID = "externalId"
        val OMSCHRIJVING = "omschrijving"
        val OPDRACHTGEVER = "opdrachtgever"
    }
}
