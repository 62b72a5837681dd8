package nl.obdebex.android.model.objects

import io.realm.RealmObject
import java.util.Date
import nl.obdebex.android.cascade.CascadeDeletable

/**
 * When and where a toolbox meeting is held, and its subject. It owns no related objects.
 */
open class ToolboxMeetingBlock : RealmObject(), CascadeDeletable
{
    var meetingDate: Date? = null
    var location: String? = null
    var description: String? = null

    // Nothing owned, so only the block is deleted.
    override fun deleteCascade()
    {
    }

    companion object
    {
        // Realm class and field names as strings; they must stay equal to the property names.
        val _NAME = "ToolboxMeetingBlock"
        val MEETINGDATE = "meetingDate"
        val LOCATION = "location"
        val DESCRIPTION = "description"
    }
}
