/*
 * Forwards device events to the backend, but only when a default IdentityManager exists; otherwise
 * every method silently does nothing. Temperature changes and motion starts go straight to AppSync
 * through the Ably client. Connect and disconnect first build a ConnectionData record. They start
 * an asynchronous DynamoDB write of it, with failures only logged to QoSLogger. They then push the
 * same record through AppSync without waiting for that write to finish.
 */
package garlatec.parvel2app.utils.aws

import android.content.Context
import com.amazonaws.mobile.auth.core.IdentityManager
import io.ably.lib.realtime.AblyRealtime
import garlatec.parvel2app.DeviceMonitor
import garlatec.parvel2app.P1Monitor
import garlatec.parvel2app.dataobjects.ConnectionData
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.qos.QoSLogger

class AWSDeviceConnectionUtil {
    companion object {
        /**
         * Log tag passed to QoSLogger when a DynamoDB connection update fails.
         */
        var tag = "AWSDeviceConnUtil"

        fun handleTemperatureChanged(
            p1Monitor: P1Monitor,
            context: Context, household: Household, ablyClient: AblyRealtime, temperature: Double
        ) {
            if (IdentityManager.getDefaultIdentityManager() != null) {
                AWSAppSyncUtil.sendAppsyncDeviceTemperatureChanged(
                    context, ablyClient, household, p1Monitor.device, temperature
                )
            }
        }

        fun handleMotionDetectionStarted(
            p1Monitor: P1Monitor,
            context: Context, household: Household, ablyClient: AblyRealtime,
        ) {
            if (IdentityManager.getDefaultIdentityManager() != null) {
                AWSAppSyncUtil.sendAppsyncDeviceMotionDetectionStarted(
                    context,
                    ablyClient,
                    household,
                    p1Monitor.device
                )
            }
        }

        fun handleDeviceConnected(
            p1Monitor: P1Monitor,
            context: Context, household: Household, ablyClient: AblyRealtime,
        ) {
            if (IdentityManager.getDefaultIdentityManager() != null) {
                // The record is built from the monitor viewed as a DeviceMonitor, so the P1Monitor
                // passed in must also be one or the cast throws.
                val deviceConnectionData = ConnectionData(p1Monitor as DeviceMonitor)
                AWSDynamoUtils.updateDynamoDBDataAsync(deviceConnectionData, object : AWSDynamoDBAsyncUpdateCallback {
                    override fun onCompleted() {
                        // all good
                    }

                    // Failure is logged and swallowed; the AppSync notification below is still
                    // sent.
                    override fun onFailure(exception: java.lang.Exception) {
                        QoSLogger.logException(context, tag, "Could not update connection data.", exception)
                    }
                })
                // Runs right after the write is started, not after it completes, so listeners can
                // see the change before DynamoDB holds it.
                AWSAppSyncUtil.sendAppsyncDeviceConnectionChanged(
                    context, ablyClient, household, deviceConnectionData
                )
            }
        }

        /**
         * Takes a plain Device rather than a monitor, since only its id is needed.
         */
        fun handleDeviceDisconnected(
            device: Device,
            context: Context, household: Household, ablyClient: AblyRealtime,
        ) {
            if (IdentityManager.getDefaultIdentityManager() != null) {
                // Indicate we are disconnecting...
                var deviceConnectionData = ConnectionData()
                // Only deviceId is set; every other field keeps the no-argument constructor's
                // defaults, and that record is what both DynamoDB and AppSync receive for a
                // disconnect.
                deviceConnectionData.deviceId = device.id
                AWSDynamoUtils.updateDynamoDBDataAsync(deviceConnectionData, object : AWSDynamoDBAsyncUpdateCallback {
                    override fun onCompleted() {
                        // all good
                    }

                    override fun onFailure(exception: java.lang.Exception) {
                        QoSLogger.logException(context, tag, "Could not update connection data.", exception)
                    }
                })
                AWSAppSyncUtil.sendAppsyncDeviceConnectionChanged(
                    context, ablyClient, household, deviceConnectionData
                )
            }
        }
    }
}
