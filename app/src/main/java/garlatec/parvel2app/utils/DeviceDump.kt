/*
 * Builds startup records for the handheld phone, immediately from system settings and build
 * fields, and for a P1 beacon, asynchronously over a GATT connection. For a beacon,
 * getP1DeviceInfo creates a DeviceInfoConnection, which opens a BeaconConnection with a password
 * and uses its own GATT callback to discover characteristics and read battery life. Once the
 * connection reports onConnected, an RSSI read is started. When the RSSI arrives, the beacon is
 * renamed to the friendly name if needed, and the record goes to DeviceInfoCallback before
 * disconnecting. The shared fields of DeviceInfoConnection carry the battery level, RSSI and
 * discovered characteristics between these callbacks.
 */
package garlatec.parvel2app.utils

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.collection.ArrayMap

import beaconmanager.Beacon
import beaconmanager.connection.BatteryLifeService
import beaconmanager.connection.BeaconConnection
import beaconmanager.connection.ConnectionCallback
import beaconmanager.connection.JaaleeUuid
import beaconmanager.connection.WriteCallback
import beaconmanager.internal.HashCode
import beaconmanager.utils.L

import java.util.UUID
import java.util.concurrent.TimeUnit

import javax.security.auth.Destroyable

import garlatec.parvel2app.Config
import garlatec.parvel2app.dataobjects.DeviceStartupInfo
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.dataobjects.StartupInfoHandheld
import garlatec.parvel2app.dataobjects.StartupInfoP1
import garlatec.parvel2app.qos.QoSLogger

class DeviceDump {

    companion object {

        /**
         * Returns at once with a record for the phone itself. The id is the caller's UUID, and the
         * device block is the ANDROID_ID plus Build values. The lint suppression covers the
         * ANDROID_ID read.
         */
        @SuppressLint("HardwareIds")
        fun getHandheldDeviceInfo(deviceUUID: UUID, context: Context): DeviceStartupInfo {
            val startupInfo = DeviceStartupInfo()
            startupInfo.id = deviceUUID.toString()
            startupInfo.type = DeviceType.HANDHELD

            val deviceInfoHandheld = StartupInfoHandheld().apply {
                deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                manufacturer = Build.MANUFACTURER
                product = Build.PRODUCT
                model = Build.MODEL
                buildVersionSDKInt = Build.VERSION.SDK_INT
            }

            startupInfo.deviceInfo = deviceInfoHandheld
            // The timestamp is taken when the record is built, not when it is sent.
            startupInfo.entryTimestamp = Config.getStandardTimeUTCString()
            return startupInfo
        }

        /**
         * Returns nothing. The record arrives later through
         * deviceInfoCallback.onDeviceInfoCollected, which is called only from
         * exitAndSaveDeviceDump. The failure paths in this code log and disconnect without calling
         * it.
         */
        fun getP1DeviceInfo(
            deviceUUID: UUID,
            deviceFriendlyName: String,
            context: Context,
            beacon: Beacon,
            deviceInfoCallback: DeviceInfoCallback
        ) {
            // The instance is not kept here; it is passed to BeaconConnection both as its
            // ConnectionCallback and as the owner of the GATT callback.
            DeviceInfoConnection(
                deviceUUID = deviceUUID,
                deviceFriendlyName = deviceFriendlyName,
                context = context,
                beacon = beacon,
                deviceInfoCallback = deviceInfoCallback
            ).connectAndDumpSYSInfo()
        }
    }

