package garlatec.parvel2app.activity

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import garlatec.parvel2app.LoginActivity
import garlatec.parvel2app.R
import garlatec.parvel2app.singleton.MySingleton

class AddChildActivity : AppCompatActivity() {

    private val tag = "AddChildAct"
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_child)

        // With no config loaded, go to login; passing false means the offline-mode extra is not
        // added.
        if (MySingleton.usrConfigInfo == null) {
            gotoLogin(false)
        }
    }

    /**
     * Opens LoginActivity and closes this activity.
     * - `disableOfflineMode` set to `true` adds the "OFFLINE_MODE_KEY" extra.
     * - `showCreateAccount` is `false` by default; if `true` the "SHOW_CREATE_ACCOUNT_KEY" extra is added.
     */
    private fun gotoLogin(
        disableOfflineMode: Boolean = true,
        showCreateAccount: Boolean = false
    ) {
        val intent = Intent(this, LoginActivity::class.java)

        if (disableOfflineMode)
            intent.putExtra("OFFLINE_MODE_KEY", true)

        if (showCreateAccount)
            intent.putExtra("SHOW_CREATE_ACCOUNT_KEY", true)

        startActivity(intent)

        // Finishing removes this activity from the back stack, so Back from login does not return
        // here.
        finish()
    }
}
