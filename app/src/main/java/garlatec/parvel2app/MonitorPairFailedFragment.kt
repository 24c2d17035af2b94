/*
 * Screen shown when pairing fails. Its OK button returns the enclosing navigation graph to the QR
 * scanning screen so the user can try again.
 */
package garlatec.parvel2app

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

class MonitorPairFailedFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_monitor_pair_failed, container, false)

        // parentFragment must be a NavHostFragment, since the cast throws on click otherwise. The
        // target is the same monitorPairDevicesQR destination that MonitorPairDevices uses.
        view.findViewById<Button>(R.id.btn_ok).setOnClickListener {
            val navHostFragment = parentFragment as NavHostFragment
            val controller: NavController = navHostFragment.navController
            controller.navigate(R.id.monitorPairDevicesQR)
        }
        return view
    }

    /**
     * Only the base behaviour runs; no host reference is stored.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
    }
}
