/*
 * Plays a find-me sound and enables ADB from given buttons, and is Destroyable.
 */
package garlatec.parvel2app.utils

import android.widget.ImageButton
import javax.security.auth.Destroyable

interface PlaySoundConfigureWifiConnection: Destroyable{
    fun playFindMeSound(playButton: ImageButton)
    fun enableADB(debugBtn: ImageButton)
}
