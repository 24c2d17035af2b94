/*
 * Kinds of sleep log entries; SleepLogItemTypeHelper maps each kind to a display color.
 */
package garlatec.parvel2app.model

enum class SleepLogItemType {
    SLEEP_SESSION,
    ONGOING_SLEEP_SESSION,
    DIAPER,
    FEEDING,
    MEDICINE
}
