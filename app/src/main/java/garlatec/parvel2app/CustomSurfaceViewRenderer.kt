package garlatec.parvel2app

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import org.webrtc.SurfaceViewRenderer

/**
 * A SurfaceViewRenderer whose frames can be changed before they are drawn (the video player's night
 * vision).
 */
class CustomSurfaceViewRenderer : SurfaceViewRenderer {

    private val eglRenderer = CustomEglRenderer()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setFrameChangeInterceptor(frameChangeInterceptor: CustomEglRenderer.FrameChangeInterceptor?) {
        eglRenderer.frameChangeInterceptor = frameChangeInterceptor
    }

    override fun onFrame(frame: Bitmap) {
        super.onFrame(eglRenderer.renderFrame(frame))
    }
}
