/*
 * Builds the signed-in settings screen, whose entries change with internet connectivity and with
 * the account's linked and shared flags. Both onCreateView and onResume call initializeView, so
 * the screen is rebuilt each time it returns to the foreground. On the first build, each entry's
 * original text colours are stored in fields, so later builds can restore them after the entry was
 * greyed out. Logout and the multi-user wizards go through the hosting activity: onAttach requires
 * it to implement OnFragmentInteractionListener, and onDetach clears it again.
 */
package garlatec.parvel2app.settings

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.navigation.findNavController

import com.amazonaws.mobile.client.AWSMobileClient

import java.util.Locale

import kotlin.jvm.JvmStatic

import garlatec.parvel2app.CustomDialog
import garlatec.parvel2app.DialogCallback
import garlatec.parvel2app.R
import garlatec.parvel2app.activity.ManageMultiUserActivity
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.WiFiUtils
import garlatec.parvel2app.utils.account.MultiUserWizardInitializer

class LoggedInSettingsFragment : Fragment() {
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Original text colours of the manage-account entry, captured on the first build. A later
     * online build uses them to undo the light grey set while offline.
     */
    private var manageAccountDefaultColors: ColorStateList? = null
    private var multiUserDefaultColors: ColorStateList? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view =  inflater.inflate(R.layout.fragment_logged_in_settings, container, false)
        initializeView(view)
        return view
    }

    private fun initializeView(view: View) {
        // Connectivity is checked once per build, and the click lambdas below capture this value.
        // A logout tap therefore acts on the state seen at the last build, not at tap time.
        val isOffline = !WiFiUtils.isConnectedToInternet(activity as Context)

        val manageAccount = view.findViewById<TextView>(R.id.manageAccount)
        // On the first call the field is null, so the current colours are read and stored. On
        // later calls the stored value wins, because by then textColors may already be LTGRAY.
        val defaultColors = manageAccountDefaultColors ?: manageAccount.textColors.also { manageAccountDefaultColors = it }
        if (isOffline) {
            // Offline, the entry is greyed and its listener removed, so taps do nothing.
            manageAccount.setOnClickListener(null)
            manageAccount.setTextColor(Color.LTGRAY)
        } else {
            manageAccount.setTextColor(defaultColors)
            manageAccount.setOnClickListener {
                it.findNavController().navigate(R.id.action_loggedInSettings_to_manageAccountFragment)
            }
        }

        initializeMultiUserSetup(isOffline,view)

        val logoutBtn = view.findViewById<TextView>(R.id.logout)
        logoutBtn.setOnClickListener {
            if (!isOffline){
                // Online logout signs out of AWS, wipes the local cache and then asks the activity
                // to start login. listener!! throws if the fragment has been detached.
                AWSMobileClient.getInstance().signOut()
                CacheUtil.deleteAllLocalCache(activity as Context)
                listener!!.startLoginActivity()
            } else {
                // Offline, a dialog first warns of data loss. Confirming clears the cache and
                // starts login without calling signOut. The dismiss button only closes the dialog.
                val dialog = CustomDialog()

                dialog.confirmButtonText = getString(R.string.btn_continue)
                dialog.dismissButtonText = getString(R.string.no_continue_offline)

                dialog.errorTitle = getString(R.string.data_loss_can_occur).toUpperCase(Locale.ROOT)
                dialog.errorMessage = getString(R.string.changing_accounts_when_offline_might_cause_loss_of_data)

                dialog.dialogCallback = object : DialogCallback {
                    override fun onDialogConfirm(view: View) {
                        dialog.dismiss()
                        CacheUtil.deleteAllLocalCache(activity as Context)
                        listener!!.startLoginActivity()
                    }

                    override fun onDialogDismiss(view: View?) {
                        dialog.dismiss()
                    }
                }
                dialog.show(requireActivity().supportFragmentManager,"SWITCH_ACCOUNT")
            }
        }
    }

    /**
     * Picks one of three modes for the multi-user entry. Not linked and not shared starts the
     * setup wizard; not linked but shared relabels the entry and opens ManageMultiUserActivity;
     * linked relabels it to unpair and starts the unlink wizard. Offline, the entry stays grey
     * with no listener in every mode. getUsrConfigInfo()!! throws if no config is loaded.
     */
    private fun initializeMultiUserSetup(isOffline: Boolean, v: View) {
        val multiUser = v.findViewById<TextView>(R.id.setUpMultiUser)
        // An earlier build's colour and click listener are reset; offline greys the entry again.
        multiUser.setTextColor(multiUserDefaultColors ?: multiUser.textColors.also { multiUserDefaultColors = it })
        multiUser.setOnClickListener(null)

        if (!MySingleton.getUsrConfigInfo()!!.accountIsLinked){
            if (isOffline){
                multiUser.setTextColor(Color.LTGRAY)
            } else {
                if (!MySingleton.getUsrConfigInfo()!!.accountIsShared) {
                    multiUser.setOnClickListener {
                        MultiUserWizardInitializer.startMultiUserWizard(
                            requireContext(),
                            requireActivity().supportFragmentManager,
                            listener!!
                        )
                    }
                } else {
                    val text: String =
                        this.getString(R.string.multi_user) + " " + this.getString(R.string.settings)
                    multiUser.text = text
                    multiUser.setOnClickListener {
                        val intent = Intent(this.context, ManageMultiUserActivity::class.java)
                        // SINGLE_TOP reuses an existing ManageMultiUserActivity at the top of the
                        // task instead of stacking a second one.
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                    }
                }
            }
        } else {
            multiUser.text = getString(R.string.unpair_account)
            if (isOffline){
                multiUser.setTextColor(Color.LTGRAY)
            } else {
                multiUser.setOnClickListener {
                    MultiUserWizardInitializer.startUnlinkAccountWizard(requireContext(), requireActivity().supportFragmentManager, listener!!)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The view exists here because onResume runs after onCreateView. Rebuilding picks up
        // connectivity or account changes made while the user was away, for example after
        // returning from ManageMultiUserActivity.
        initializeView(view!!)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast at attach time if the host activity cannot receive logout requests, rather
        // than at the first tap.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener ")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun startLoginActivity()
    }

    companion object {
        @JvmStatic
        fun newInstance() = LoggedInSettingsFragment()
    }
}
