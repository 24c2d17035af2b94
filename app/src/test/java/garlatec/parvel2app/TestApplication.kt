package garlatec.parvel2app

import android.app.Application
import com.google.firebase.FirebaseApp

/**
 * Robolectric starts no content providers, so it does here what the manifest's FirebaseInitProvider does on a phone.
 */
class TestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
    }
}
