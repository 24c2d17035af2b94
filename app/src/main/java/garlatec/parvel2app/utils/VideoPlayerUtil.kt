/*
 * Starts a device's video stream when the phone has an active network connection, and otherwise
 * tells the user that a connection is needed. With connectivity, the bound service sends a WebRTC
 * request asking for local streaming with video, and the player activity receives the reply as the
 * callback.
 */
package garlatec.parvel2app.utils

import android.util.Log
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.android.volley.RequestQueue
import garlatec.parvel2app.CustomDialog
import garlatec.parvel2app.R
import garlatec.parvel2app.SleepSessionServiceCallback
import garlatec.parvel2app.activity.ANTVideoPlayerActivity
import garlatec.parvel2app.dataobjects.Device
import java.util.Locale

class VideoPlayerUtil {

    companion object {

        var tag = "videoPlayerUtil"
            private set

        fun pingAndSendStartAntMediaStreamCommand(
            device: Device,
            mBoundService: SleepSessionServiceCallback,
            activityCallback: ANTVideoPlayerActivity,
            httpQueue: RequestQueue
        ) {

            if (WiFiUtils.isConnectedToInternet(activityCallback)) {
                Log.v(tag, "Sending video request to deviceId: ${device.id}")
                mBoundService.sendWebRTCRequest(
                    device = device,
                    useLocalStreaming = true,
                    streamVideo = true,
                    replyCallback = activityCallback
                )
            } else {
                // Skips the dialog once the activity is finishing, since its fragment manager is
                // being torn down.
                if (!activityCallback.isFinishing) {
                    // The dialog is built and shown on the UI thread through ThreadUtils and is
                    // tagged "device_lost" in the fragment manager.
                    ThreadUtils.runOnUiThread {
                        val dialog = CustomDialog()
                        dialog.setConfirmButtonText(activityCallback.getString(R.string.ok_label))
                        dialog.errorTitle = activityCallback.getString(R.string.internet_connection_required).toUpperCase(Locale.ROOT)
                        dialog.errorMessage = activityCallback.getString(R.string.internet_connection_required_to_stream_video_audio)
                        dialog.show(activityCallback.supportFragmentManager, "device_lost")
                    }
                }
            }
        }
    }
}
