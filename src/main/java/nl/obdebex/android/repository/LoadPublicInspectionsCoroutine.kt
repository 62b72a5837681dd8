/*
 * Loads public inspections, then inspections, in order, then calls onComplete.
 */
package nl.obdebex.android.repository

internal suspend fun loadPublicInspectionsCoroutine(onComplete: () -> Unit) {
    Model.loadPublicInspections()
    Model.loadInspections()
    onComplete()
}
