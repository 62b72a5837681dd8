package nl.obdebex.android.model.objects

/*
 * The list bodies of the API: each wraps one list under the name of what it holds.
 */

class EmbeddedProjects
{
    // Each list stays null when nothing fills it, so readers must handle null.
    var projects: List<Project>? = null
}

class EmbeddedEmployees
{
    var employees: MutableList<Employee>? = null
}

class EmbeddedIncidents
{
    var incidents: List<Incident>? = null
}

class EmbeddedIncidentTypes
{
    var incidentTypes: MutableList<IncidentType>? = null
}

class EmbeddedIncidentCauses
{
    var incidentCauses: List<IncidentCause>? = null
}

class EmbeddedToolboxes
{
    var toolboxes: List<ToDoItem>? = null
}

class EmbeddedInspections
{
    var inspections: List<ToDoItem>? = null
}

class EmbeddedPublicInspections
{
    var publicInspections: List<ToDoItem>? = null
}
