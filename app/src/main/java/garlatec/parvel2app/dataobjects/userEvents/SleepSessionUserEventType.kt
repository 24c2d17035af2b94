/*
 * Enum of two in-session event kinds: waking up and pausing.
 */
package garlatec.parvel2app.dataobjects.userEvents

enum class SleepSessionUserEventType {
   WAKE_UP, SLEEP_SESSION_PAUSED
}
