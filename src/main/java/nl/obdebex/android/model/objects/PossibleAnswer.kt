package nl.obdebex.android.model.objects

import io.realm.RealmObject
import nl.obdebex.android.cascade.CascadeDeletable

/**
 * One answer a toolbox question offers; questions refer to answers by their index.
 */
open class PossibleAnswer : RealmObject(), CascadeDeletable
{
    var text: String? = null

    // An answer owns nothing, so only the answer itself is deleted.
    override fun deleteCascade()
    {
    }
}
