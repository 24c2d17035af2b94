/*
 * Shows the first screen of the add-child flow with three choices. A sign-in link opens login, an
 * add-child area navigates to the name and birth date form, and a show-QR area hands off to
 * another installed app. The sign-in link stays visible only when the stored config holds one
 * specific cognitoSub value. Every path that leaves the flow finishes the host, which must be an
 * AddChildActivity.
 */
package garlatec.parvel2app

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import garlatec.parvel2app.activity.AddChildActivity
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.HandheldUtil
import garlatec.parvel2app.utils.UIHelper

class ParvelIntroStart : Fragment() {

    private lateinit var addChildActivity: AddChildActivity

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_parvel_intro_start, container, false)

        // Login with existing username and password.
        val signInTextView = view.findViewById<TextView>(R.id.sign_in_tv)
        // OR-ing the flag adds an underline while keeping the text view's other paint flags.
        signInTextView.paintFlags = signInTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        signInTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                gotoLogin()
            }
        })

        // Only a user with the temporary cognito id sees the sign in text view.
        if (MySingleton.getUsrConfigInfo()?.userInfo?.cognitoSub != "TEMP_CONGNITO_SUBID") {
            signInTextView.visibility = View.GONE
        }
        view.findViewById<RelativeLayout>(R.id.add_child_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Go to the add child screen.
                view.findNavController().navigate(R.id.action_parvelIntroStart_to_parvelIntroAddChildLogin)
            }
        })
        view.findViewById<RelativeLayout>(R.id.show_qr_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Open showing qr code screen in home app.
                if (HandheldUtil.isHomeAppInstalled(addChildActivity)) {
                    // The other app is launched by its package name and the host is finished. When
                    // that app is not installed, a dialog offers to install it instead.
                    val intent: Intent? = addChildActivity.packageManager.getLaunchIntentForPackage("garlatec.parvel2monitor")
                    startActivity(intent)
                    addChildActivity.finish()
                } else {
                    UIHelper.showInstallHomeAppDialog(addChildActivity as FragmentActivity)
                }
            }
        })

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        addChildActivity = context as AddChildActivity
    }

    /**
     * Its only caller uses both defaults, so the intent carries OFFLINE_MODE_KEY set to true and
     * no SHOW_CREATE_ACCOUNT_KEY.
     */
    private fun gotoLogin(disableOfflineMode: Boolean = true, showCreateAccount: Boolean = false) {
        val intent = Intent(context, LoginActivity::class.java)
        if (disableOfflineMode) {
            intent.putExtra("OFFLINE_MODE_KEY", true)
        }
        if (showCreateAccount) {
            intent.putExtra("SHOW_CREATE_ACCOUNT_KEY", true)
        }
        startActivity(intent)
        addChildActivity.finish()
    }
}
