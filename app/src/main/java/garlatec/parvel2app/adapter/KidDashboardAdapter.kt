/*
 * Binds one dashboard page per active child across all households in the shared user config held
 * by MySingleton, and turns taps on that page into calls on the dashboard click listener or on the
 * fragment's bound service. Each bind recomputes the flattened child list, the devices assigned to
 * that child and the child's active sleep session, then sets the device status, the camera, map
 * and speaker buttons, the sleep-session panel with its chronometers and timeline, and the
 * alert-sensitivity seek bars. Settings changed on the page are written straight into the Child
 * objects. Alert toggles push the config to the service, and collapsing the settings panel also
 * stores the household through CacheUtil. ViewHolder wires the bottom-sheet and mode-switch
 * listeners once per holder, while bind-time listeners capture the bound position, and a first
 * bind per child runs a staged reveal that ends in the tutorial check.
 */
package garlatec.parvel2app.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.jaygoo.widget.VerticalRangeSeekBar
import com.tooltip.Tooltip

import java.text.DecimalFormat
import java.util.Locale

import kotlin.math.roundToInt

import garlatec.parvel2app.Config
import garlatec.parvel2app.MonitorFragment
import garlatec.parvel2app.R
import garlatec.parvel2app.activity.AddModifySleepSessionEventActivity
import garlatec.parvel2app.constant.ConstantValue
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceStatus
import garlatec.parvel2app.dataobjects.DeviceType
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.listener.OnDashboardClickListner
import garlatec.parvel2app.model.sleeptimeline.SleepSessionTimeLineListAdapter
import garlatec.parvel2app.model.sleeptimeline.SleepSessionTimelineEndEvent
import garlatec.parvel2app.model.sleeptimeline.SleepSessionTimelineEvent
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.PermissionsUtil
import garlatec.parvel2app.utils.RequestPermissionCallback
import garlatec.parvel2app.utils.SleepHistoryUtil
import garlatec.parvel2app.utils.SleepSessionUtil
import garlatec.parvel2app.utils.TimerUtils
import garlatec.parvel2app.utils.UIHelper
import garlatec.parvel2app.utils.account.StoreSuggestionUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback

/**
 * fragment supplies resources, the bound service (mBoundService), the host activity and the kid
 * pager. Binding dereferences mBoundService and MySingleton.usrConfigInfo with !!, so both must be
 * set before any row binds. listtner receives every user action that leaves a row, always together
 * with the row's child position.
 */
