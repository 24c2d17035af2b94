/*
 * Stateless singleton that hands every chronometer tick to TimerUtils; the non-null assertion
 * throws if a tick arrives without a chronometer.
 */
package garlatec.parvel2app.adapter

import android.widget.Chronometer
import garlatec.parvel2app.utils.TimerUtils

object ChronometerTickHandler: Chronometer.OnChronometerTickListener {

    override fun onChronometerTick(chronometer: Chronometer?) {
        TimerUtils.onChronometerTickEvent(chronometer!!)
    }
}
