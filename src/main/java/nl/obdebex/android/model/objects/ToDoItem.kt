package nl.obdebex.android.model.objects

import io.realm.RealmList
import io.realm.RealmObject
import java.util.Date
import nl.obdebex.android.cascade.CascadeDeletable
import nl.obdebex.android.cascade.deleteFromRealmCascade
import nl.obdebex.android.model.objects.inspection.Inspection
import nl.obdebex.android.model.objects.toolbox.Toolbox

/**
 * One item on a user's to-do list: a toolbox or an inspection with its assignment details. It has
 * no primary key, since items of several assignments share an id. It owns its toolbox and
 * inspection.
 */
open class ToDoItem : RealmObject(), CascadeDeletable
{
    // Not a primary key: the same id can repeat across assignments, so id and assignId together
    // pick one item.
    var id: String = ""
    var assignId: String = ""
    var title: String? = null
    var description: String? = null
    var author: String? = null
    var category: String? = null
    var date: Date? = null
    var deadline: Date? = null
    var certified: RealmList<String>? = RealmList()
    // Self-assignable items are the public inspections any user may take up.
    var selfAssignable = false
    var toolbox: Toolbox? = null
    var inspection: Inspection? = null

    // The owned toolbox and inspection go with their contents; the item itself is deleted after
    // this returns.
    override fun deleteCascade()
    {
        inspection?.deleteFromRealmCascade()
        toolbox?.deleteFromRealmCascade()
    }

    // Takes over the server's version of this toolbox item; Toolbox.update decides on the results.
    fun updateToolbox(other: ToDoItem)
    {
        update(other)
        // Only a toolbox this item already has is updated; the item gains none from other.
        toolbox?.update(other.toolbox)
    }

    // Takes over the server's version of this inspection item; Inspection.update decides on the results.
    fun updateInspection(other: ToDoItem)
    {
        update(other)
        // Likewise, only an inspection this item already has is updated.
        inspection?.update(other.inspection)
    }

    private fun update(other: ToDoItem)
    {
        // id is not taken over, so the item keeps its identity and only the assignment details
        // follow the server.
        assignId = other.assignId
        title = other.title
        description = other.description
        author = other.author
        category = other.category
        date = other.date
        deadline = other.deadline
        certified = other.certified
        selfAssignable = other.selfAssignable
    }

    companion object
    {
        val _NAME = "ToDoItem"
        val ID = "id"
        val ASSIGNID = "assignId"
        val DATE = "date"
        val DEADLINE = "deadline"
        val INSPECTION = "inspection"
        val TOOLBOX = "toolbox"
        // The public inspections are the self-assignable ones.
        val PUBLIC = "selfAssignable"
    }
}
