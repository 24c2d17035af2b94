/*
 * Builds a device searcher that runs a BLE scan and keeps only the devices whose MAC appears in a
 * household of the user config. Scan results arrive through a callback object handed to the scan
 * manager. The first sighting of a known MAC adds a FoundDevice, stores the scan object under the
 * device's UUID and notifies the caller; later sightings only refresh the RSSI. Callers start and
 * stop the scan, read foundDevices and look up the stored beacon or client by UUID, while
 * clearFoundDevices empties the list and both reference lists together.
 */
package garlatec.parvel2app.utils

import android.content.Context

import beaconmanager.Beacon

import java.util.ArrayList
import java.util.UUID

import kotlin.Pair

import garlatec.parvel2app.UserConfigInfo
import garlatec.parvel2app.dataobjects.FoundDevice
import garlatec.parvel2app.utils.bluetooth.BLEBeaconSearchDevicesCallback
import garlatec.parvel2app.utils.bluetooth.BLEP2Client
import garlatec.parvel2app.utils.bluetooth.BLEScanManager

class DeviceSearchUtil {

    companion object {
        /**
         * Each call returns a new LocalDeviceSearcher with its own scan manager and empty lists.
         */
        fun getDeviceSearcher(context: Context, userConfigInfo: UserConfigInfo, deviceSearchCallback: DeviceSearchCallback): DeviceSearcher {
            return LocalDeviceSearcher(context, userConfigInfo, deviceSearchCallback)
        }

        private class LocalDeviceSearcher(context: Context, userConfigInfo: UserConfigInfo, deviceSearchCallback: DeviceSearchCallback) :
                DeviceSearcher {
            override val foundDevices: ArrayList<FoundDevice>
            /**
             * Links a config device id to the beacon that reported it; an entry is added only
             * together with its foundDevices entry.
             */
            val p1Refs: ArrayList<Pair<UUID, Beacon>>
            /**
             * Same pairing as p1Refs, but for P2 clients.
             */
            val p2Refs: ArrayList<Pair<UUID, BLEP2Client>>
            override var isSearching = false
                private set
            private val beaconSearchCallback: BLEBeaconSearchDevicesCallback
            private val scanMgr: BLEScanManager

            init {
                foundDevices = arrayListOf()
                p1Refs = arrayListOf()
                p2Refs = arrayListOf()
                beaconSearchCallback = object : BLEBeaconSearchDevicesCallback {
                    override fun onP1FoundCallback(beacon: Beacon) {
                        // Devices are matched by MAC only, so a repeat sighting does not add a
                        // second entry and only updates latestRSSI of the first match.
                        val existingBeacon = foundDevices.filter { it.device.bluetoothMac == beacon.macAddress }
                        // we don't already have this beacon
                        if (existingBeacon.isEmpty()) {
                            // try to find it in config file
                            userConfigInfo.households.forEach { h ->
                                val dev = h.deviceList.filter { it.bluetoothMac == beacon.macAddress }
                                if (dev.isNotEmpty()) {
                                    val ff = FoundDevice(beacon.rssi, dev.first())
                                    foundDevices.add(ff)
                                    // UUID.fromString throws IllegalArgumentException if the
                                    // stored id is not in UUID form.
                                    p1Refs.add(Pair(UUID.fromString(dev.first().id), beacon))
                                    deviceSearchCallback.onDeviceFound(ff)
                                    // forEach is inline, so this return leaves onP1FoundCallback
                                    // itself; a MAC listed in several households is added once,
                                    // for the first household that lists it.
                                    return
                                }
                            }
                        } else {
                            existingBeacon.first().latestRSSI = beacon.rssi
                        }
                    }

                    // Follows the same steps as onP1FoundCallback, matching on the client's device
                    // address and taking the RSSI from foundRSSI.
                    override fun onP2FoundCallback(bleP2Client: BLEP2Client, isRegistered: Boolean, isHubDevice: Boolean) {
                        val existing = foundDevices.filter { it.device.bluetoothMac == bleP2Client.device.address }
                        // we don't already have this device
                        if (existing.isEmpty()) {
                            // try to find it in config file
                            userConfigInfo.households.forEach { h ->
                                val dev = h.deviceList.filter { it.bluetoothMac == bleP2Client.device.address }
                                if (dev.isNotEmpty()) {
                                    val ff = FoundDevice(bleP2Client.foundRSSI, dev.first())
                                    foundDevices.add(ff)
                                    p2Refs.add(Pair(UUID.fromString(dev.first().id), bleP2Client))
                                    deviceSearchCallback.onDeviceFound(ff)
                                    return
                                }
                            }
                        } else {
                            existing.first().latestRSSI = bleP2Client.foundRSSI
                        }
                    }

                    override fun deviceFoundCallback() {
                        // not used
                    }
                }
                // The scan manager is created only after the callback object exists, because it
                // receives that object here.
                scanMgr = BLEScanManager(context, beaconSearchCallback)
            }

            override fun getP1Reference(deviceUuid: UUID): Beacon {
                // Throws NoSuchElementException unless a P1 device with this UUID was found since
                // the last clearFoundDevices call.
                return p1Refs.filter { it.first == deviceUuid }.first().second
            }

            override fun getP2Referenece(deviceUuid: UUID): BLEP2Client {
                return p2Refs.filter { it.first == deviceUuid }.first().second
            }

            override fun clearFoundDevices() {
                // The references are cleared together with the list, so no lookup returns a device
                // that is no longer listed.
                foundDevices.clear()
                p1Refs.clear()
                p2Refs.clear()
            }

            override fun startScan() {
                // isSearching only reflects calls to startScan and stopScan, not any result
                // reported by the scan manager.
                isSearching = true
                scanMgr.startScan()
            }

            override fun stopScan() {
                isSearching = false
                scanMgr.stopScan()
            }
        }
    }
}
