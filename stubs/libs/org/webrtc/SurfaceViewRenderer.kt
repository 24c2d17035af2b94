// Stand-in for org.webrtc.SurfaceViewRenderer (WebRTC): a SurfaceView that draws the video frames handed to
// onFrame (scaled to fit) until it is released. Subclasses may override onFrame to change frames first.
package org.webrtc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.SurfaceView

open class SurfaceViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SurfaceView(context, attrs) {
    @Volatile
    private var released = false

    open fun onFrame(frame: Bitmap) {
        if (released || !holder.surface.isValid) return
        val canvas = holder.lockCanvas() ?: return
        try {
            canvas.drawColor(Color.BLACK)
            val scale = minOf(canvas.width.toFloat() / frame.width, canvas.height.toFloat() / frame.height)
            val w = (frame.width * scale).toInt()
            val h = (frame.height * scale).toInt()
            val left = (canvas.width - w) / 2
            val top = (canvas.height - h) / 2
            canvas.drawBitmap(frame, null, Rect(left, top, left + w, top + h), null)
        } finally {
            holder.unlockCanvasAndPost(canvas)
        }
    }

    open fun release() {
        released = true
    }
}
