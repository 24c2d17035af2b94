/*
 * Treats adapter position i as the i-th child in the flattened activeChildList of all households,
 * and drives that page's sleep-session views from calls made on it.
 * startUpdatingMotionAndTemperatureGraphs switches a page between its timeline list and its motion
 * and temperature charts. It also draws the charts and starts at most one GraphCountdownTimer per
 * child, tracked in activeGraphs. newSleepSessionTimelineEventRegistered and animateMotionDetected
 * refresh a child's page and keep at most one TimelineUpdateCountdownTimer per child in
 * activeTimelineCounters, restarting idle ones. Every public method dereferences
 * MySingleton.usrConfigInfo with !!, so it must be non-null, and each acts only on pages that are
 * currently laid out.
 */
package garlatec.parvel2app

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.bottomsheet.BottomSheetBehavior

import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.model.GraphCountdownTimer
import garlatec.parvel2app.model.TimelineUpdateCountdownTimer
import garlatec.parvel2app.model.sleeptimeline.SleepSessionTimeLineListAdapter
import garlatec.parvel2app.model.sleeptimeline.SleepSessionTimelineEndEvent
import garlatec.parvel2app.model.sleeptimeline.SleepSessionTimelineEvent
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.ChartUtil
import garlatec.parvel2app.utils.SleepHistoryUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback

class CustomInterceptGestureRecyclerView : RecyclerView {
    /**
     * Adapter position of the first visible item, recorded each time scrolling comes to rest.
     */
    var currentPosition = 0
    /**
     * Chart timers started here, at most one per child id; a child's timers are cancelled before
     * they are removed when its page returns to the list.
     */
    private val activeGraphs = ArrayList<GraphCountdownTimer>()
    private val tag = "CustomRV"
    /**
     * Bottom sheet behavior looked up when scrolling stops on a laid-out page; null until the
     * first such stop.
     */
    private var slidePanel: BottomSheetBehavior<FrameLayout>? = null
    /**
     * Timeline timers matched to children through childToMonitor; a new one is added only for a
     * child that has none, and idle ones are restarted rather than replaced.
     */
    private val activeTimelineCounters = ArrayList<TimelineUpdateCountdownTimer>()

    /**
     * Writes into the given list and status views, those of the child the fetch was made for. A
     * null or empty result leaves them unchanged. The first event must be a
     * SleepSessionTimelineEndEvent, because its text becomes the status line.
     */
    private fun timelineEventFetchCallbackFor(
        statusTextView: TextView,
        timelineListView: ListView
    ): AWSDynamoDBAsyncFetchCallback<ArrayList<SleepSessionTimelineEvent>> =
        object : AWSDynamoDBAsyncFetchCallback<ArrayList<SleepSessionTimelineEvent>> {
            override fun onSuccessful(result: ArrayList<SleepSessionTimelineEvent>?) {
                if (result != null && result.isNotEmpty()) {
                    statusTextView.text = (result.first() as SleepSessionTimelineEndEvent).text
                    // A fresh adapter is set on every successful fetch, so the list shows exactly
                    // the fetched events rather than adding to earlier ones.
                    timelineListView.adapter = SleepSessionTimeLineListAdapter(context, result)
                    (timelineListView.adapter as SleepSessionTimeLineListAdapter).notifyDataSetChanged()
                }
            }

            override fun onFailure(exception: Exception) {
                // Failures are only logged; the status text and list keep what they showed before.
                Log.e(tag, "Could not generate sleep session timeline events: ${exception.message}", exception)
            }
        }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        // State 0 is RecyclerView.SCROLL_STATE_IDLE, so this runs once per finished scroll or
        // fling, not on every frame.
        if (state == 0) {
            val centerView = (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            currentPosition = centerView
            val holder = findViewHolderForAdapterPosition(centerView)
            if (holder != null) {
                // findViewById here searches this RecyclerView's own descendants, and
                // BottomSheetBehavior.from throws if the found view's layout params carry no
                // BottomSheetBehavior.
                slidePanel = BottomSheetBehavior.from(findViewById(R.id.fl_start_session))
            }
        }
    }

