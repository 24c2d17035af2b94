package garlatec.parvel2app

import appsync.objects.MediaCaptureStarted

/**
 * Receives the device's reply to a video stream request.
 */
interface ActivityVideoPlayerCallback {
    fun onVideoRequestReply(remoteMediaCaptureStarted: MediaCaptureStarted)
}
