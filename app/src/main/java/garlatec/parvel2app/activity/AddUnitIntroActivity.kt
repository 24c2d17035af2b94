/*
 * Runs the add-unit intro for one child and acts as the listener that the intro fragments call. It
 * flattens the active children of every household in the user's config, picks the child at the
 * position passed in the intent and puts that name in the title. If there is no config, it goes to
 * login instead. Picking a unit type opens AddUnitActivity for result under request code 329, and
 * any result that comes back closes this screen.
 */
package garlatec.parvel2app.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import garlatec.parvel2app.LoginActivity
import garlatec.parvel2app.R
import garlatec.parvel2app.UserConfigInfo
import garlatec.parvel2app.constant.ConstantValue
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.listener.AddUnitIntroFragmentInteractionListener
import garlatec.parvel2app.singleton.MySingleton

class AddUnitIntroActivity : AppCompatActivity(), AddUnitIntroFragmentInteractionListener {
    private var imageViewExit: ImageView? = null
    lateinit var list: List<Child>
    /**
     * Index into list. It stays 0 when the intent has no POSIOTION extra and is passed on
     * unchanged to AddUnitActivity.
     */
    private var pos = 0
    lateinit var userConfigInfo: UserConfigInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_unit_intro)
        // Without a config there are no children to show, so the method returns before list or
        // userConfigInfo is set.
        if (MySingleton.usrConfigInfo == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        // OK is the default result, so closing with the exit icon counts as success. Only the
        // cancel paths below replace it.
        setResult(Activity.RESULT_OK, Intent())

        userConfigInfo = MySingleton.usrConfigInfo!!
        val childList = ArrayList<Child>()
        // Children are added in household order: with households [A, B] and [C], position 2
        // selects C.
        for (household in userConfigInfo.households) {
            for (child in household.activeChildList) {
                childList.add(child)
            }
        }
        list = childList

        if (this.intent.hasExtra(ConstantValue.POSIOTION)) {
            pos = this.intent.getIntExtra(ConstantValue.POSIOTION, -1)
        }

        val tvLabel: TextView = findViewById(R.id.tv_label)
        tvLabel.text = StringBuilder().append(getString(R.string.add_devices)
            .uppercase(
                Locale.ROOT
            )).append(" ").append(list[pos].name!!.uppercase(Locale.getDefault())).toString()
        imageViewExit = findViewById(R.id.iv_exit)
        imageViewExit?.setOnClickListener(View.OnClickListener {
            finish()
        })
    }

    override fun goToLoginActivity() {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a cancel from request 329 is passed up to the caller. Any other result still closes
        // this screen with the earlier RESULT_OK.
        if (329 == requestCode && resultCode == Activity.RESULT_CANCELED) {
            setResult(Activity.RESULT_CANCELED, Intent())
            finish()
            return
        }else{
            finish()
            return
        }
    }

    override fun goToRegisterUnit(isHub: Boolean) {
        val intent = Intent(this, AddUnitActivity::class.java)
        intent.putExtra(ConstantValue.POSIOTION, pos)
        intent.putExtra(ConstantValue.IS_HUB, isHub)
        startActivityForResult(intent, 329)
    }
}
