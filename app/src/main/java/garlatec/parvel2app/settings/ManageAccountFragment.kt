/*
 * Shows the account-management screen, where each entry opens a dialog from an account util class.
 * Each call passes the hosting activity as the listener and uses the activity's fragment manager.
 * onAttach requires that activity to implement OnFragmentInteractionListener. User data is read
 * from MySingleton's user config at tap time, and a null config throws through the !! calls.
 */
package garlatec.parvel2app.settings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.navigation.findNavController

import java.util.Locale

import kotlin.jvm.JvmStatic

import garlatec.parvel2app.CustomDialog
import garlatec.parvel2app.R
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.account.ChangeEmailUtil
import garlatec.parvel2app.utils.account.ChangePasswordUtil
import garlatec.parvel2app.utils.account.DeleteAccountUtil

class ManageAccountFragment : Fragment() {
    private var listener: OnFragmentInteractionListener? = null
    private val fragTag = "mngAccountFrag"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_manage_account, container, false)

        view.findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            it.findNavController().navigate(R.id.action_manageAccountFragment_pop)
        }

        view.findViewById<TextView>(R.id.changeEmail).setOnClickListener {
            // The current email from the config is passed as the last argument. The call throws if
            // the config or the email is null.
            ChangeEmailUtil.showChangeEmailDialog(
                requireContext(),
                listener!!,
                requireActivity().supportFragmentManager,
                MySingleton.getUsrConfigInfo()!!.userInfo.email!!
            )
        }

        view.findViewById<TextView>(R.id.changePassword).setOnClickListener {
            ChangePasswordUtil.showChangePasswordDialog(
                requireContext(),
                listener!!,
                requireActivity().supportFragmentManager
            )
        }

        view.findViewById<TextView>(R.id.deleteAccount).setOnClickListener {
            // Collects the devices of every household into one list so a single check can scan
            // them all.
            val allDevices = arrayListOf<Device>()
            for (household in MySingleton.getUsrConfigInfo()!!.households) {
                allDevices.addAll(household.deviceList)
            }

            // If any device, in any household, is of type P2, deletion is blocked and only an
            // informational dialog is shown. For example, two households holding one P2 device
            // between them still block deletion. Otherwise the delete dialog receives the whole
            // user config.
            if (allDevices.any { device -> device.type == DeviceType.P2 }) {
                val dialog = CustomDialog()

                // The product name is substituted into both the title and the message strings, and
                // the title is upper-cased with Locale.ROOT.
                dialog.errorTitle =
                    getString(R.string.to_delete_account_unregister_device_first, "Parvel\u00ae GROW").toUpperCase(
                        Locale.ROOT
                    )
                dialog.errorMessage = getString(R.string.to_delete_your_account_remove_registered_devices_first, "Parvel\u00ae GROW")

                // Only the confirm button text is set and no dialogCallback is assigned, unlike
                // the offline logout dialog.
                dialog.confirmButtonText = getString(R.string.ok_label)

                dialog.show(requireActivity().supportFragmentManager, "deleteGrowFirst")
            } else {

                DeleteAccountUtil.showDeleteAccountDialog(
                    requireContext(),
                    MySingleton.getUsrConfigInfo()!!,
                    listener!!,
                    requireActivity().supportFragmentManager
                )
            }
        }

        return view
    }

    /**
     * Throws RuntimeException if the host does not implement the interface. This surfaces the
     * problem at attach time rather than at the first tap on an entry.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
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

    /**
     * Implemented by the hosting activity, which is handed to the change-email, change-password
     * and delete-account utils as their listener.
     */
    interface OnFragmentInteractionListener {
        fun emailChanged(newEmail: String)
        fun startLoginActivity()
    }

    companion object {
        @JvmStatic
        fun newInstance() = ManageAccountFragment()
    }
}
