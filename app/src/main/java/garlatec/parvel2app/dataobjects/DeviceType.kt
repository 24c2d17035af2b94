/*
 * Kinds of device; Device stores the name string and parses it back.
 */
package garlatec.parvel2app.dataobjects

enum class DeviceType {
    P1, P2, HANDHELD, HUB
}
