/*
 * Enum of the sleep location and waking-cause values a session can carry.
 */
package garlatec.parvel2app.dataobjects.userEvents

enum class SleepSessionEventAttribute {
    LOCATION_CRIB, LOCATION_COSLEEP, LOCATION_STROLLER,
    SLEEP_WOKE_UP_ITSELF, SLEEP_PARENT_WOKE_UP
}
