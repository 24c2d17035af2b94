/*
 * Second singleton with the same behaviour, passing each tick to TimerUtils and throwing if the
 * chronometer is null.
 */
package garlatec.parvel2app.adapter

import android.widget.Chronometer
import garlatec.parvel2app.utils.TimerUtils

object ChronometerTickHandler2: Chronometer.OnChronometerTickListener {

    override fun onChronometerTick(chronometer: Chronometer?) {
        TimerUtils.onChronometerTickEvent(chronometer!!)
    }
}
