/*
 * Connection states of a device; Device starts each instance as SEARCHING.
 */
package garlatec.parvel2app.dataobjects

enum class DeviceStatus {
    CONNECTED, SEARCHING, DISCONNECTED, UNAVAILABLE
}