    /**
     * A one-shot dump for one beacon. It implements ConnectionCallback for connection-level events
     * and Destroyable so that destroy() can end the link. Its fields are shared between those
     * events and the GATT callback below.
     */
    internal class DeviceInfoConnection(
        val deviceUUID: UUID,
        val deviceFriendlyName: String,
        val context: Context,
        val beacon: Beacon,
        val deviceInfoCallback: DeviceInfoCallback
    ) :ConnectionCallback, Destroyable{
         val tag = "p1DeviceInfoConn"
         /**
          * Maps characteristic UUIDs to whether they were found. Discovery seeds five required
          * entries with false, while the two name characteristics are added only when present.
          * This means the name entries never block can_finish_connect, but they do steer the
          * rename branch.
          */
         val foundConfigServices: ArrayMap<UUID, Boolean> = ArrayMap()
         /**
          * Assigned in connectAndDumpSYSInfo and set back to null in onDisconnected.
          */
         var connection: BeaconConnection? = null
        /**
         * Stays 0 unless the battery characteristic is read successfully before the record is
         * built.
         */
        var batteryLife = 0
        /**
         * NaN until a temperature read succeeds; it is not copied into the record.
         */
        var currentTemperature = Double.NaN
        var currentRSSI: Int = 0
         /**
          * Makes the rename-or-report step in onReadRemoteRssi run at most once per instance, even
          * if RSSI is reported again.
          */
         var deviceNameChecked: Boolean = false
        /**
         * Set only by destroy(), so that onDisconnected can skip the QoS error for a disconnect it
         * asked for.
         */
        private var disconnectUserInitiated : Boolean = false

         /**
          * Used both to connect and as input to the hash that is prefixed to writes on the old
          * name characteristic.
          */
         val devicePassword = "166666"

        //region bluetooth gatt connection callback
        private val bleBeaconCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
            // Builds the P1 record and hands it to the callback, then disconnects. The name passed
            // in is either the friendly name after a confirmed rename, or the beacon's current
            // trimmed name. The MAC address, last RSSI and battery level come from the beacon and
            // from earlier reads.
            fun exitAndSaveDeviceDump(deviceName: String) {

                val startupInfo = DeviceStartupInfo()
                startupInfo.id = deviceUUID.toString()
                startupInfo.type = DeviceType.P1

                val deviceInfoP1 = StartupInfoP1().apply {
                    deviceId = beacon.macAddress
                    this.deviceName = deviceName
                    rssi = currentRSSI
                    // The label is needed because a plain batteryLife inside apply would refer to
                    // StartupInfoP1's own property.
                    this.batteryLife = this@DeviceInfoConnection.batteryLife
                }

                startupInfo.deviceInfo = deviceInfoP1
                startupInfo.entryTimestamp = Config.getStandardTimeUTCString()

                deviceInfoCallback.onDeviceInfoCollected(startupInfo)

                connection!!.disconnect()
            }

            // Stores the RSSI, then decides the name. If the trimmed beacon name differs from the
            // friendly name, it writes the new name through whichever name characteristic was
            // discovered. Otherwise it reports straight away.
            override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
                Log.d(tag, "Received RSSI:$rssi")
                currentRSSI = rssi

                // A confirmed write reports the friendly name as the device name. A failed write
                // disconnects without sending any record.
                val writeCallback: WriteCallback = object : WriteCallback {
                    override fun onSuccess() {
                        exitAndSaveDeviceDump(deviceFriendlyName)
                    }

                    override fun onError() {
                        connection!!.disconnect()
                    }
                }
                val deviceName = beacon.name
                // Only the beacon name is trimmed. For example, "P1-01 " matches a friendly name
                // of "P1-01" and goes to the else branch, but a friendly name of "P1-01 " would
                // never match.
                if (deviceName.trim() != deviceFriendlyName && !deviceNameChecked) {
                    // Set before the write is issued, so that a second RSSI callback cannot start
                    // another write.
                    deviceNameChecked = true
                    val bytes_deviceFriendlyName = deviceFriendlyName.toByteArray(Charsets.UTF_8)

                    // Keys enter the map only when discovery found them, so presence alone means
                    // the characteristic exists.
                    var BEACON_NAME_found = false
                    for (uuid in foundConfigServices.keys) {
                        if (uuid == JaaleeUuid.BEACON_NAME) {
                            BEACON_NAME_found = true
                            break
                        }
                    }

                    var BEACON_NEW_NAME_CHAR_found = false
                    for (uuid in foundConfigServices.keys) {
                        if (uuid == JaaleeUuid.BEACON_NEW_NAME_CHAR) {
                            BEACON_NEW_NAME_CHAR_found = true
                            break
                        }
                    }

                    // The new-name characteristic takes the raw UTF-8 bytes and is preferred when
                    // both exist. beforeCharacteristicWrite is given writeCallback, whose
                    // onSuccess or onError decides the outcome.
                    if (BEACON_NEW_NAME_CHAR_found) {
                        val characteristic = connection!!.mNameService.beforeCharacteristicWrite(
                            JaaleeUuid.BEACON_NEW_NAME_CHAR,
                            writeCallback
                        )
                        characteristic.value = bytes_deviceFriendlyName
                        connection!!.bluetoothGatt.writeCharacteristic(characteristic)

                    } else if (BEACON_NAME_found) {
                        val characteristic = connection!!.mNameService
                            .beforeCharacteristicWrite(JaaleeUuid.BEACON_NAME, writeCallback)
                        // the old name characteristic expects the password hash followed by the new name
                        val value = HashCode.fromString(devicePassword.toLowerCase()).asBytes()
                        // The written value is the hash bytes followed directly by the name bytes,
                        // with no separator.
                        characteristic.value = BeaconConnection.arraycat(
                            value,
                            bytes_deviceFriendlyName
                        )
                        connection!!.bluetoothGatt.writeCharacteristic(characteristic)
                    } else {
                        // Neither name characteristic exists, so the beacon cannot be renamed; its
                        // current name is reported instead.
                        exitAndSaveDeviceDump(beacon.getName().trim())
                    }

                } else if (!deviceNameChecked) {
                    // The names already match. This branch reports first and then marks the check
                    // done.
                    exitAndSaveDeviceDump(beacon.getName().trim())
                    deviceNameChecked = true
                }
            }

