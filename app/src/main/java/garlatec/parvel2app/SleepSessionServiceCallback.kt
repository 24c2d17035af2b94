package garlatec.parvel2app

import android.os.IBinder

import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Device

/**
 * Extends IBinder, so an implementation can be handed out wherever an IBinder is expected and the
 * holder can call these methods on it directly.
 */
interface SleepSessionServiceCallback : IBinder {
    /**
     * The activity callback is nullable here and in setActivityCallback, so implementations must
     * work with no activity attached.
     */
    fun startupConfigureService(userConfigInfo: UserConfigInfo, activityCallback: ActivityCallback?)
    fun setActivityCallback(activityCallback: ActivityCallback?)

    fun setUserConfigInfo(userConfigInfo: UserConfigInfo)


    //returns list of devices that are online
    val onlineDevices: List<Device>
    //returns the stopped sleep session for the child, if there is one
    fun getStoppedSleepSession(child: Child): SleepSession?
    //returns list of all sleep sessions for this user that are active
    fun getActiveSleepSessions(userConfigInfo: UserConfigInfo): List<SleepSession>

    fun startDeviceSearch()
    fun stopDeviceSearch()
    fun clearFoundDevices()

    fun startSleepSessionForChild(child: Child)
    fun stopSleepSessionForChild(child: Child)

    fun pauseSleepSession(sleepSession: SleepSession)
    fun resumeSleepSession(sleepSession: SleepSession)

    fun synchronizeSleepSession(sleepSession: SleepSession)

    fun sendGPSPing()
    fun sendGPSLocationRequest(device: Device, replyCallback: MapsActivityCallback)

    fun sendWebRTCRequest(device: Device, useLocalStreaming: Boolean, streamVideo: Boolean, replyCallback: ActivityVideoPlayerCallback)
    fun sendWebRTCVideoStreamingPing(device: Device)

    fun sendWebRTCToggleCamera(device: Device)
    fun sendAudioStartStopCommand(device: Device)

    fun clearVideoPlayerCallback()

    val isSoundStreamingRunning: Boolean

}
