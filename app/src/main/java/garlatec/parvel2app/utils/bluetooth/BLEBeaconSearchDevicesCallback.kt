/*
 * Interface for scan results: a plain found event, a P2 client with its registration and hub
 * flags, or a P1 beacon.
 */
package garlatec.parvel2app.utils.bluetooth

import beaconmanager.Beacon

interface BLEBeaconSearchDevicesCallback {
    fun deviceFoundCallback()
    fun onP2FoundCallback(bleP2Client: BLEP2Client, isRegistered: Boolean, isHubDevice: Boolean)
    fun onP1FoundCallback(beacon: Beacon)
}