            // On connect, service discovery starts, and its boolean result is only logged. A
            // disconnect before characteristics were read becomes an authentication error and
            // returns without closing gatt. A later disconnect closes gatt and passes a reason
            // such as "[BluetoothGatt_ConnectionStateChange[Status:8,NewState:0]]". Other states
            // are ignored.
            override fun onConnectionStateChange(
                gatt: BluetoothGatt,
                status: Int,
                newState: Int
            ) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    L.d(
                        "Connected to GATT server, discovering services: " +
                                gatt.discoverServices()
                    )
                } else {
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        if (!connection!!.didReadCharacteristics) {
                            L.w("Disconnected from GATT server")
                            connection!!.notifyAuthenticationError()
                            return
                        }
                    }
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        L.w("Disconnected from GATT server")
                        gatt.close()
                        connection!!.notifyDisconnected(
                            "[BluetoothGatt_ConnectionStateChange[Status:" +
                                    status.toString() +
                                    ",NewState:" +
                                    newState.toString() +
                                    "]]"
                        )
                    }
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {

                var batteryLifeChar: BluetoothGattCharacteristic? = null

                // The five required flags are reset to false on every discovery, so a
                // characteristic missing from this discovery blocks finishing.
                foundConfigServices[JaaleeUuid.BEACON_STATE_CHAR] = false
                foundConfigServices[JaaleeUuid.BEACON_FFF6] = false
                foundConfigServices[JaaleeUuid.BEACON_SWITCH_CHAR] = false
                foundConfigServices[JaaleeUuid.BEACON_CONN_TIMEOUT_CHAR] = false
                foundConfigServices[JaaleeUuid.BEACON_AUDIO_STATE_CHAR] = false

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    L.v("Services discovered")
                    // BeaconConnection gets the services before the local scan below.
                    connection!!.processDiscoveredServices(gatt.services)

                    for (service in gatt.services) {
                        for (characteristic in service.characteristics) {
                            if (JaaleeUuid.BEACON_STATE_CHAR == characteristic.uuid) {
                                Log.d(tag, "BEACON_AUDIO_STATE_CHAR DISCOVERED")
                                foundConfigServices[JaaleeUuid.BEACON_STATE_CHAR] = true

                            } else if (JaaleeUuid.BEACON_FFF6 == characteristic.uuid) {
                                Log.d(tag, "BEACON_AUDIO_STATE_CHAR DISCOVERED")
                                foundConfigServices[JaaleeUuid.BEACON_FFF6] = true

                            } else if (JaaleeUuid.BEACON_SWITCH_CHAR == characteristic.uuid) {
                                Log.d(tag, "BEACON_AUDIO_STATE_CHAR DISCOVERED")
                                foundConfigServices[JaaleeUuid.BEACON_SWITCH_CHAR] = true

                            } else if (JaaleeUuid.BEACON_CONN_TIMEOUT_CHAR == characteristic.uuid) {
                                Log.d(tag, "BEACON_AUDIO_STATE_CHAR DISCOVERED")
                                foundConfigServices[JaaleeUuid.BEACON_CONN_TIMEOUT_CHAR] = true
                            } else if (JaaleeUuid.BEACON_AUDIO_STATE_CHAR == characteristic.uuid) {
                                Log.d(tag, "BEACON_AUDIO_STATE_CHAR DISCOVERED")
                                foundConfigServices[JaaleeUuid.BEACON_AUDIO_STATE_CHAR] = true

                            } else if (JaaleeUuid.BEACON_BATTERY_LIFE_CHAR == characteristic.uuid) {
                                // The battery characteristic is only remembered, not required.
                                // Without it, the delayed step calls notifyConnected directly.
                                batteryLifeChar = characteristic

                            } else if (JaaleeUuid.BEACON_NEW_NAME_CHAR == characteristic.uuid) {
                                foundConfigServices[JaaleeUuid.BEACON_NEW_NAME_CHAR] = true

                            } else if (JaaleeUuid.BEACON_NAME == characteristic.uuid) {
                                foundConfigServices[JaaleeUuid.BEACON_NAME] = true
                            }
                        }
                    }

                    // All map values must be true. The name entries are only ever stored as true,
                    // so only the five seeded entries can fail this check.
                    var can_finish_connect = true
                    for (bool in foundConfigServices.values) {
                        if (!bool) {
                            can_finish_connect = false
                            break
                        }
                    }

                    if (can_finish_connect) {
                        // Copying to a val lets the lambda smart-cast it to non-null.
                        val finalBatteryLifeChar = batteryLifeChar
                        // The battery read is posted to run 1000 ms after discovery instead of
                        // being issued inside this callback. Its result reaches
                        // onCharacteristicRead, which calls notifyConnected. Without a battery
                        // characteristic, notifyConnected is called directly.
                        connection!!.handler.postDelayed({
                            if (finalBatteryLifeChar != null) {
                                connection!!.bluetoothGatt.readCharacteristic(finalBatteryLifeChar)
                            } else {
                                connection!!.notifyConnected()
                            }
                        }, TimeUnit.SECONDS.toMillis(1))
                    } else {
                        // If any required characteristic is missing, the connection is treated as
                        // an authentication failure.
                        L.e("Could not discover all characteristics")
                        connection!!.notifyAuthenticationError()
                    }
                } else {
                    L.w("Could not discover services, status: " + status.toString())
                    connection!!.notifyAuthenticationError()
                }
            }

            // Forwards the write result to the service registered under the characteristic's
            // service UUID, which is how writeCallback is reached. A write to the keep-connect
            // characteristic also completes authentication.
            override fun onCharacteristicWrite(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int
            ) {
                val service_uid = connection!!.uuidToService.get(characteristic.service.uuid)
                if (service_uid != null) {
                    service_uid.onCharacteristicWrite(characteristic, status)
                }
                if (JaaleeUuid.BEACON_KEEP_CONNECT_CHAR == characteristic.uuid) {
                    connection!!.onAuthenticationCompleted(gatt)
                }
            }

            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic
            ) {
                // A motion value of 1 raises a motion notification. For the button, 1 maps to
                // state 1 and 3 maps to state 2; all other values are dropped.
                if (JaaleeUuid.BEACON_MOTION_NOTIFICATION_CHAR == characteristic.uuid) {
                    if (characteristic.value[0].toInt() == 1) {
                        connection!!.connectionCallback.onGetMotionNotification()
                    }
                } else if (JaaleeUuid.BEACON_BUTTON_NOTIFICATION_CHAR == characteristic.uuid) {
                    val value = characteristic.value
                    if (value[0].toInt() == 1) {
                        connection!!.connectionCallback.onGetButtonNotification(1)
                    } else if (value[0].toInt() == 3) {
                        connection!!.connectionCallback.onGetButtonNotification(2)
                    }
                }
            }

            override fun onCharacteristicRead(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int
            ) {
                // A failed read of any characteristic ends in an authentication error.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (JaaleeUuid.BEACON_TEMPERATURE_CHAR == characteristic.uuid) {
                        val unsignedInt16 =
                            BeaconConnection.getUnsignedInt16(characteristic.value).toFloat()
                        // Converts the raw 16-bit value linearly. For example, 32768 gives
                        // 32768/65536 = 0.5, then 0.5 × 175.72 = 87.86, and 87.86 − 46.85 = 41.01.
                        // The range runs from −46.85 at 0 to just under 128.87.
                        currentTemperature = -46.85 + unsignedInt16 / 65536 * 175.72
                        connection!!.notifyTemperatureSHTRead()
                    } else if (JaaleeUuid.BEACON_BATTERY_LIFE_CHAR == characteristic.uuid) {
                        // Battery life is taken as the unsigned first byte, after which the
                        // connection is declared connected.
                        batteryLife =
                            BatteryLifeService.getUnsignedByte(characteristic.value)
                        connection!!.notifyConnected()
                    }
                } else {
                    L.w("Failed to read characteristic")
                    connection!!.notifyAuthenticationError()
                }
            }
        }
        //endregion

        fun connectAndDumpSYSInfo() {
            // This is the single entry point that starts the dump. The connection is built with
            // this object as its ConnectionCallback and with bleBeaconCallback for the GATT
            // events, then connects with the password.
            connection = BeaconConnection(
                context,
                beacon,
                this@DeviceInfoConnection,
                bleBeaconCallback
            )
            Log.d(tag, "connection.connectBeaconWithPassword(\"166666\");")
            connection!!.connectBeaconWithPassword(devicePassword)
        }

        /**
         * Only logs; the dump continues through discovery and the battery read.
         */
        override fun onAuthenticated() {
            Log.d(tag, "Received onAuthenticated event from ${beacon.macAddress}")
        }

        /**
         * Records a QoS error and ends the link. No record is sent to deviceInfoCallback.
         */
        override fun onAuthenticationError() {
            Log.e(tag, "Received AuthenticationError from ${beacon.macAddress}")
            QoSLogger.logError(context, tag, "P1 device disconnected during QoS DeviceDump, received:AuthenticationError")
            destroy()
        }

        /**
         * A disconnect not requested by destroy() is logged as a QoS error. Clearing connection
         * makes any later destroy() a no-op.
         */
        override fun onDisconnected(reason: String?) {
            Log.d(tag, "Received disconnected event from ${beacon.macAddress}")
            if(!disconnectUserInitiated){
                QoSLogger.logError(context, tag, "P1 device disconnected during QoS DeviceDump, received reason:$reason")
            }
            connection = null
        }

        /**
         * Starts the RSSI read. The dump continues when the RSSI result reaches onReadRemoteRssi.
         */
        override fun onConnected() {
            Log.d(tag, "Received connected event from ${beacon.macAddress}")
            connection!!.BeginReadRemoteRSSI()
        }

        /**
         * These notifications are only logged; they do not affect the dump.
         */
        override fun onGetMotionNotification() {
            Log.d(tag, "Received motion notification from ${beacon.macAddress}")
        }

        override fun onGetButtonNotification(state: Int) {
            Log.d(tag, "Received button notification from ${beacon.macAddress}")
        }

        override fun onTemperatureSHTReadFinished() {
            Log.d(tag, "Received temparature read finished from ${beacon.macAddress}")
        }

        /**
         * Acts only if a connection exists and reports itself connected. The flag is set before
         * disconnecting so that onDisconnected skips the QoS error.
         */
        override fun destroy() {
            if(connection != null) {
                if (connection!!.isConnected()) {
                    disconnectUserInitiated = true
                    connection!!.disconnect()
                }
            }
        }
    }

}