class KidDashboardAdapter(
    val fragment: MonitorFragment,
    private val listtner: OnDashboardClickListner
) : RecyclerView.Adapter<KidDashboardAdapter.ViewHolder>() {

    /**
     * Handed to the movement and temperature alert buttons instead of the toggle listener when the
     * child has no P1 device.
     */
    private val visitStoreSuggestionListener = VisitStoreSuggestionListener(this)
    /**
     * Screen density, used to turn the fixed peek height from dp into pixels.
     */
    private val scale = fragment.resources.displayMetrics.density
    /**
     * 150 dp rounded to pixels: at density 2.0 this is 150 * 2.0 + 0.5 = 300.5, truncated by toInt
     * to 300 px. It is applied only while the child has an active or a stopped sleep session.
     */
    private val pixelsExtendedPeekHeight = (150 * scale + 0.5f).toInt()

    /**
     * One instance is shared by the name spinner of every row. Picking a child scrolls the
     * fragment's kid pager to that page and records the index as the selected child in
     * MySingleton.
     */
    private val spinnerItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // When the picked index already equals the pager's currentPosition nothing happens, so
            // a selection matching the page already on screen causes no scroll.
            if (fragment.recyclerViewKid?.currentPosition != position) {
                fragment.recyclerViewKid?.scrollToPosition(position)
                fragment.recyclerViewKid?.currentPosition = position
                MySingleton.selectedChildPosition = position
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {

        }
    }

    /**
     * Used for the sound alert button when the child has no P2 or HUB device;
     * fragment.mainActivity must be set when it is tapped.
     */
    private val downloadParvelHomeSuggestionListener = View.OnClickListener {
        StoreSuggestionUtil.showRegisterParvelHome(fragment.mainActivity!!)
    }

    /**
     * Every row inflates the same layout; viewType is not consulted.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {

        val v = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.kid_dashboard_row, viewGroup, false)

        return ViewHolder(v)
    }

    /**
     * pos indexes the flattened active-child list, built in the same household-then-child order as
     * in getItemCount and createRecyclerViewForKids, so it only matches the right child while the
     * config is the one the adapter was last notified about. Listeners created here capture pos,
     * childList and the bind-time session list. Holders are recycled between children, so most
     * view properties are assigned on both sides of each condition.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: ViewHolder, @SuppressLint("RecyclerView") pos: Int) {

        val usrConfigInfo = MySingleton.usrConfigInfo!!
        // Children are flattened household by household; pos means the same child in every method
        // that rebuilds this list.
        val childList: List<Child> = usrConfigInfo.households.flatMap { it.activeChildList }
        val deviceList: List<Device> = usrConfigInfo.households.flatMap { it.deviceList }
        // items holds every device of any household whose id appears in the child's
        // devicesAssigned.
        val items = deviceList.filter { device -> childList[pos].devicesAssigned.contains(device.id) }

        // Only sessions whose childId matches this child are kept; the code below treats a
        // non-empty list as exactly one session.
        val sleepSessionList = fragment.mBoundService!!.getActiveSleepSessions(usrConfigInfo)
        val selectedSleepSession = sleepSessionList.filter { sleepSession -> sleepSession.childId == childList[pos].id }
        // Devices that have reported a temperature; the first one drives the temperature label and
        // the temperature seek bar range.
        val sensorList = items.filter { item -> item.latestMeasuredTemperature != null }
        // Hidden first so a recycled holder does not keep the previous child's reading when this
        // child has no sensor.
        viewHolder.textViewTemperature?.visibility = View.INVISIBLE

        if (items.isNotEmpty()) {
            viewHolder.linearLayoutAddUnit?.visibility = View.GONE
            viewHolder.linearLayoutUnits?.visibility = View.VISIBLE
            // The unit list is told a session is running only when the child has a session and
            // that session is not paused.
            createRecyclerViewForKids(viewHolder, pos, selectedSleepSession.isNotEmpty() && !selectedSleepSession.first().sleepSessionPaused)
            if (sensorList.isNotEmpty()) {
                val df = DecimalFormat("#0")
                // Math.round gives a whole number and the pattern adds no decimals: a reading of
                // 21.6 shows as 22°.
                viewHolder.textViewTemperature?.text = df.format(Math.round(sensorList.first().latestMeasuredTemperature!!)) + "°"
                viewHolder.textViewTemperature?.visibility = View.VISIBLE
            }

            // Only devices reported CONNECTED count toward the status line; each type is filtered
            // separately so each can add its word once.
            val connectedP1s = items.filter { device -> device.deviceStatus == DeviceStatus.CONNECTED && device.type ==
                    DeviceType.P1}
            val connectedP2s = items.filter { device -> device.deviceStatus == DeviceStatus.CONNECTED && device.type == DeviceType.P2}
            val connectedHubs = items.filter { device -> device.deviceStatus == DeviceStatus.CONNECTED && device.type == DeviceType.HUB}

            val statusText: String
            if(connectedP1s.isNotEmpty() || connectedP2s.isNotEmpty() || connectedHubs.isNotEmpty()){
                // Lists the connected device types, e.g. "Parvel GO & HOME"
                var devicesText = "Parvel "
                // connectedCount ends as the number of distinct connected types, 1 to 3. It
                // decides whether the next word needs the " & " separator and picks the plural
                // form; for example P1 and P2 both connected gives count 2.
                var connectedCount = 0
                if (connectedP1s.isNotEmpty()) {
                    devicesText += "GO"
                    connectedCount = 1
                }
                if (connectedP2s.isNotEmpty()) {
                    devicesText += if (connectedCount == 0) "GROW" else " & GROW"
                    connectedCount++
                }
                if (connectedHubs.isNotEmpty()) {
                    devicesText += if (connectedCount == 0) "HOME" else " & HOME"
                    connectedCount++
                }
                // With one connected type the quantity is 1, so the singular form of the connected
                // string is used.
                statusText = devicesText + " " + fragment.resources.getQuantityString(R.plurals.connected, connectedCount)
                viewHolder.sleepSessionStatusTextView?.visibility = View.VISIBLE
            }
            else{
                // With no connected device the searching message always uses quantity 2, and the
                // session status line is hidden.
                statusText = fragment.resources.getQuantityString(R.plurals.searching_for_device, 2)
                viewHolder.sleepSessionStatusTextView?.visibility = View.GONE
            }
            // Both branches set the text, so the status line never keeps a recycled row's value.
            viewHolder.deviceStatusTextView?.text = statusText
        } else {
            // A child with no assigned devices gets the add-unit prompt instead of the unit list.
            viewHolder.deviceStatusTextView?.text =
                fragment.getString(R.string.press_tap_to_connect_to_add_device)
            viewHolder.sleepSessionStatusTextView?.visibility = View.GONE
            viewHolder.linearLayoutUnits?.visibility = View.GONE
            viewHolder.linearLayoutAddUnit?.visibility = View.VISIBLE
            // Logs the registration event before the listener starts unit registration for this
            // child position.
            viewHolder.linearLayoutAddUnit?.setOnClickListener {

                MySingleton.firebaseAnalytics.logEvent("first_child_unit_registration_started", MySingleton.attributionSource?.bundle)

                listtner.onAddUnitButtonClickListner(it, pos)
            }
        }

        // A fresh adapter of all child names is set on each bind, in the same order as the pager,
        // so spinner index and page index agree.
        viewHolder.childNameSpinner?.setAdapter(ArrayAdapter(
                fragment.requireContext(),
                R.layout.child_name_row,
                childList.map { it.name }
            ))

        // itemCount re-reads the config. With a single child the spinner is disabled and its
        // dropdown arrow hidden, and no selection listener is attached.
        if (itemCount>1){
            viewHolder.childNameSpinner?.isEnabled = true
            viewHolder.childNameSpinner?.onItemSelectedListener = spinnerItemSelectedListener
            // Selecting pos makes the spinner show this row's child name.
            viewHolder.childNameSpinner?.setSelection(pos)
            viewHolder.spinnerDropdownImg?.visibility = View.VISIBLE
            // The arrow image opens the spinner's dropdown as if the spinner itself were tapped.
            viewHolder.spinnerDropdownImg?.setOnClickListener { viewHolder.childNameSpinner?.performClick() }
        }
        else{
            viewHolder.childNameSpinner?.isEnabled = false
            viewHolder.spinnerDropdownImg?.visibility = View.GONE
        }

        // While the user has neither started nor requested sound, the child's playing flag follows
        // the service's streaming state.
        if(!childList[pos].soundPlaying && !childList[pos].trySoundPlaying){
            childList[pos].soundPlaying = fragment.mBoundService!!.isSoundStreamingRunning
        }

        // Camera, map and speaker are usable only when a P2 or HUB assigned to the child is in the
        // service's online device list. Online status is matched by id here, not by deviceStatus.
        val onlineDevices = fragment.mBoundService!!.onlineDevices
        val onlineHubOrP2s = items.filter { device -> (device.type == DeviceType.P2 ||
                device.type ==DeviceType.HUB) && onlineDevices.any { it.id == device.id }}

        // A null image tint shows the icon in its own colours; the disabled branch tints icon and
        // background with the accent colour and dims the label.
        if (onlineHubOrP2s.isNotEmpty()) {
            viewHolder.textViewCam?.setTextColor(fragment.requireContext().getColor(R.color.colorWhite))
            viewHolder.imageViewCamImg?.imageTintList = null
            viewHolder.imageViewCam?.isEnabled = true
            viewHolder.imageViewCam?.backgroundTintList =
                ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorButton))
            viewHolder.textViewMap?.setTextColor(fragment.requireContext().getColor(R.color.colorWhite))
            viewHolder.imageViewMapImg?.imageTintList = null
            viewHolder.imageViewMap?.isEnabled = true
            viewHolder.imageViewMap?.backgroundTintList =
                ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorButton))
        } else {
            viewHolder.imageViewCamImg?.imageTintList = ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorAccent))
            viewHolder.textViewCam?.setTextColor(fragment.requireContext().getColor(R.color.whiteTransparent))
            viewHolder.imageViewCam?.backgroundTintList =
                ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorAccent))
            viewHolder.imageViewCam?.isEnabled = false
            viewHolder.imageViewMapImg?.imageTintList = ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorAccent))
            viewHolder.textViewMap?.setTextColor(fragment.requireContext().getColor(R.color.whiteTransparent))
            viewHolder.imageViewMap?.backgroundTintList =
                ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorAccent))
            viewHolder.imageViewMap?.isEnabled = false
        }

        // The speaker button has three looks: idle (neither flag), requesting (trySoundPlaying
        // only) and playing (soundPlaying). Only the idle look depends on whether a P2 or HUB is
        // online.
        if(!childList[pos].soundPlaying && !childList[pos].trySoundPlaying){
            // The tint is cleared before the image changes so the white tint of the playing look
            // does not carry over.
            ImageViewCompat.setImageTintList(viewHolder.imageViewSpeakerImg!!, null);
            viewHolder.imageViewSpeakerImg!!.setImageResource(R.drawable.ic_sound)
            if(onlineHubOrP2s.isNotEmpty()){
                viewHolder.imageViewSpeakerImg?.imageTintList = null
                viewHolder.imageViewSpeaker?.isEnabled = true
                viewHolder.textViewSpeaker?.setTextColor(fragment.requireContext().getColor(R.color.colorWhite))
                viewHolder.imageViewSpeaker?.backgroundTintList =
                    ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorButton))
            }
            else{
                viewHolder.imageViewSpeakerImg?.imageTintList =
                    ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorAccent))
                viewHolder.textViewSpeaker?.setTextColor(fragment.requireContext().getColor(R.color.whiteTransparent))
                viewHolder.imageViewSpeaker?.backgroundTintList =
                    ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorAccent))
                viewHolder.imageViewSpeaker?.isEnabled = false
            }
        }
        else if(!childList[pos].soundPlaying && childList[pos].trySoundPlaying){
            ImageViewCompat.setImageTintList(viewHolder.imageViewSpeakerImg!!, null);
            viewHolder.imageViewSpeakerImg!!.setImageResource(R.drawable.custom_progress_bar)
            // Turns the speaker container one full turn around its centre in 500 ms while the
            // sound request is pending; no repeat count is set, so it runs once per bind.
            val animate = RotateAnimation(
                0F,
                360F,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
            )
            animate.duration = 500
            viewHolder.imageViewSpeaker?.startAnimation(animate)
        }
        else{
            // Playing look: sound-wave icon tinted white; the button's enabled state is left as it
            // was.
            viewHolder.imageViewSpeakerImg!!.setImageResource(R.drawable.ic_sound_waves)
            ImageViewCompat.setImageTintList(viewHolder.imageViewSpeakerImg!!,
                ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorWhite))
            );
        }
        // A tap from idle only marks the request through trySoundPlaying; a tap in either other
        // state clears both flags. The flags change before the listener is called, so it sees the
        // new state.
        viewHolder.imageViewSpeaker?.setOnClickListener{
            if(!childList[pos].trySoundPlaying && !childList[pos].soundPlaying){
                childList[pos].trySoundPlaying = true
            }
            else{
                childList[pos].soundPlaying = false
                childList[pos].trySoundPlaying = false
            }
            listtner.onSoundsButtonClickListner(it, pos)
        }

        // One listener serves the start and stop buttons of both the inline panel and the app bar
        // panel; it forwards the tapped view together with pos.
        val clickDeviceSleepSessionListener = object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (v == null) return
                listtner.onStartSessionEndSessionButtonClickListner(v, pos)
            }
        }

        viewHolder.startSleepSessionButton?.setOnClickListener (clickDeviceSleepSessionListener)
        viewHolder.appbar_startSleepSessionButton?.setOnClickListener (clickDeviceSleepSessionListener)
        viewHolder.stopSessionBtn?.setOnClickListener (clickDeviceSleepSessionListener)
        viewHolder.appbar_stopSessionBtn?.setOnClickListener (clickDeviceSleepSessionListener)

        // Opens the session editor for the child at pos in ongoing-session mode; the result
        // returns to the fragment under UPDATE_SLEEP_SESSION_RESULT.
        val editSleepSessionListener = View.OnClickListener {
            val intent = Intent(fragment.requireContext(), AddModifySleepSessionEventActivity::class.java)
            intent.putExtra(ConstantValue.POSIOTION, pos)
            intent.putExtra(ConstantValue.EDIT_ONGOING_SLEEP_SESSION, true)
            fragment.startActivityForResult(intent, fragment.UPDATE_SLEEP_SESSION_RESULT)
        }

        viewHolder.editSessionBtn?.setOnClickListener (editSleepSessionListener)
        viewHolder.appbar_editSessionBtn?.setOnClickListener (editSleepSessionListener)


        // single() requires exactly one session for this child and throws if there are more.
        if (selectedSleepSession.isNotEmpty()) {
            val session = selectedSleepSession.single()
            // The session counts as paused for this button only when it is flagged paused and also
            // has a stopTime; in any other case the pause icon and label are shown.
            if (session.sleepSessionPaused && session.stopTime != null) {
                viewHolder.resumePauseSessionImg?.setImageResource(R.drawable.ic_play)
                viewHolder.appbar_resumePauseSessionImg?.setImageResource(R.drawable.ic_play)
                viewHolder.resumePauseSessionTxt?.text = fragment.getString(R.string.resume_sleep_session).uppercase(Locale.ROOT)
            }
            else{
                viewHolder.resumePauseSessionImg?.setImageResource(R.drawable.ic_pause)
                viewHolder.appbar_resumePauseSessionImg?.setImageResource(R.drawable.ic_pause)
                viewHolder.resumePauseSessionTxt?.text = fragment.getString(R.string.pause_sleep_session).uppercase(Locale.ROOT)
            }
        }

        // Reads the session list captured at bind time. After the listener is told to resume or
        // pause, every row is rebound so icons, chronometers and labels are rebuilt.
        val resumePauseSessionListener = View.OnClickListener {
            if (selectedSleepSession.isNotEmpty()) {
                val session = selectedSleepSession.single()
                if (session.sleepSessionPaused && session.stopTime != null) {
                    listtner.onOnResumeSleepSessionClick(session)
                    notifyDataSetChanged()
                }
                else{
                    listtner.onOnPauseSleepSessionClick(session)
                    notifyDataSetChanged()
                }
            }
        }

        viewHolder.resumePauseSessionBtn?.setOnClickListener (resumePauseSessionListener)
        viewHolder.appbar_resumePauseSessionBtn?.setOnClickListener (resumePauseSessionListener)

        // The button's own background tint doubles as its toggle state: null means collapsed with
        // the graph icon, non-null means expanded with the up arrow turned 180 degrees.
        viewHolder.statsImageView!!.setOnClickListener {
            if (viewHolder.statsImageView!!.backgroundTintList == null) {
                viewHolder.statsImageView!!.background =
                    fragment.requireContext().getDrawable(R.drawable.base_gradient_circle_static)
                viewHolder.statsImageView!!.backgroundTintList = ColorStateList.valueOf(
                    fragment.requireContext().getColor(R.color.background_highlight)
                )
                viewHolder.statsImageView!!.setImageResource(R.drawable.ic_expand_less)
                viewHolder.statsImageView!!.rotation = 180f
                viewHolder.statsImageView!!.imageTintList = ColorStateList.valueOf(
                    fragment.requireContext().getColor(R.color.colorWhite)
                )
            } else {
                viewHolder.statsImageView!!.backgroundTintList = null
                viewHolder.statsImageView!!.setImageResource(R.mipmap.graph)
                viewHolder.statsImageView!!.background = null
                viewHolder.statsImageView!!.rotation = 0f
                viewHolder.statsImageView!!.imageTintList = null
            }
            // A second tap hides the no-session hint. Otherwise the hint appears only when the
            // child has neither an active nor a stopped session, and the sessions are fetched from
            // the service again here rather than taken from the bind-time list.
            if (viewHolder.noActiveSleepSessionTextView!!.visibility == View.VISIBLE) {
                viewHolder.noActiveSleepSessionTextView!!.visibility = View.GONE
            } else {
                val selectedActiveSleepSession = fragment.mBoundService!!.getActiveSleepSessions(MySingleton.usrConfigInfo!!)
                    .filter { it.childId == childList[pos].id }
                val stoppedSleepSession = fragment.mBoundService!!.getStoppedSleepSession(childList[pos])
                if (selectedActiveSleepSession.isEmpty() && stoppedSleepSession == null) {
                    viewHolder.noActiveSleepSessionTextView!!.visibility = View.VISIBLE
                }
            }
            // The listener is told after the icon and hint have changed.
            listtner.onStatsButtonClickListener(pos)
        }

        // diff is the offset between the standard local clock and elapsedRealtime, the clock
        // Chronometer.base is measured on.
        val diff = Config.getStandardLocalTime().time - SystemClock.elapsedRealtime()

        if (selectedSleepSession.isNotEmpty()) {

            viewHolder.noActiveSleepSessionTextView!!.visibility = View.GONE
            viewHolder.chronometer!!.visibility = View.VISIBLE

            // A chronometer shows elapsedRealtime - base, so this base makes it display now -
            // start - paused time on the standard clock. Example: a session started 60 min ago
            // with 10 min paused shows 50:00.
            val startTime = selectedSleepSession.first().startTime.time + SleepSessionUtil.getSleepSessionPausedDurationMillis(selectedSleepSession.first()) - diff
            viewHolder.appbar_chronometer?.base = startTime
            viewHolder.chronometer?.base = startTime
            val context = fragment.requireContext()
            // Load the sleep session timeline
            SleepHistoryUtil.getSleepTimelineItems(context, selectedSleepSession.first(), object
                : AWSDynamoDBAsyncFetchCallback<ArrayList<SleepSessionTimelineEvent>> {
                override fun onSuccessful(result: ArrayList<SleepSessionTimelineEvent>?) {
                    // The timeline arrives asynchronously. It is applied only if it is non-empty,
                    // the fragment is still attached and the holder still shows this position, so
                    // a recycled holder does not get another child's timeline.
                    if (!result.isNullOrEmpty() && fragment.context != null && viewHolder.adapterPosition == pos) {
                        viewHolder.sleepSessionTimelineList?.adapter =
                            SleepSessionTimeLineListAdapter(fragment.requireContext(), result)
                        // Scrolls the panel back to the top after the new timeline is shown.
                        viewHolder.nestedScrollView?.scrollY = 0
                        if(!selectedSleepSession.first().sleepSessionPaused){
                            // The first timeline item is cast to SleepSessionTimelineEndEvent, so
                            // a running session's list must start with one; a paused session keeps
                            // the paused message set below.
                            viewHolder.sleepSessionStatusTextView?.text = (result.first() as SleepSessionTimelineEndEvent).text
                        }
                    }
                }

                override fun onFailure(exception: Exception) {
                    // A failed fetch is only logged; the list keeps whatever adapter it had.
                    Log.e("KidDashboardAdap", "Could not update sleepSession timeline: " + exception.message, exception)
                }
            })
            // A running session ticks both chronometers through TimerUtils; the tick listener is
            // set before start.
            if (!selectedSleepSession.first().sleepSessionPaused ){
                viewHolder.appbar_chronometer?.onChronometerTickListener =
                    Chronometer.OnChronometerTickListener { TimerUtils.onChronometerTickEvent(it) }
                viewHolder.chronometer!!.onChronometerTickListener =
                    Chronometer.OnChronometerTickListener { TimerUtils.onChronometerTickEvent(it) }
                viewHolder.chronometer!!.start()
                viewHolder.appbar_chronometer?.start()
            }
            else{
                // A paused session freezes both chronometers and formats them once by hand so the
                // stopped time still shows.
                viewHolder.chronometer!!.stop()
                viewHolder.appbar_chronometer?.stop()
                TimerUtils.onChronometerTickEvent(viewHolder.chronometer!!)
                TimerUtils.onChronometerTickEvent(viewHolder.appbar_chronometer!!)
                viewHolder.resumePauseSessionImg?.setImageResource(R.drawable.ic_play)
                viewHolder.resumePauseSessionTxt?.text = fragment.getString(R.string.resume_sleep_session).uppercase(Locale.ROOT)
                viewHolder.sleepSessionStatusTextView?.text = fragment.getString(R.string.sleep_session_paused_alerts_inactive)
            }
            // Running look: sleeping emoji, start buttons hidden, running controls shown and the
            // active colour on both panels.
            viewHolder.imageViewEmoji?.setImageResource(R.drawable.ic_emojisleeptransp)
            viewHolder.startSleepSessionButton?.visibility = View.GONE
            viewHolder.appbar_startSleepSessionButton?.visibility = View.GONE
            viewHolder.sleepSessionRunningLayout?.visibility = View.VISIBLE
            viewHolder.appbar_sleepSessionRunningLayout?.visibility = View.VISIBLE
            viewHolder.sleepSessionDashBoard?.backgroundTintList =
                ColorStateList.valueOf(fragment.requireContext().getColor(R.color.sleepSessionActive))
            viewHolder.appbar_sleepSessionDashboard?.backgroundTintList =
                ColorStateList.valueOf(fragment.requireContext().getColor(R.color.sleepSessionActive))
            // Raises the bottom sheet's peek height to the extended value while a session is
            // shown.
            viewHolder.bottomSheetBehavior?.peekHeight = pixelsExtendedPeekHeight
        } else if (selectedSleepSession.isEmpty()) {
            // Reached exactly when the child has no active session. A stopped session that the
            // service still holds for the child is shown frozen with its final duration and
            // timeline; otherwise the waiting message replaces the timer.
            val stoppedSleepSession = fragment.mBoundService!!.getStoppedSleepSession(childList[pos])
            viewHolder.chronometer!!.stop()
            viewHolder.appbar_chronometer?.stop()
            if (stoppedSleepSession != null) {
                val context = fragment.requireContext()
                SleepHistoryUtil.getSleepTimelineItems(context, stoppedSleepSession, object
                    : AWSDynamoDBAsyncFetchCallback<ArrayList<SleepSessionTimelineEvent>> {
                    override fun onSuccessful(result: ArrayList<SleepSessionTimelineEvent>?) {
                        // Same guard as the active-session fetch: non-empty result, attached
                        // fragment and unchanged position.
                        if (!result.isNullOrEmpty() && fragment.context != null && viewHolder.adapterPosition == pos) {
                            viewHolder.sleepSessionTimelineList?.adapter =
                                SleepSessionTimeLineListAdapter(fragment.requireContext(), result)
                        }
                        viewHolder.nestedScrollView?.scrollY = 0
                    }

                    override fun onFailure(exception: Exception) {
                        Log.e(
                            "KidDashboardAdap",
                            "Could not update sleepSession timeline: " + exception.message,
                            exception
                        )
                    }
                })
                // This base makes the chronometer show stopTime - startTime - paused. Example: a 2
                // h session with 15 min paused shows 1:45:00. stopTime must be set on a stopped
                // session.
                val startTime = stoppedSleepSession.startTime.time - stoppedSleepSession.stopTime!!.time + SleepSessionUtil.getSleepSessionPausedDurationMillis(stoppedSleepSession) + SystemClock.elapsedRealtime()
                viewHolder.chronometer!!.base = startTime
                viewHolder.appbar_chronometer?.base = startTime
                viewHolder.chronometer!!.visibility = View.VISIBLE
                viewHolder.noActiveSleepSessionTextView!!.visibility = View.GONE
                // The chronometers stay stopped, so one manual tick is needed to render their
                // text.
                TimerUtils.onChronometerTickEvent(viewHolder.chronometer!!)
                TimerUtils.onChronometerTickEvent(viewHolder.appbar_chronometer!!)
                viewHolder.sleepSessionStatusTextView?.text = fragment.getString(R.string.sleep_session_ended_alerts_inactive)
                viewHolder.bottomSheetBehavior?.peekHeight = pixelsExtendedPeekHeight
            } else {
                // No session at all: waiting message and no timer.
                viewHolder.sleepSessionStatusTextView?.text = fragment.getString(R.string.waiting_for_a_sleep_session_to_start)
                viewHolder.chronometer!!.visibility = View.GONE
            }
            // Without an active session the start buttons return and the running controls are
            // hidden on both panels, coloured with the button colour.
            viewHolder.imageViewEmoji?.setImageResource(R.drawable.ic_emojitransp)
            viewHolder.startSleepSessionButton?.visibility = View.VISIBLE
            viewHolder.appbar_startSleepSessionButton?.visibility = View.VISIBLE
            viewHolder.sleepSessionRunningLayout?.visibility = View.GONE
            viewHolder.appbar_sleepSessionRunningLayout?.visibility = View.GONE
            viewHolder.sleepSessionDashBoard?.backgroundTintList =
                ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorButton))
            viewHolder.appbar_sleepSessionDashboard?.backgroundTintList =
                ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorButton))
        }

        // The timeline list draws no dividers between its items.
        viewHolder.sleepSessionTimelineList!!.divider = null

        // firstTime makes the staged reveal run once per Child object; later binds show the action
        // buttons at once. The flag is cleared right away, before the animation's delayed steps
        // run.
        if (childList[pos].firstTime) {
            startAnimation(viewHolder, pos)
            childList[pos].firstTime = false
        } else {
            childList[pos].firstTime = false
            viewHolder.imageViewCam?.visibility = View.VISIBLE
            viewHolder.imageViewMap?.visibility = View.VISIBLE
            viewHolder.imageViewSpeaker?.visibility = View.VISIBLE
            viewHolder.ll?.visibility = View.VISIBLE

        }

        // A disabled view does not fire its click listener, so camera and map taps reach the
        // listener only while a P2 or HUB is online.
        viewHolder.imageViewCam?.setOnClickListener {

            listtner.onVideoButtonClickListner(it, pos)
        }

        viewHolder.imageViewMap?.setOnClickListener {
            Log.d("KidDashboard", "Clicked on maps icon")
            listtner.onMapsButtonClickListner(it,pos)
        }

        // Sleep coach taps are forwarded with no enabled-state check.
        viewHolder.imageViewSleepCoach?.setOnClickListener { listtner.onSleepButtonClickListner(it, pos) }

        // The panel's visibility is the toggle state; the icon switches between the sliders and
        // the up arrow to match.
        viewHolder.showNotificationSettingsImage!!.setOnClickListener {
            if (viewHolder.notificationSettingsLayout!!.visibility == View.VISIBLE) {
                viewHolder.showNotificationSettingsImage!!.setImageResource(R.drawable.ic_sliders)
                viewHolder.notificationSettingsLayout!!.visibility = View.GONE
                // Seek bar changes only update the child objects. Collapsing the settings panel is
                // the point where the config is handed to the service and the child's household is
                // written through CacheUtil.
                fragment.mBoundService!!.setUserConfigInfo(MySingleton.usrConfigInfo!!)
                updateHousehold(
                    usrConfigInfo.householdOf(childList[pos]),
                    fragment.requireContext())
            } else {
                viewHolder.showNotificationSettingsImage!!.setImageResource(R.drawable.ic_expand_less)
                viewHolder.notificationSettingsLayout!!.visibility = View.VISIBLE
            }
        }

        // One listener handles all three seek bars by view id and writes the chosen values
        // straight into the Child. Nothing is sent on a slide; values reach the service when an
        // alert is toggled or the settings panel collapses.
        val rangeSeekBarChangedListener = object : OnRangeChangedListener {
            override fun onRangeChanged(
                view: RangeSeekBar?,
                leftValue: Float,
                rightValue: Float,
                isFromUser: Boolean
            ) {
                when (view?.id) {
                    R.id.movement_range_seek_bar -> {
                        // Thresholds on the left thumb: 2 or below is low, above 2 and below 4 is
                        // medium, 4 or above is high. Example: 3.0 gives medium and stores 3.
                        if (leftValue <= 2) {
                            viewHolder.movementSeekBarText!!.text =
                                fragment.getString(R.string.low_alert_sensitivity)
                        } else if (leftValue > 2 && leftValue < 4) {
                            viewHolder.movementSeekBarText!!.text =
                                fragment.getString(R.string.medium_alert_sensitivity)
                        } else {
                            viewHolder.movementSeekBarText!!.text =
                                fragment.getString(R.string.high_alert_sensitivity)
                        }
                        // roundToInt stores the nearest whole step, with a value exactly halfway
                        // rounding up.
                        childList[pos].motionSensitivity = leftValue.roundToInt()
                    }

                    // Same thresholds and rounding as the movement bar, stored as the sound
                    // sensitivity.
                    R.id.sound_range_seek_bar -> {
                        if (leftValue <= 2) {
                            viewHolder.soundSeekBarText!!.text =
                                fragment.getString(R.string.low_alert_sensitivity)
                        } else if (leftValue > 2 && leftValue < 4) {
                            viewHolder.soundSeekBarText!!.text =
                                fragment.getString(R.string.medium_alert_sensitivity)
                        } else {
                            viewHolder.soundSeekBarText!!.text =
                                fragment.getString(R.string.high_alert_sensitivity)
                        }
                        childList[pos].soundSensitivity = leftValue.roundToInt()
                    }

                    // The right thumb is the upper bound, shown as the higher-than limit; the left
                    // thumb is the lower bound, shown as the lower-than limit. Both are rounded to
                    // whole degrees before being shown and stored.
                    R.id.temperature_range_seek_bar -> {
                        val df = DecimalFormat("#0")
                        viewHolder.temperatureSeekBarFirstText!!.text = fragment.getString(
                            R.string.temperature_higher_than,
                            df.format(rightValue.roundToInt()))
                        viewHolder.temperatureSeekBarSecondText!!.text = fragment.getString(
                            R.string.temperature_lower_than,
                            df.format(leftValue.roundToInt()))
                        childList[pos].temperatureLowerBound = leftValue.roundToInt()
                        childList[pos].temperatureUpperBound = rightValue.roundToInt()
                    }
                }
            }

            override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {}

            override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {}
        }

        // Stored sensitivities and bounds become the initial thumb positions; motionSensitivity
        // must be non-null.
        val movementSensitivityProgress = (childList[pos].motionSensitivity!!).toFloat()
        val soundSensitivityProgress = (childList[pos].soundSensitivity).toFloat()
        val temperatureSensitivityReactivityLowerBoundProgress =
            (childList[pos].temperatureLowerBound).toFloat()
        val temperatureSensitivityReactivityUpperBoundProgress =
            (childList[pos].temperatureUpperBound).toFloat()

        val latestMeasuredTemperature = sensorList.firstOrNull()?.latestMeasuredTemperature?.toFloat()
        // Range is 10 degrees around the measured temperature (10..30 without a measurement), widened to include the stored bounds
        val defaultMinimumTemperature = if (latestMeasuredTemperature != null) latestMeasuredTemperature - 10 else 10f
        val defaultMaximumTemperature = if (latestMeasuredTemperature != null) latestMeasuredTemperature + 10 else 30f
        // Example: a reading of 21 gives a default range of 11 to 31; a stored lower bound of 8
        // widens the minimum to 8, while a stored upper bound of 28 leaves the maximum at 31.
        val minimumAvailableTemperatureRange = if (temperatureSensitivityReactivityLowerBoundProgress < defaultMinimumTemperature) temperatureSensitivityReactivityLowerBoundProgress else defaultMinimumTemperature
        val maximumAvailableTemperatureRange = if (temperatureSensitivityReactivityUpperBoundProgress > defaultMaximumTemperature) temperatureSensitivityReactivityUpperBoundProgress else defaultMaximumTemperature

        // The range is set before the thumbs are placed, so both stored bounds lie inside it.
        viewHolder.temperatureSeekBar!!.setRange(minimumAvailableTemperatureRange, maximumAvailableTemperatureRange)

        viewHolder.movementSeekBar!!.setProgress(movementSensitivityProgress)
        viewHolder.movementSeekBar!!.setOnRangeChangedListener(rangeSeekBarChangedListener)
        viewHolder.soundSeekBar!!.setOnRangeChangedListener(rangeSeekBarChangedListener)
        viewHolder.soundSeekBar!!.setProgress(soundSensitivityProgress)
        viewHolder.temperatureSeekBar!!.setOnRangeChangedListener(rangeSeekBarChangedListener)
        viewHolder.temperatureSeekBar!!.setProgress(
            temperatureSensitivityReactivityLowerBoundProgress,
            temperatureSensitivityReactivityUpperBoundProgress)

        // Calling the listener by hand fills all three labels from the stored values and writes
        // the same rounded values back to the child. The movement and sound branches read only the
        // left value, so the 0f right value is ignored there.
        rangeSeekBarChangedListener.onRangeChanged(viewHolder.movementSeekBar!!,
            movementSensitivityProgress, 0f, false)
        rangeSeekBarChangedListener.onRangeChanged(viewHolder.soundSeekBar!!, soundSensitivityProgress,
            0f, false)
        rangeSeekBarChangedListener.onRangeChanged(
            viewHolder.temperatureSeekBar!!, temperatureSensitivityReactivityLowerBoundProgress,
            temperatureSensitivityReactivityUpperBoundProgress, false)

        // P1 devices carry the movement and temperature alerts; P2 and HUB devices carry the sound
        // alert. These lists decide both how each alert button looks and which click listener it
        // gets.
        val p1s = items.filter { device -> device.type ==DeviceType.P1 }
        val p2hubs = items.filter { device -> device.type == DeviceType.HUB || device.type == DeviceType.P2 }

        // A bar is active only when its alert is enabled and a matching device exists; the enabled
        // flag must be non-null.
        if (childList[pos].movementNotificationEnabled!! && p1s.isNotEmpty()) {
            if (childList[pos].movementNotificationEnabled!!) {
                enableSingleSeekBar(viewHolder.movementSeekBar!!)
                viewHolder.movementSeekBarText!!.setTextColor(ColorStateList.valueOf(
                    fragment.requireContext().getColor(R.color.colorWhite)))
                viewHolder.movementNotificationImage!!.imageTintList = null
                viewHolder.movementNotificationButton!!.backgroundTintList =
                    ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorButton))
            }
        } else {
            // Greyed bar and text. The button itself is tinted with the accent colour only if a
            // matching device exists; without one its tint is not set here.
            disableSingleSeekBar(viewHolder.movementSeekBar!!)
            viewHolder.movementSeekBarText!!.setTextColor(ColorStateList.valueOf(
                fragment.requireContext().getColor(R.color.colorAccent)))
            if(p1s.isNotEmpty()){

                viewHolder.movementNotificationImage!!.imageTintList =
                    ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorAccent))
                viewHolder.movementNotificationButton!!.backgroundTintList =
                    ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorAccent))
            }

        }

        // Sound alert: same pattern as movement, but the matching devices are P2s and HUBs.
        if (childList[pos].soundNotificationEnabled!! && p2hubs.isNotEmpty()) {
            if (childList[pos].soundNotificationEnabled!!) {
                enableSingleSeekBar(viewHolder.soundSeekBar!!)
                viewHolder.soundSeekBarText!!.setTextColor(
                    ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorWhite)))
                viewHolder.soundNotificationImage!!.imageTintList = null
                viewHolder.soundNotificationButton!!.backgroundTintList =
                    ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorButton))
            }
        } else {
            disableSingleSeekBar(viewHolder.soundSeekBar!!)
            viewHolder.soundSeekBarText!!.setTextColor(
                ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorAccent)))
            if(p2hubs.isNotEmpty()){
                viewHolder.soundNotificationImage!!.imageTintList =
                    ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorAccent))
                viewHolder.soundNotificationButton!!.backgroundTintList =
                    ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorAccent))
            }
        }

        // Temperature alert: same pattern, with both thumbs and both labels switched together.
        if (childList[pos].temperatureNotificationEnabled!! && p1s.isNotEmpty()) {
            if (childList[pos].temperatureNotificationEnabled!!) {
                enableRangeSeekBar(viewHolder.temperatureSeekBar!!)
                viewHolder.temperatureSeekBarFirstText!!.setTextColor(
                    ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorWhite)))
                viewHolder.temperatureSeekBarSecondText!!.setTextColor(
                    ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorWhite)))
                viewHolder.temperatureNotificationImage!!.imageTintList = null
                viewHolder.temperatureNotificationButton!!.backgroundTintList =
                    ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorButton))
            }
        } else {
            disableRangeSeekBar(viewHolder.temperatureSeekBar!!)
            viewHolder.temperatureSeekBarFirstText!!.setTextColor(
                ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorAccent)))
            viewHolder.temperatureSeekBarSecondText!!.setTextColor(
                ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorAccent)))

            if(p1s.isNotEmpty()){
                viewHolder.temperatureNotificationImage!!.imageTintList =
                    ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorAccent))
                viewHolder.temperatureNotificationButton!!.backgroundTintList =
                    ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorAccent))
            }
        }

        // Shared toggle for the three alert buttons, chosen by view id. It flips the child's flag,
        // recolours the label and enables or disables the bar, then tints the button. The casts
        // below require each button to be a RelativeLayout whose first child is its icon
        // ImageView.
        val onClickListener = object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (v == null) return
                val buttonEnabled: Boolean
                when (v.id) {
                    R.id.movementNotificationBtn -> {
                        if (!childList[pos].movementNotificationEnabled!!) {
                            buttonEnabled = true
                            childList[pos].movementNotificationEnabled = true
                            viewHolder.movementSeekBarText!!.setTextColor(
                                ColorStateList.valueOf(
                                    fragment.requireContext().getColor(R.color.colorWhite)))
                            enableSingleSeekBar(viewHolder.movementSeekBar!!)
                        } else {
                            childList[pos].movementNotificationEnabled = false
                            buttonEnabled = false
                            viewHolder.movementSeekBarText!!.setTextColor(
                                ColorStateList.valueOf(
                                    fragment.requireContext().getColor(R.color.colorAccent)))
                            disableSingleSeekBar(viewHolder.movementSeekBar!!)
                        }
                    }
                    R.id.soundNotificationBtn -> {
                        if (!childList[pos].soundNotificationEnabled!!) {
                            buttonEnabled = true
                            childList[pos].soundNotificationEnabled = true
                            viewHolder.soundSeekBarText!!.setTextColor(
                                ColorStateList.valueOf(
                                    fragment.requireContext().getColor(R.color.colorWhite)))
                            enableSingleSeekBar(viewHolder.soundSeekBar!!)
                        } else {
                            buttonEnabled = false
                            childList[pos].soundNotificationEnabled = false
                            viewHolder.soundSeekBarText!!.setTextColor(
                                ColorStateList.valueOf(
                                    fragment.requireContext().getColor(R.color.colorAccent)))
                            disableSingleSeekBar(viewHolder.soundSeekBar!!)
                        }
                    }
                    R.id.temperatureNotificationBtn -> {
                        if (!childList[pos].temperatureNotificationEnabled!!) {
                            buttonEnabled = true
                            childList[pos].temperatureNotificationEnabled = true
                            viewHolder.temperatureSeekBarFirstText!!.setTextColor(
                                ColorStateList.valueOf(
                                    fragment.requireContext().getColor(R.color.colorWhite)))
                            viewHolder.temperatureSeekBarSecondText!!.setTextColor(
                                ColorStateList.valueOf(
                                    fragment.requireContext().getColor(R.color.colorWhite)))
                            enableRangeSeekBar(viewHolder.temperatureSeekBar!!)
                        } else {
                            buttonEnabled = false
                            childList[pos].temperatureNotificationEnabled = false
                            viewHolder.temperatureSeekBarFirstText!!.setTextColor(
                                ColorStateList.valueOf(
                                    fragment.requireContext().getColor(R.color.colorAccent)))
                            viewHolder.temperatureSeekBarSecondText!!.setTextColor(
                                ColorStateList.valueOf(
                                    fragment.requireContext().getColor(R.color.colorAccent)))
                            disableRangeSeekBar(viewHolder.temperatureSeekBar!!)
                        }
                    }
                    else -> buttonEnabled = false
                }
                if (buttonEnabled) {
                    ((v as RelativeLayout).getChildAt(0) as ImageView).imageTintList = null
                    v.backgroundTintList = ColorStateList.valueOf(
                        fragment.requireContext().getColor(R.color.colorButton))
                } else {
                    ((v as RelativeLayout).getChildAt(0) as ImageView).imageTintList =
                        ColorStateList.valueOf(fragment.requireContext().getColor(R.color.colorAccent))
                    v.backgroundTintList = ColorStateList.valueOf(
                        fragment.requireContext().getColor(R.color.colorAccent))
                }
                // The changed config goes to the service on every toggle; the household is written
                // only when the settings panel collapses.
                fragment.mBoundService!!.setUserConfigInfo(MySingleton.usrConfigInfo!!)
            }
        }

        // Alert buttons without a matching device open a store suggestion instead of toggling.
        if(p1s.isNotEmpty()){
            viewHolder.movementNotificationButton!!.setOnClickListener (onClickListener)
            viewHolder.temperatureNotificationButton!!.setOnClickListener (onClickListener)
        }
        else{
            viewHolder.movementNotificationButton!!.setOnClickListener (visitStoreSuggestionListener)
            viewHolder.temperatureNotificationButton!!.setOnClickListener (visitStoreSuggestionListener)
        }
        if(p2hubs.isNotEmpty()){
            viewHolder.soundNotificationButton!!.setOnClickListener (onClickListener)
        }
        else{
            viewHolder.soundNotificationButton!!.setOnClickListener (downloadParvelHomeSuggestionListener)
        }
    }

    /**
     * Builds the nested list of the child's devices with a new layout manager and a new
     * DashboardUnitAdapter on every bind, passing whether the child's session is running.
     */
    fun createRecyclerViewForKids(viewHolder: ViewHolder, position: Int, sleepSessionRunningForChild: Boolean) {
        val usrConfigInfo = MySingleton.usrConfigInfo!!
        val childList: List<Child> = usrConfigInfo.households.flatMap { it.activeChildList }
        viewHolder.recyclerViewUnit?.setHasFixedSize(true)
        viewHolder.viewManagerUnit = LinearLayoutManager(fragment.context, LinearLayoutManager.VERTICAL, false)
        viewHolder.recyclerViewUnit?.layoutManager = viewHolder.viewManagerUnit
        viewHolder.viewAdapterunit = DashboardUnitAdapter(fragment, childList[position], listtner, sleepSessionRunningForChild)
        viewHolder.recyclerViewUnit?.adapter = viewHolder.viewAdapterunit
    }

    /**
     * Recomputed from MySingleton.usrConfigInfo on each call, so the count follows the current
     * config; it must agree with the list onBindViewHolder indexes with pos.
     */
    override fun getItemCount(): Int {
        val usrConfigInfo = MySingleton.usrConfigInfo!!
        val childList: List<Child> = usrConfigInfo.households.flatMap { it.activeChildList }
        return childList.size
    }

    /**
     * Keeps the drag handle in step with the bottom sheet: shown when fully expanded, hidden when
     * collapsed. Other states, such as dragging or settling, leave it unchanged.
     */
    private class BottomSheetStateListner(private val holer: ViewHolder) : BottomSheetBehavior.BottomSheetCallback() {

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                BottomSheetBehavior.STATE_EXPANDED -> {
                    holer.dragView!!.visibility = View.VISIBLE
                    return
                }
                BottomSheetBehavior.STATE_COLLAPSED -> {
                    holer.dragView!!.visibility = View.GONE
                }
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }

    /**
     * Feeds touches from the ll strip into a GestureDetector; a fling shows the drag handle and
     * stops the sheet from being dragged by the user.
     */
    private class CustomTouchListener(private val holer: ViewHolder, private val context: Context?) : View.OnTouchListener {

        private val gestureDetector = GestureDetector(context, GestureListener())

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            // Returns the detector's verdict, which decides whether the touch is consumed.
            return gestureDetector.onTouchEvent(event)
        }

        inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
            /**
             * Returning true for the down event lets onTouch claim the gesture, so later events of
             * the same touch keep reaching this listener.
             */
            override fun onDown(e: MotionEvent?): Boolean =
                true

            override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
                holer.dragView!!.visibility = View.VISIBLE
                holer.bottomSheetBehavior!!.isDraggable = false
                return true
            }
        }
    }

    /**
     * Swallows ACTION_MOVE by returning true without forwarding, and passes every other action,
     * including down and up, to the wrapped listener.
     */
    private class BaseSwipeListener(listener: View.OnTouchListener): View.OnTouchListener {

        val wrappedListener = listener

        override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
            return when (motionEvent?.action) {
                MotionEvent.ACTION_MOVE -> true
                else -> wrappedListener.onTouch(view, motionEvent)
            }
        }

    }

    /**
     * Switches to app bar mode: hides the inline session panel, shows the drag handle and the app
     * bar panel, and expands the sheet.
     */
    private class SwitchModeClickListener(holder: ViewHolder) : View.OnClickListener {
        private val holder = holder

        override fun onClick(view: View?) {
            holder.sleepSessionDashBoard!!.visibility = View.GONE
            holder.dragView!!.visibility = View.VISIBLE
            holder.bottomSheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
            holder.appbar_sleepSessionDashboard!!.visibility = View.VISIBLE
        }
    }

    /**
     * Undoes SwitchModeClickListener: inline panel back, app bar panel and drag handle hidden,
     * sheet collapsed.
     */
    private class AppbarExitClickListener(holder: ViewHolder) : View.OnClickListener {
        private val holder = holder

        override fun onClick(view: View?) {
            holder.sleepSessionDashBoard!!.visibility = View.VISIBLE
            holder.appbar_sleepSessionDashboard!!.visibility = View.GONE
            holder.dragView!!.visibility = View.GONE
            holder.bottomSheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * Inner so that init can reach fragment. View lookups are nullable, yet many are dereferenced
     * with !! during bind, so the row layout must contain them.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val adapter: KidDashboardAdapter get() = this@KidDashboardAdapter

        /**
         * Replaced by createRecyclerViewForKids on each bind of a child that has devices; stays
         * null otherwise.
         */
        var viewAdapterunit: DashboardUnitAdapter? = null
        var viewManagerUnit: RecyclerView.LayoutManager? = null

        private val bottomSheetStateListner = BottomSheetStateListner(this)

        var childNameSpinner: Spinner? = view.findViewById(R.id.name_spinner)
        var spinnerDropdownImg: ImageView? = view.findViewById(R.id.spinnerDropdownImg)
        var nestedScrollView: NestedScrollView? = view.findViewById(R.id.nestedScrollView)
        var appbar_startSleepSessionButton: RelativeLayout? = view.findViewById(R.id.toolbar_startSleepSessionButton)
        var appbar_sleepSessionRunningLayout: LinearLayout? = view.findViewById(R.id.toolbar_sleepSessionRunningLayout)
        var appbar_resumePauseSessionBtn: LinearLayout? = view.findViewById(R.id.toolbar_resumePauseSessionBtn)
        var appbar_resumePauseSessionImg: ImageView? = view.findViewById(R.id.toolbar_pauseResumeImg)
        var appbar_stopSessionBtn: LinearLayout? = view.findViewById(R.id.toolbar_stopSessionBtn)
        var appbar_editSessionBtn: LinearLayout? = view.findViewById(R.id.toolbar_editSessionBtn)
        var appbar_chronometer: Chronometer? = view.findViewById(R.id.toolbar_cmTimer)
        var appbar_sleepSessionDashboard: RelativeLayout? = view.findViewById(R.id.toolbar_sleepSessionDashboard)
        var appbar_exitImg: ImageView? = view.findViewById(R.id.iv_exit)



        /**
         * BottomSheetBehavior.from throws if fl_start_session carries no bottom sheet behavior in
         * its layout params, so the layout must give it one.
         */
        var bottomSheetBehavior: BottomSheetBehavior<FrameLayout>? = BottomSheetBehavior.from(view.findViewById<FrameLayout>(
            R.id.fl_start_session))
        var dragView: LinearLayout? = view.findViewById(R.id.dragView)
        var ll: LinearLayout? = view.findViewById(R.id.ll)
        var frameLayout: FrameLayout? = view.findViewById(R.id.fl_start_session)
        var linearLayoutAddUnit: LinearLayout? = view.findViewById(R.id.ll_add_unit)
        var linearLayoutUnits: LinearLayout? = view.findViewById(R.id.ll_units)
        var recyclerViewUnit: RecyclerView? = view.findViewById(R.id.rv_units)
        var sleepSessionDashBoard: RelativeLayout? = view.findViewById(R.id.sleepSessionDashboard)
        var startSleepSessionButton: RelativeLayout? = view.findViewById(R.id.startSleepSessionButton)
        var sleepSessionRunningLayout: LinearLayout? = view.findViewById(R.id.sleepSessionRunningLayout)
        var resumePauseSessionBtn: LinearLayout? = view.findViewById(R.id.resumePauseSessionBtn)
        var resumePauseSessionImg: ImageView? = view.findViewById(R.id.pauseResumeImg)
        var resumePauseSessionTxt: TextView? = view.findViewById(R.id.pauseResumeTxt)
        var stopSessionBtn: LinearLayout? = view.findViewById(R.id.stopSessionBtn)
        var editSessionBtn: LinearLayout? = view.findViewById(R.id.editSessionBtn)
        var textViewTemperature: TextView? = view.findViewById(R.id.tv_temperature)
        var imageViewCam: RelativeLayout? = view.findViewById(R.id.iv_cam)
        var textViewCam: TextView? = view.findViewById(R.id.tv_cam)
        var imageViewCamImg: ImageView? = view.findViewById(R.id.iv_cam_img)
        var imageViewSpeaker: RelativeLayout? = view.findViewById(R.id.iv_speaker)
        var textViewSpeaker: TextView? = view.findViewById(R.id.tv_audio)
        var imageViewSpeakerImg: ImageView? = view.findViewById(R.id.iv_speaker_img)
        var imageViewMap: RelativeLayout? = view.findViewById(R.id.iv_map)
        var textViewMap: TextView? = view.findViewById(R.id.tv_gps)
        var imageViewMapImg: ImageView? = view.findViewById(R.id.iv_map_img)
        var chronometer: Chronometer? = view.findViewById(R.id.cmTimer)
        var imageViewEmoji: ImageView? = view.findViewById(R.id.iv_emoji)
        var sleepSessionTimelineList: ListView? = view.findViewById(R.id.list)
        var showNotificationSettingsImage: ImageView? = view.findViewById(R.id.showNotificationSettingsImg)
        var notificationSettingsLayout: LinearLayout? = view.findViewById(R.id.notification_settings_layout)
        var movementSeekBar: VerticalRangeSeekBar? = view.findViewById(R.id.movement_range_seek_bar)
        var soundSeekBar: VerticalRangeSeekBar? = view.findViewById(R.id.sound_range_seek_bar)
        var temperatureSeekBar: VerticalRangeSeekBar? = view.findViewById(R.id.temperature_range_seek_bar)
        var movementSeekBarText: TextView? = view.findViewById(R.id.movement_seek_bar_text)
        var soundSeekBarText: TextView? = view.findViewById(R.id.sound_seek_bar_text)
        var temperatureSeekBarFirstText: TextView? = view.findViewById(R.id.temperature_seek_bar_text_first)
        var temperatureSeekBarSecondText: TextView? = view.findViewById(R.id.temperature_seek_bar_text_second)
        var movementNotificationButton: RelativeLayout? = view.findViewById(R.id.movementNotificationBtn)
        var soundNotificationButton: RelativeLayout? = view.findViewById(R.id.soundNotificationBtn)
        var temperatureNotificationButton: RelativeLayout? = view.findViewById(R.id.temperatureNotificationBtn)

        var movementNotificationImage: ImageView? = view.findViewById(R.id.iv_movement_notification)
        var soundNotificationImage: ImageView? = view.findViewById(R.id.iv_sound_notification)
        var temperatureNotificationImage: ImageView? = view.findViewById(R.id.iv_temperature_notification)

        var statsImageView: ImageView? = view.findViewById(R.id.iv_stats)
        var imageViewSleepCoach: ImageView? = view.findViewById(R.id.iv_sleep_coach)
        var noActiveSleepSessionTextView: TextView? = view.findViewById(R.id.tv_no_sleep_session_active)
        var deviceStatusTextView: TextView? = view.findViewById(R.id.devicesStatusText)
        var sleepSessionStatusTextView: TextView? = view.findViewById(R.id.sleepSessionStatusText)

        /**
         * These listeners depend only on the holder, not on pos, so they are attached once when
         * the holder is created rather than on each bind. ll and switchModeLayout must exist in
         * the layout, as both are used without a null check.
         */
        init {
            bottomSheetBehavior?.addBottomSheetCallback(bottomSheetStateListner)
            val touchListner: View.OnTouchListener = CustomTouchListener(this, fragment.context)
            // The swipe wrapper sits in front of the gesture listener, so the detector never
            // receives move events.
            val baseSwipeListner = BaseSwipeListener(touchListner)
            ll!!.setOnTouchListener(baseSwipeListner)
            appbar_exitImg?.setOnClickListener(AppbarExitClickListener(this))

            val switchModeLayout = view.findViewById<LinearLayout>(R.id.switchModeLayout)
            switchModeLayout.setOnClickListener(SwitchModeClickListener(this))
        }
    }

    /**
     * Runs as the last step of the first-bind animation. Only in tutorial mode and when no
     * household has any device does it point the user to the add-unit area.
     */
    fun checkIsTutorial(viewHolder: ViewHolder, pos: Int) {
        val usrConfigInfo = MySingleton.usrConfigInfo!!
        val deviceList: List<Device> = usrConfigInfo.households.flatMap { it.deviceList }
        if (MySingleton.isTutorial && deviceList.isEmpty()) {
            // Without fine location access it shows the location dialog, hides the unit list and
            // leaves a callback on the fragment; when the fragment calls onCompleted the list
            // returns and the tooltip appears.
            if (!PermissionsUtil.checkEnabledAccessFineLocation(fragment.requireContext())) {
                UIHelper.showErrorDialogLocationServicesDisabled(fragment.mainActivity!!)
                viewHolder.linearLayoutUnits?.visibility = View.INVISIBLE
                fragment.requestPermissionCallback =
                    object: RequestPermissionCallback {
                        override fun onCompleted() {
                            viewHolder.linearLayoutUnits?.visibility = View.VISIBLE
                            showToolTipMsg(viewHolder, pos, fragment.getString(R.string.if_you_want_to_monitor_child_sleep_using_device_add_it_here), viewHolder.linearLayoutAddUnit!!)
                        }

                    }
            } else {
                viewHolder.linearLayoutUnits?.visibility = View.VISIBLE
                showToolTipMsg(viewHolder, pos, fragment.getString(R.string.if_you_want_to_monitor_child_sleep_using_device_add_it_here), viewHolder.linearLayoutAddUnit!!)
            }
        }
    }

    /**
     * Tints the arrow drawable with the button colour so it matches the tooltip background, then
     * shows a cancelable tooltip anchored to anchorView. The drawable lookup must succeed, as it
     * is dereferenced with !!.
     */
    private fun showToolTipMsg(holder: ViewHolder, pos: Int, strMsg: String, anchorView: View) {
        val drawable =
            AppCompatResources.getDrawable(fragment.requireContext(), R.mipmap.shape_up)
        // wrap the drawable and tint it
        drawable.let {
            val wrapDrawable = DrawableCompat.wrap(it!!)
            DrawableCompat.setTint(wrapDrawable,fragment.resources.getColor(R.color.colorButton,fragment.requireContext().theme))
            Tooltip.Builder(anchorView)
                .setText(strMsg)
                .setCancelable(true)
                .setTextAppearance(R.style.tooltip_text_appearance) // sets your custom text appearance to the textView.
                .setPadding(40)
                .setBackgroundColor(fragment.resources.getColor(R.color.colorButton,fragment.requireContext().theme)) // sets background color
                .setCornerRadius(20f) // sets corner radius
                .setArrow(wrapDrawable)
                .show()
        }

    }

    /**
     * Fades in the temperature and unit areas, then a self-reposting Runnable reveals speaker, map
     * and camera, slides in the session sheet and finally runs the tutorial check. With T =
     * DASHBOARD_ANIMATION_TIMER_TIME the steps fire at T, 2T, 3T, 4T and 6T after the call,
     * because step 4 waits 2T.
     */
    private fun startAnimation(holder: ViewHolder, pos: Int) {
        var count = 0;
        val fadeIn: Animation = AlphaAnimation(0.0f, 1.0f)

        val animeSet = AnimationSet(false)
        animeSet.addAnimation(fadeIn)
        animeSet.duration = 100
        holder.textViewTemperature?.startAnimation(animeSet)
        animeSet.duration = 1500
        holder.linearLayoutAddUnit?.startAnimation(animeSet)
        holder.linearLayoutUnits?.startAnimation(animeSet)
        // Handler() binds to the calling thread's Looper, the main thread during binding.
        val handler = Handler()
        handler.postDelayed(object:Runnable{
            override fun run() {
                // count rises before the attachment check, and returning there posts nothing
                // further, so a detached fragment ends the sequence.
                count++
                if (fragment.context == null) return
                when (count) {
                    1 -> {
                        holder.imageViewSpeaker?.visibility = View.VISIBLE
                        val animationSet = AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.slide_down_animation_1)
                        holder.imageViewSpeaker?.startAnimation(animationSet)
                        handler.postDelayed(this, ConstantValue.DASHBOARD_ANIMATION_TIMER_TIME)
                    }
                    2 -> {
                        holder.imageViewMap?.visibility = View.VISIBLE
                        val animationSet = AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.slide_down_animation_2)
                        holder.imageViewMap?.startAnimation(animationSet)
                        handler.postDelayed(this, ConstantValue.DASHBOARD_ANIMATION_TIMER_TIME)
                    }
                    3 -> {
                        holder.imageViewCam?.visibility = View.VISIBLE
                        val animationSet =
                            AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.slide_down_animation)
                        holder.imageViewCam?.startAnimation(animationSet)
                        handler.postDelayed(this, ConstantValue.DASHBOARD_ANIMATION_TIMER_TIME)
                    }
                    // The sheet is made visible before its slide-in starts; the next step waits
                    // twice as long.
                    4 -> {
                        holder.frameLayout?.visibility = View.VISIBLE
                        animatEndSessionButton(holder, pos)
                        handler.postDelayed(this, ConstantValue.DASHBOARD_ANIMATION_TIMER_TIME * 2)
                    }
                    5 -> {
                        // Last step; nothing is reposted, so the sequence stops here.
                        checkIsTutorial(holder, pos)
                    }
                }
            }

        }, ConstantValue.DASHBOARD_ANIMATION_TIMER_TIME)
    }

    /**
     * Slides the session sheet in from the bottom; does nothing once the fragment has no context.
     */
    fun animatEndSessionButton(viewHolder: ViewHolder, pos: Int) {
        if (fragment.context != null) {
            val animationSet =
                AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.from_buttom)
            viewHolder.frameLayout?.startAnimation(animationSet)
        }
    }

    /**
     * Rebinds every row, recomputing the child list, sessions and buttons from the current config.
     */
    fun refresh() {
        notifyDataSetChanged()
    }

    companion object {
        /**
         * Writes the household through CacheUtil asynchronously. Success and failure are only
         * logged, so the UI is not told of a failed save.
         */
        fun updateHousehold(household: Household, context: Context) {
            CacheUtil.updateHousehold(
                context,
                household,
                object : AWSDynamoDBAsyncUpdateCallback {
                    override fun onCompleted() {
                        Log.d("KidDashboardAdapter", "Household updated")
                    }

                    override fun onFailure(exception: Exception) {
                        Log.e("KidDashboardAdapter", "Could not update household: " + exception.message, exception)
                    }
                })
        }

        /**
         * Single-value bars use only the left thumb; disabling also swaps its drawable to the
         * inactive circle.
         */
        fun disableSingleSeekBar(seekBar: VerticalRangeSeekBar) {
            seekBar.isEnabled = false
            seekBar.leftSeekBar.thumbDrawableId =
                R.drawable.seekbar_indicator_circle_inactivated
        }

        /**
         * The temperature bar uses both thumbs, so both drawables change.
         */
        fun disableRangeSeekBar(seekBar: VerticalRangeSeekBar) {
            seekBar.isEnabled = false
            seekBar.leftSeekBar.thumbDrawableId =
                R.drawable.seekbar_indicator_circle_inactivated
            seekBar.rightSeekBar.thumbDrawableId =
                R.drawable.seekbar_indicator_circle_inactivated
        }

        /**
         * Reverses disableSingleSeekBar: enabled again, with the active thumb drawable.
         */
        fun enableSingleSeekBar(seekBar: VerticalRangeSeekBar) {
            seekBar.isEnabled = true
            seekBar.leftSeekBar.thumbDrawableId =
                R.drawable.seekbar_indicator_circle
        }

        /**
         * Reverses disableRangeSeekBar for both thumbs.
         */
        fun enableRangeSeekBar(seekBar: VerticalRangeSeekBar) {
            seekBar.isEnabled = true
            seekBar.leftSeekBar.thumbDrawableId =
                R.drawable.seekbar_indicator_circle
            seekBar.rightSeekBar.thumbDrawableId =
                R.drawable.seekbar_indicator_circle
        }
    }
}