    /**
     * childPosition serves both as the adapter position and as the index into the flattened child
     * list; if that page is not laid out, the call does nothing.
     */
    fun startUpdatingMotionAndTemperatureGraphs(
        childPosition: Int,
        mBoundService: SleepSessionServiceCallback,
        userClickedStatsButton: Boolean
    ) {
        val holder = findViewHolderForAdapterPosition(childPosition)
        if (holder != null) {
            val listView = holder.itemView.findViewById<ListView>(R.id.list)
            val chartLayout = holder.itemView.findViewById<LinearLayout>(R.id.chartLayout)
            val children = MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }

            // With a click, list visible shows the charts and chart visible shows the list.
            // Without a click, a visible chart stays and is kept up to date, while a visible list
            // stays as it is.
            if (userClickedStatsButton && listView.visibility == View.VISIBLE
                || !userClickedStatsButton && chartLayout.visibility == View.VISIBLE
            ) {
                listView.visibility = View.GONE
                chartLayout.visibility = View.VISIBLE

                // singleOrNull yields null both when the child has no active session and when it
                // has more than one, so either case goes to the stopped-session branch.
                val sleepSessionForChild =
                    mBoundService.getActiveSleepSessions(MySingleton.usrConfigInfo!!)
                        .filter { it.childId == children[childPosition].id }
                        .singleOrNull()

                var registeredP1ToChild = false
                // The device lists of all households are searched for a P1 assigned to the
                // child.
                for (device in MySingleton.usrConfigInfo!!.households.flatMap { it.deviceList }) {
                    if (device.type == DeviceType.P1
                        && children[childPosition].devicesAssigned.contains(device.id)
                    ) {
                        registeredP1ToChild = true
                        break
                    }
                }
                val motionChart = holder.itemView.findViewById<BarChart>(R.id.miniChart)
                val temperatureChart = holder.itemView.findViewById<LineChart>(R.id.miniChartTemp)

                if (registeredP1ToChild) {
                    if (sleepSessionForChild != null) {
                        val activeGraphsForChildInSleepSessionForChild =
                            activeGraphs.filter { it.childId == sleepSessionForChild.childId }

                        // Skipped when a timer already exists for this child, so repeated calls
                        // while the chart is shown neither redraw nor stack a second timer.
                        if (activeGraphsForChildInSleepSessionForChild.isEmpty()) {
                            drawChartForSession(sleepSessionForChild, motionChart, temperatureChart)
                            // Start new graph counter for child in sleep session
                            GraphCountdownTimer(
                                context, sleepSessionForChild.childId, mBoundService, motionChart, temperatureChart
                            ).also {
                                it.start()
                                activeGraphs.add(it)
                            }
                        }
                    } else {
                        // Without a single active session, the last stopped one, if any, is drawn
                        // once and no timer starts; a null result leaves the charts as they were.
                        val latestSessionForChild = mBoundService.getStoppedSleepSession(children[childPosition])
                        latestSessionForChild?.let {
                            // Render the latest graph once for this child
                            val motionChartForLatestStoppedSleepSession =
                                holder.itemView.findViewById<BarChart>(R.id.miniChart)
                            val temperatureChartForLatestStoppedSleepSession =
                                holder.itemView.findViewById<LineChart>(R.id.miniChartTemp)

                            drawChartForSession(
                                it,
                                motionChartForLatestStoppedSleepSession, temperatureChartForLatestStoppedSleepSession
                            )
                        }
                    }
                } else {
                    // No P1 is assigned to the child, so both charts get a no-data message naming
                    // the child.
                    showNoGORegisteredInGraph(motionChart, temperatureChart, children[childPosition])
                }
            } else {
                listView.visibility = View.VISIBLE
                chartLayout.visibility = View.GONE

                // Timers are cancelled before being dropped from the list, so none is left running
                // without being tracked.
                activeGraphs.filter { it.childId == children[childPosition].id }.forEach { it.cancel() }
                activeGraphs.removeAll { it.childId == children[childPosition].id }
            }
        }
    }

    /**
     * Redraws both charts from one session through ChartUtil; used for active and stopped sessions
     * alike.
     */
    private fun drawChartForSession(
        sleepSessionsForChild: SleepSession,
        miniChartMotion: BarChart,
        miniChartTemperature: LineChart
    ) {
        ChartUtil.redrawMotionChart(context, miniChartMotion, sleepSessionsForChild, true)
        ChartUtil.redrawTempChart(context, miniChartTemperature, sleepSessionsForChild, true)
    }

    private fun showNoGORegisteredInGraph(
        miniChartMotion: BarChart,
        miniChartTemperature: LineChart,
        children: Child
    ) {
        // The string resource takes two format arguments, the device name and the child's name,
        // and both charts get the same text.
        miniChartMotion.setNoDataText(
            context.getString(
                R.string.no_device_registered_to_child, "Parvel® GO", children.name
            )
        )
        miniChartTemperature.setNoDataText(
            context.getString(
                R.string.no_device_registered_to_child, "Parvel® GO", children.name
            )
        )
        miniChartMotion.invalidate() // refresh
        miniChartTemperature.invalidate() // refresh
    }

    /**
     * Reloads the child's timeline and status text, passing null as the session when none is
     * active. For an active session it also flags the child's timeline timers and keeps one
     * running.
     */
    fun newSleepSessionTimelineEventRegistered(
        child: Child,
        service: SleepSessionServiceCallback
    ) {
        val children = MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }
        // The child's index in the flattened list, which is also its adapter position.
        val childIndex = children.indexOfFirst { it.id == child.id }
        val sleepSessionsForChild =
            service.getActiveSleepSessions(MySingleton.usrConfigInfo!!)
                .filter { it.childId == children[childIndex].id }

        val holder = this.findViewHolderForAdapterPosition(childIndex)
        // If the child's page is not laid out, nothing is updated.
        val sleepSessionTimelineListView = holder?.itemView?.findViewById<ListView>(R.id.list)
        val sleepSessionStatusTextView = holder?.itemView?.findViewById<TextView>(R.id.sleepSessionStatusText)

        if (sleepSessionTimelineListView != null && sleepSessionStatusTextView != null) {
            // The result arrives later through the callback, which writes into the two views
            // captured here.
            SleepHistoryUtil.getSleepTimelineItems(
                context, sleepSessionsForChild.firstOrNull(),
                timelineEventFetchCallbackFor(sleepSessionStatusTextView, sleepSessionTimelineListView)
            )

            if (sleepSessionsForChild.isNotEmpty()) {
                val activeTimelineCountersForChild = activeTimelineCounters.filter { it.childToMonitor.id == child.id }
                // Every counter for the child is flagged, whether running or not, so a running one
                // is marked too.
                activeTimelineCountersForChild.forEach { it.newEventRegistered = true }
                val notYetRunningTimelineCountersForChild = activeTimelineCountersForChild.filter { !it.isRunning }

                // Idle counters are restarted rather than replaced. A new counter is created and
                // tracked only when this child has no counter at all.
                if (notYetRunningTimelineCountersForChild.isNotEmpty()) {
                    // For example, a finished counter is flagged and restarted, while a
                    // still-running one is only flagged. If there is no counter, a new one is
                    // created in the branch below.
                    notYetRunningTimelineCountersForChild.forEach { it.start() }
                } else if (activeTimelineCountersForChild.isEmpty()) {
                    if (sleepSessionTimelineListView != null && sleepSessionStatusTextView != null) {
                        // Start new timeline update counter for child in sleep session
                        TimelineUpdateCountdownTimer(
                            context, service, child, sleepSessionTimelineListView!!,
                            sleepSessionStatusTextView!!
                        ).also {
                            it.start()
                            activeTimelineCounters.add(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * Plays the bounce animation on the child's emoji and ensures a timeline counter, but only
     * when the child's page is laid out. Unlike newSleepSessionTimelineEventRegistered, it neither
     * fetches the timeline nor sets newEventRegistered.
     */
    fun animateMotionDetected(
        child: Child,
        service: SleepSessionServiceCallback
    ) {
        val children = MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }
        val childIndex = children.indexOfFirst { it.id == child.id }

        val holder = this.findViewHolderForAdapterPosition(childIndex)
        holder?.let {
            it.itemView.findViewById<ImageView>(R.id.iv_emoji).startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.bounce_animation
                )
            )
            startUpdateTimelineUpdateCounter(child, service, it)
        }
    }

    /**
     * Uses the same restart-or-create rule as newSleepSessionTimelineEventRegistered, applied only
     * while the child has an active session and the page holds both views.
     */
    private fun startUpdateTimelineUpdateCounter(
        child: Child,
        service: SleepSessionServiceCallback,
        viewHolder: RecyclerView.ViewHolder
    ) {
        val sleepSessionForChild =
            service.getActiveSleepSessions(MySingleton.usrConfigInfo!!)
                .filter { it.childId == child.id }
        val timelineListView = viewHolder.itemView.findViewById<ListView>(R.id.list)
        val statusTextView = viewHolder.itemView.findViewById<TextView>(R.id.sleepSessionStatusText)
        if (timelineListView != null && statusTextView != null && sleepSessionForChild.isNotEmpty()
        ) {
            // Only idle counters are restarted. A new one is created only when this child has no
            // counter at all.
            val activeTimelineCounterForChild = activeTimelineCounters
                .filter { it.childToMonitor.id == child.id && !it.isRunning }
            // If the child's only counter is still running, this list is empty and the none check
            // fails, so nothing is started.
            if (activeTimelineCounterForChild.isNotEmpty()) {
                activeTimelineCounterForChild.forEach { it.start() }
            } else if (activeTimelineCounters.none { it.childToMonitor.id == child.id }) {
                // Start new timeline update counter for child in sleep session
                TimelineUpdateCountdownTimer(
                    context,
                    service,
                    child,
                    timelineListView,
                    statusTextView
                ).also {
                    it.start()
                    activeTimelineCounters.add(it)
                }
            }
        }
    }
}
