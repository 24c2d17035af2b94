package garlatec.parvel2app.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint

class BitmapUtil {
    companion object {
        /**
         * Returns a new bitmap with every colour channel scaled by contrast (1 = unchanged) and then
         * shifted by brightness (0 = unchanged, range -255..255); alpha is kept.
         */
        fun changeBitmapContrastBrightness(bmp: Bitmap, contrast: Float, brightness: Float): Bitmap {
            val cm = ColorMatrix(
                floatArrayOf(
                    contrast, 0f, 0f, 0f, brightness,
                    0f, contrast, 0f, 0f, brightness,
                    0f, 0f, contrast, 0f, brightness,
                    0f, 0f, 0f, 1f, 0f
                )
            )
            val ret = Bitmap.createBitmap(bmp.width, bmp.height, bmp.config ?: Bitmap.Config.ARGB_8888)
            val paint = Paint()
            paint.colorFilter = ColorMatrixColorFilter(cm)
            Canvas(ret).drawBitmap(bmp, 0f, 0f, paint)
            return ret
        }
    }
}
