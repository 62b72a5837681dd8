package nl.obdebex.android.model.objects

import io.realm.RealmObject

/**
 * An employee who can take part in an inspection; inspection results keep employees by id.
 */
open class Employee : RealmObject()
{
    var id: Int? = null
    var firstName: String? = null
    var middleName: String? = null
    /**
     * With a blank lastName, fullNameReverse has no comma, as in "Jan de"; with no names at all it
     * is empty.
     */
    var lastName: String? = null

    // Last name first, as in an alphabetical list: "Vries, Jan de".
    val fullNameReverse: String
        get() = listOf(lastName, listOf(firstName, middleName).filterNot { it.isNullOrBlank() }.joinToString(" "))
            .filterNot { it.isNullOrBlank() }.joinToString(", ")

    companion object
    {
        // Realm class and field names as strings; they must stay equal to the property names.
        val _NAME = "Employee"
        val ID = "id"
        val FIRSTNAME = "firstName"
        val MIDDLENAME = "middleName"
        val LASTNAME = "lastName"
    }
}
