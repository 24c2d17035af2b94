/*
 * Lets a SleepSession ask its implementer to start an RSSI read for that session.
 */
package garlatec.parvel2app

interface SleepSessionCallback {
    fun requestReadRSSI(sleepSession: SleepSession)
}
