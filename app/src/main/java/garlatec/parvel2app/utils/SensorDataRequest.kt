/*
 * Immutable holder of a device and a start date, with an optional end date that defaults to null.
 */
package garlatec.parvel2app.utils

import garlatec.parvel2app.dataobjects.Device

class SensorDataRequest(
    device: Device,
    requestDateFrom: String,
    requestDateEnd: String? = null
) {
    val device = device
    val requestDateFrom = requestDateFrom
    val requestDateEnd = requestDateEnd

}
