/*
 * Robolectric check that LoginActivity, once created, started and resumed, shows both logo image
 * views with the large one holding a drawable.
 */
package garlatec.parvel2app

import android.widget.ImageView
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Test
    fun startsWithTheSplashScreen() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val logo = activity.findViewById<ImageView>(R.id.iv_logo)
        assertNotNull(logo.drawable)
        assertNotNull(activity.findViewById<ImageView>(R.id.iv_logo_small))
    }
}
