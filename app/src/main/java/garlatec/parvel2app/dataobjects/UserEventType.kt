/*
 * Lists the kinds of user event, and UserEvent stores each name in EventType.
 */
package garlatec.parvel2app.dataobjects

enum class UserEventType {
    SLEEP_SESSION, GROWTH, FEEDING
}
