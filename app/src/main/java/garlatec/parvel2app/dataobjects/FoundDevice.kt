/*
 * Pairs a found Device with its latest RSSI value, which can be updated.
 */
package garlatec.parvel2app.dataobjects

class FoundDevice(var latestRSSI: Int, val device: Device)
