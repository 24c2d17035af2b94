/*
 * Lets a listener react when a timeline event is deleted, identified by its id.
 */
package garlatec.parvel2app.model.sleeptimeline

interface EventDeleteCallback {
    fun onEventDelete(eventId: String)
}
