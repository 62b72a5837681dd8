package nl.obdebex.android.model.objects

import io.realm.RealmObject
import nl.obdebex.android.cascade.CascadeDeletable

/**
 * A block of HTML text in a toolbox. It owns no related objects.
 */
open class TextBlock : RealmObject(), CascadeDeletable
{
    var text: String = ""

    // Nothing owned, so the cascade deletes only the block.
    override fun deleteCascade()
    {
    }
}
