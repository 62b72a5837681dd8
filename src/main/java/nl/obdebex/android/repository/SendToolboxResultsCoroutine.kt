/*
 * Sends toolbox results, then clears the syncing flag once sending returns.
 */
package nl.obdebex.android.repository

internal suspend fun sendToolboxResultsCoroutine() {
    Model.sendToolboxResults()
    Model.setSyncing(false)
}
