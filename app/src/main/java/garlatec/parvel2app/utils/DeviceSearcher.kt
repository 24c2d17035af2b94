/*
 * Declares what a device search exposes: scan control, the found devices, and lookups of the
 * beacon or client stored for each device UUID.
 */
package garlatec.parvel2app.utils

import beaconmanager.Beacon

import java.util.UUID

import garlatec.parvel2app.dataobjects.FoundDevice
import garlatec.parvel2app.utils.bluetooth.BLEP2Client

interface DeviceSearcher {
    val isSearching: Boolean
    val foundDevices: List<FoundDevice>
    fun clearFoundDevices()
    fun getP1Reference(deviceUuid: UUID): Beacon
    fun getP2Referenece(deviceUuid: UUID): BLEP2Client
    fun startScan()
    fun stopScan()
}
