/*
 * Runs Bluetooth scanning and sorts advertisements into hub, P2 and P1 devices, reporting them to
 * a BLEBeaconSearchDevicesCallback. startScan registers this object as the LE scan callback and
 * also starts classic discovery. stopScan undoes both, and neither method does anything when no LE
 * scanner is available. onScanResult classifies each result only by its first advertised service
 * UUID, compared with the UUIDs in Config. For P2 devices it derives a flag from the manufacturer
 * data before handing a BLEP2Client to the callback.
 */
package garlatec.parvel2app.utils.bluetooth

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.util.Log

import beaconmanager.Utils

import java.nio.BufferOverflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder

import garlatec.parvel2app.Config

class BLEScanManager(val context: Context, val bleBeaconSearchDevicesCallback: BLEBeaconSearchDevicesCallback) : ScanCallback() {
    val tag="BLEScanMgr"
    private val bluetoothManager: BluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val bluetoothAdapter = bluetoothManager.adapter

    fun startScan(){
        if(bluetoothAdapter.bluetoothLeScanner!=null) {
            // Any discovery already running is cancelled first so startDiscovery starts fresh; if
            // startDiscovery returns false it is only logged and the LE scan keeps running.
            if(bluetoothAdapter.isDiscovering)
                bluetoothAdapter.cancelDiscovery()
            bluetoothAdapter.bluetoothLeScanner!!.startScan(this)
            if(!bluetoothAdapter.startDiscovery()) {
                Log.e(tag, "Error starting scanner..")
            }
        }
    }

    fun stopScan(){
        if(bluetoothAdapter.bluetoothLeScanner!=null) {
            bluetoothAdapter.cancelDiscovery()
            bluetoothAdapter.bluetoothLeScanner!!.stopScan(this)
        }
    }

    override fun onScanResult(callbackType: Int, result: ScanResult?) {
        super.onScanResult(callbackType, result)
        // Results without a scan record or without service UUIDs are ignored.
        if(result?.scanRecord!==null && result.scanRecord!!.serviceUuids!==null && !result.scanRecord!!.serviceUuids.isEmpty()){
            val isHub = Config.SERVICE_HUB_UUID==result.scanRecord!!.serviceUuids[0].uuid
            val isP2 = Config.SERVICE_P2_UUID==result.scanRecord!!.serviceUuids[0].uuid
            if(isP2  || isHub){
                // For hubs and P2 devices the found callback fires and the client is built before
                // the name and manufacturer checks, so it fires even for devices rejected below.
                bleBeaconSearchDevicesCallback.deviceFoundCallback()
                val client = BLEP2Client(result.device,context,result.rssi)

                if( result.device.name == null || result.device.name.isEmpty() ){
                    Log.i(tag, "Found P2 device with no device name..: "+result.device.address+" ")
                    return
                }
                // P2 devices must advertise exactly one manufacturer data entry
                if (!isHub && (result.scanRecord!!.manufacturerSpecificData == null || result.scanRecord!!.manufacturerSpecificData!!.size()!=1)){
                    Log.i(tag, "Found device with no manufacture data..: "+result.device.address+" ")
                    return
                }
                try {
                    var bypassCodeMatches = false
                    // Hubs skip manufacturer parsing, so their flag stays false.
                    if (!isHub) {
                        // The buffer holds one byte. A longer manufacturer payload makes put throw
                        // BufferOverflowException, which is caught below, and the device is not
                        // reported. A single byte of 1 sets the flag true, and any other single
                        // byte sets it false. An empty payload leaves the zero-filled buffer at 0,
                        // so the flag is false.
                        val manufactureBytes = ByteBuffer.allocate(1)
                        manufactureBytes.order(ByteOrder.BIG_ENDIAN)
                        manufactureBytes.put(result.scanRecord!!.manufacturerSpecificData.valueAt(0))

                        Log.i(tag, "Found device with manufacture data: "+manufactureBytes.get(0)+" from "+result.device.address)

                        bypassCodeMatches = manufactureBytes.get(0) == 1.toByte()
                    }
                    bleBeaconSearchDevicesCallback.onP2FoundCallback(client, bypassCodeMatches, isHub)
                }catch (e:BufferOverflowException){
                    Log.e(tag, "Buffer overflow occured when parsing manufacturing data for device:" + result.device.name);
                }
            }
            else if (Config.SERVICE_P1_UUID == result.scanRecord!!.serviceUuids[0].uuid) {
                // P1 devices are parsed from the raw record bytes. Unlike the P2 branch, the found
                // callback fires only when a beacon is produced.
                val beacon = Utils.beaconFromLeScan(result.device, result.rssi, result.scanRecord!!.bytes)
                if( beacon != null ){
                    bleBeaconSearchDevicesCallback.deviceFoundCallback()
                    bleBeaconSearchDevicesCallback.onP1FoundCallback(beacon)
                }
            }
        }
    }
}
