/*
 * Stops the BLE scan and hides the scanning view, but only if at least one P1 or P2 device has
 * been found.
 */
package garlatec.parvel2app.activity

/**
 * This runnable stops the scan after device discovery
 */
internal class DeviceFoundCallbackRunnable internal constructor(private val callback: DevicesFoundCallback) : Runnable {

    override fun run() {
        if (callback.addUnitActivity.bleScanManager != null) {
            // With both lists empty nothing happens, so the scan keeps running.
            if (!callback.addUnitActivity.foundP2Devices.isEmpty() || !callback.addUnitActivity.foundP1Devices.isEmpty()) {
                callback.addUnitActivity.bleScanManager!!.stopScan()
                callback.addUnitActivity.hideView()
            }
        }
    }
}
