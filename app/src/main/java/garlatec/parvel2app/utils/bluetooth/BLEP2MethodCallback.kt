/*
 * Interface for the outcome of each high-level P2 operation (register, unregister, Wi-Fi setup,
 * Wi-Fi status, find-me sound) as an OK and Failed pair, plus connection changes, reboot requests
 * and a general failure; a Wi-Fi status success carries the active connectivity list and a
 * nullable IP.
 */
package garlatec.parvel2app.utils.bluetooth

interface BLEP2MethodCallback {
    fun onP2DeviceConnected()
    fun onP2DeviceDisconnected()
    fun onDeviceRebootRequired()
    fun onRegisterUnitOK()
    fun onRegisterUnitFailed()
    fun onUnregisterUnitOK()
    fun onUnregisterUnitFailed()
    fun onGetWifiStatusOK(bleP2ConnectivityActive: List<P2ConnectivityActive>, ip: String?)
    fun onGetWifiStatusFailed()
    fun onSetupWifiOK()
    fun onSetupWifiFailed()
    fun onPlaySoundOK()
    fun onPlaySoundFailed()
    fun onGeneralFailure()
}
