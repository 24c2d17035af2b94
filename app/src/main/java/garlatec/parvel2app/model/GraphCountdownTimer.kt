/*
 * Redraws a child's motion and temperature mini charts about once a second while that child has an
 * active sleep session. Each one-second countdown ends in onFinish, which looks up the session
 * through the bound service, redraws both charts and restarts the timer. When no session is found,
 * the timer cancels itself. The caller must call start() once to begin the loop.
 */
package garlatec.parvel2app.model

import android.content.Context
import android.os.CountDownTimer
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import garlatec.parvel2app.SleepSessionServiceCallback
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.ChartUtil

class GraphCountdownTimer(val context: Context, val childId: String, val mBoundService: SleepSessionServiceCallback, val miniChartMotion: BarChart, val miniChartTemperature: LineChart) : CountDownTimer(1000, 1000) {
    override fun onTick(millisUntilFinished: Long) {

    }

    override fun onFinish() {
        // singleOrNull returns null when the child has zero sessions or several, and either case
        // ends the loop. The !! throws if usrConfigInfo is unset.
        val activeSleepSession = mBoundService.getActiveSleepSessions(MySingleton.usrConfigInfo!!).filter { it.childId == childId }.singleOrNull()
        if (activeSleepSession != null) {
            ChartUtil.redrawMotionChart(context, miniChartMotion, activeSleepSession, true)
            ChartUtil.redrawTempChart(context, miniChartTemperature, activeSleepSession, true)
            this.start()
        } else {
            this.cancel()
        }
    }

}
