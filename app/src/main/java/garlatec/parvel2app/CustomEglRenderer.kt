package garlatec.parvel2app

import android.graphics.Bitmap

/**
 * The per-frame step of CustomSurfaceViewRenderer: every frame passes through the interceptor, if
 * one is set, before it is drawn.
 */
class CustomEglRenderer {

    interface FrameChangeInterceptor {
        fun onFrame(bitmapToChange: Bitmap?): Bitmap?
    }

    @Volatile
    var frameChangeInterceptor: FrameChangeInterceptor? = null

    /**
     * The frame to draw: the interceptor's result, or the frame itself when there is no
     * interceptor or it returns null.
     */
    fun renderFrame(frame: Bitmap): Bitmap {
        return frameChangeInterceptor?.onFrame(frame) ?: frame
    }
}
