/*
 * Robolectric tests for the Growth tab and for logging measurements, starting from the no-account
 * start with one child. startMain sets the child's gender and birth date in the cached household
 * before MainActivity is built, and openGrowthTab reaches the fragment through the
 * NavHostFragment. Events are written through UserEventsUtil into Room, read back on a worker
 * thread, and checked against the fragment's chart data sets and list adapter. MySingleton keeps
 * the config, the database, the selected child and the tutorial flag between tests, so logOut
 * resets them after each one. Clicks post work to the main looper, so idle() runs that work before
 * each assertion.
 */
package garlatec.parvel2app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.NavHostFragment
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.LineDataSet
import com.google.android.material.button.MaterialButtonToggleGroup
import com.amazonaws.mobile.client.AWSMobileClient
import com.google.gson.Gson
import garlatec.parvel2app.activity.AddModifyGrowthValueActivity
import garlatec.parvel2app.activity.MainActivity
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.GrowthType
import garlatec.parvel2app.dataobjects.UserEvent
import garlatec.parvel2app.dataobjects.UserEventType
import garlatec.parvel2app.dataobjects.room.UserEventRoom
import garlatec.parvel2app.dataobjects.userEvents.GrowthEvent
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.MetricSystem
import garlatec.parvel2app.utils.UserEventsUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback
import garlatec.parvel2app.utils.aws.AWSDynamoDBUserConfigInfoCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.UUID
import kotlin.concurrent.thread

/**
 * The Growth tab of MainActivity and logging a measurement with AddModifyGrowthValueActivity,
 * from the app's start with the temporary (no-account) user.
 */
@RunWith(RobolectricTestRunner::class)
class GrowthTest {
    /**
     * The Robolectric application; the cache, Room and string lookups all use it.
     */
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Captured when the test object is built, before any activity replaces it, so logOut can put
     * it back.
     */
    private val handler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun logOut() {
        // MainActivity installs its own handler.
        Thread.setDefaultUncaughtExceptionHandler(handler)
        // Resetting the singleton makes the next test start with no config, database or selection.
        // The database is closed before it is dropped so that the next test opens a new one.
        MySingleton.usrConfigInfo = null
        MySingleton.userEventsDatabase?.close()
        MySingleton.userEventsDatabase = null
        MySingleton.selectedChildPosition = 0
        MySingleton.isTutorial = false
    }

    /** The no-account start up to MainActivity with the first child, Anna, given [gender] and a birth date inside the WHO tables. */
    private fun startMain(gender: String? = "FEMALE"): MainActivity {
        // After this call the new account's config is held in MySingleton, which the next line
        // reads.
        val mainIntent = addFirstChild("Anna")
        val household = MySingleton.usrConfigInfo!!.households.first()
        // The birth date here is the zero of the chart's month axis: the first test expects
        // measurements at months 2 and 4. A null gender makes the Growth tab ask for the gender
        // first.
        household.activeChildList.single().apply { this.gender = gender; dateOfBirth = "2026-01-01T00:00:00.000Z" }
        // The changed household is written to the local cache so that MainActivity reads the new
        // gender and birth date. onFailure rethrows, so a cache write that fails also fails the
        // test.
        CacheUtil.updateHousehold(context, household, object : AWSDynamoDBAsyncUpdateCallback {
            override fun onCompleted() {}
            override fun onFailure(exception: Exception) = throw exception
        })
        // MainActivity with its service bound, once the service's startup fetch of the config has replaced the app's copy
        return garlatec.parvel2app.startMain(mainIntent).first
    }

    private fun openGrowthTab(main: MainActivity): GrowthFragment {
        // Tapping the bottom-navigation item starts the navigation, and idle lets it finish before
        // the fragment is looked up.
        main.findViewById<View>(R.id.growthFragment).performClick()
        idle()
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // primaryNavigationFragment is the destination now on screen; the cast fails if the
        // navigation did not reach the Growth tab.
        return host.childFragmentManager.primaryNavigationFragment as GrowthFragment
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets Room's AsyncTasks finish and their results reach the main thread. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // check throws IllegalStateException that names what was awaited if the condition is still
        // false when the 20000 budget runs out. The final idle runs anything that the last result
        // posted.
        check(idleUntil(20000, condition)) { "timed out waiting for $what" }
        idle()
    }

    /**
     * A Room row for one measurement, with a random id, the current UTC time, the child's id, the
     * GROWTH type and the GrowthEvent as Gson JSON.
     */
    private fun growthEvent(childId: String, type: GrowthType, value: Float, date: String) = UserEventRoom(
        UUID.randomUUID().toString(), Config.getStandardTimeUTCString(), childId, UserEventType.GROWTH.name,
        Gson().toJson(GrowthEvent(date, type.name, value)), null, false, false)

    private fun storeEvents(events: List<UserEventRoom>) {
        // The callback sets this flag, and waitFor polls it until the write has finished.
        var done = false
        UserEventsUtil.logNewOrUpdateUserEvent(context, events, MySingleton.usrConfigInfo!!.households.first(), object : AWSDynamoDBAsyncUpdateCallback {
            override fun onCompleted() { done = true }
            override fun onFailure(exception: Exception) = throw exception
        })
        waitFor("events stored") { done }
    }

    /** The GROWTH events waiting to be synced (Room refuses the main thread). */
    private fun storedGrowthEvents(childId: String): List<UserEventRoom> {
        var events = listOf<UserEventRoom>()
        // join blocks until the query has run on the worker thread, which also makes the assigned
        // list visible to the caller.
        thread { events = MySingleton.userEventsDatabase!!.userEventDao().getAllOfType(childId, UserEventType.GROWTH.name) }.join()
        return events
    }

    /** The date of [add]: the material picker, confirmed on today. */
    private fun pickToday(add: AddModifyGrowthValueActivity) {
        // Tapping the date text opens the picker under the tag "pickerDialog". Its confirm button
        // accepts the date the picker already has selected.
        add.findViewById<View>(R.id.recordDateTv).performClick()
        idle()
        val picker = add.supportFragmentManager.findFragmentByTag("pickerDialog") as DialogFragment
        picker.requireDialog().findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
        idle()
    }

    private fun GrowthFragment.userEntries(): LineDataSet {
        val chart = requireView().findViewById<LineChart>(R.id.chart)
        // The reference curves come first and the child's own entries are the last data set.
        return chart.data!!.dataSets.last() as LineDataSet
    }

    private fun GrowthFragment.listTexts(): List<String> {
        // Each row is built with getView and no recycled view, so the texts can be read even
        // though the ListView has never been laid out.
        val adapter = growthEventListView.adapter
        return (0 until adapter.count).map {
            adapter.getView(it, null, growthEventListView).findViewById<TextView>(R.id.timelineTxt).text.toString()
        }
    }

    @Test
    fun growthTabShowsTheChildsMeasurementsOverTheWhoCurvesAndDeletes() {
        val main = startMain()
        val child = MySingleton.usrConfigInfo!!.households.first().activeChildList.first()
        storeEvents(listOf(
            growthEvent(child.id!!, GrowthType.Length, 55.0f, "2026-03-01T00:00:00.000Z"),
            growthEvent(child.id!!, GrowthType.Length, 61.5f, "2026-05-02T00:00:00.000Z"),
            growthEvent(child.id!!, GrowthType.Weight, 5.2f, "2026-03-01T00:00:00.000Z")))
        val growth = openGrowthTab(main)
        // A count of 3 means that all three stored events have reached the list adapter.
        waitFor("events shown") { growth.growthEventListView.adapter?.count == 3 }

        val spinner = growth.requireView().findViewById<Spinner>(R.id.name_spinner)
        assertEquals("Anna", spinner.selectedItem)

        // Length chart: the WHO reference lines plus the child's measurements at months 2 and 4.
        growth.requireView().findViewById<View>(R.id.btnGrowthTypeLength).performClick()
        idle()
        val chart = growth.requireView().findViewById<LineChart>(R.id.chart)
        // More than one data set means the WHO reference lines are there as well as the child's
        // line.
        assertTrue(chart.data!!.dataSets.size > 1)
        // x is the age in months since the birth date, and y is the value in centimetres.
        assertEquals(listOf(2f to 55.0f, 4f to 61.5f), growth.userEntries().entries.map { it.x to it.y })
        assertEquals("60.0", chart.axisLeft.valueFormatter.getAxisLabel(60f, chart.axisLeft))
        growth.requireView().findViewById<View>(R.id.btnImperial).performClick()
        idle()
        // Imperial units: 60 cm is 23.62 in, which is 1 foot and 11.62 in, shown to one decimal as
        // 11.6.
        assertEquals("1' 11.6\"", chart.axisLeft.valueFormatter.getAxisLabel(60f, chart.axisLeft))

        // Weight chart.
        growth.requireView().findViewById<View>(R.id.btnGrowthTypeWeight).performClick()
        idle()
        // Only the weight event is plotted here; the two length events are left out.
        assertEquals(listOf(2f to 5.2f), growth.userEntries().entries.map { it.x to it.y })

        // Data list, newest first; delete the newest.
        growth.requireView().findViewById<View>(R.id.btnData).performClick()
        idle()
        assertEquals(View.VISIBLE, growth.listLayout.visibility)
        // The list is newest first, so the later length measurement comes first. The order of the
        // other rows is not asserted, so they are compared as a set.
        assertEquals("61.5 cm", growth.listTexts().first())
        assertEquals(setOf("55.0 cm", "5.2 kg"), growth.listTexts().drop(1).toSet())
        // Row 0 is the 61.5 cm entry. Its delete button opens a confirmation dialog on the
        // activity's fragment manager under the tag "delete_value".
        val row = growth.growthEventListView.adapter.getView(0, null, growth.growthEventListView)
        row.findViewById<View>(R.id.btn_delete_event).performClick()
        idle()
        val dialog = main.supportFragmentManager.findFragmentByTag("delete_value") as DialogFragment
        dialog.requireView().findViewById<View>(R.id.btn_ok).performClick()
        idle()
        // The list shrinks at once; the Room store is checked after it.
        assertEquals(2, growth.growthEventListView.adapter.count)
        waitFor("deletion stored") { storedGrowthEvents(child.id!!).size == 2 }
        assertEquals(setOf(55.0f, 5.2f), storedGrowthEvents(child.id!!).map { Gson().fromJson(it.eventData, GrowthEvent::class.java).value }.toSet())
        // the app's start set up AWS, so the deletion reaches DynamoDB's UserEvent table
        waitFor("deletion synchronised") {
            var remote = listOf<UserEvent>()
            thread { remote = UserEventsUtil.getAllDynamoDBUserEvents(child, AWSMobileClient.getInstance().awsCredentials, AWSMobileClient.getInstance().configuration) }.join()
            // The deleted event is kept in DynamoDB with deleted set to true, so the poll looks
            // for that flag on the 61.5 value rather than for a missing row.
            remote.any { it.deleted && Gson().fromJson(it.eventData, GrowthEvent::class.java).value == 61.5f }
        }
    }

    private fun GrowthFragment.medianCurve(): List<Float> {
        val chart = requireView().findViewById<LineChart>(R.id.chart)
        // The fourth data set is read as the median line, and its first two y values are the
        // points at birth and at one month.
        return chart.data!!.dataSets[3].entries.take(2).map { it.y }
    }

    private fun savedChild(): Child {
        var config: UserConfigInfo? = null
        // The config is read back from the local cache, not from MySingleton, so the gender is
        // checked as it was saved. It is read right after the call, so the callback must run
        // during the call or the !! throws.
        CacheUtil.getLocalCachedUserConfig(context, CacheUtil.getLocalUserInfo(context), object : AWSDynamoDBUserConfigInfoCallback {
            override fun onCompleted(userConfigInfo: UserConfigInfo) { config = userConfigInfo }
            override fun onFailure(exception: Exception) = throw exception
        })
        return config!!.households.first().activeChildList.first()
    }

    @Test
    fun childWithoutGenderGetsTheGenderDialogFirstAndTheChoiceIsSaved() {
        val growth = openGrowthTab(startMain(gender = null))
        // A non-null adapter means the fetch has finished, even when there are no events.
        waitFor("events fetched") { growth.growthEventListView.adapter != null }
        growth.requireView().findViewById<View>(R.id.btnGrowthTypeWeight).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Anna", dialog.findViewById<TextView>(R.id.tv_name).text.toString())
        // Choosing "girl" closes the dialog, saves FEMALE and goes on to the weight chart.
        dialog.findViewById<View>(R.id.is_a_girl_btn).performClick()
        idle()
        assertTrue(!dialog.isShowing)
        assertEquals("FEMALE", savedChild().gender)
        // The weight chart over the girls' WHO weight table (median 3.2 kg at birth, 4.2 kg at one month).
        assertEquals(View.VISIBLE, growth.chartLayout.visibility)
        // The SI unit button shows the kilogram label, which means the weight chart is on screen.
        assertEquals(growth.getString(R.string.kilograms_short), growth.btnSI.text.toString())
        assertEquals(listOf(3.2f, 4.2f), growth.medianCurve())
    }

    @Test
    fun decliningTheGenderDialogGoesBackToTheDataList() {
        val growth = openGrowthTab(startMain(gender = null))
        waitFor("events fetched") { growth.growthEventListView.adapter != null }
        growth.requireView().findViewById<View>(R.id.btnGrowthTypeWeight).performClick()
        idle()
        // Closing the dialog without a choice must not save a gender.
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        assertEquals(R.id.btnData, growth.requireView().findViewById<MaterialButtonToggleGroup>(R.id.toggleGroup).checkedButtonId)
        assertEquals(View.VISIBLE, growth.listLayout.visibility)
        assertEquals(View.GONE, growth.chartLayout.visibility)
        assertNull(savedChild().gender)
    }

    @Test
    fun tutorialShowsTheTooltipWhenTheChildHasNoMeasurements() {
        val main = startMain()
        // The flag is set before the tab opens so that the fragment sees it; the child has no
        // measurements.
        MySingleton.isTutorial = true
        val growth = openGrowthTab(main)
        waitFor("events fetched") { growth.growthEventListView.adapter != null }
        val popup = shadowOf(context).latestPopupWindow
        assertNotNull(popup)
        assertTrue(popup.isShowing)
        // Only the popup's direct TextView children are collected, so exactly one text is
        // expected.
        val texts = (popup.contentView as ViewGroup).let { group -> (0 until group.childCount).map { group.getChildAt(it) } }
            .filterIsInstance<TextView>().map { it.text.toString() }
        assertEquals(listOf(growth.getString(R.string.record_your_childs_growth_and_follow_childs_development)), texts)
    }

    @Test
    fun loggingAMeasurementStoresOneGrowthEventPerValueInKilogramsAndTheTabShowsThem() {
        val main = startMain()
        val growth = openGrowthTab(main)
        waitFor("events fetched") { growth.growthEventListView.adapter != null }
        growth.requireView().findViewById<View>(R.id.add_growth_value_rl).performClick()
        // Robolectric only records the start of the activity for result, so the intent is taken
        // from there and the activity is built by hand.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(AddModifyGrowthValueActivity::class.java.name, started.intent.component!!.className)
        val add = Robolectric.buildActivity(AddModifyGrowthValueActivity::class.java, started.intent).setup().get()

        pickToday(add)
        assertNotNull(add.selectDate)
        // The chosen date is shown in the text field, formatted with the activity's
        // dateTimeFormat.
        assertEquals(add.dateTimeFormat.format(add.selectDate!!), add.recordDateText.text.toString())

        // Height: 60.5 cm in the height dialog.
        add.findViewById<View>(R.id.heightSelectTv).performClick()
        idle()
        val heightDialog = ShadowDialog.getLatestDialog()
        // With number_picker2 at 60 and number_picker3 at 5, the text below expects 60.5 cm.
        heightDialog.findViewById<NumberPicker>(R.id.number_picker2).value = 60
        heightDialog.findViewById<NumberPicker>(R.id.number_picker3).value = 5
        heightDialog.findViewById<View>(R.id.btn_ok_).performClick()
        idle()
        assertEquals("60.5 " + add.getString(R.string.centimeter_short), add.heightSelectTv.text.toString())

        // Weight: 12 lb.
        add.findViewById<Spinner>(R.id.weight_spinner).setSelection(1)
        idle()
        add.findViewById<EditText>(R.id.weight_et).setText("12")
        val save = add.findViewById<Button>(R.id.btn_ok)
        assertTrue(save.isEnabled)
        save.performClick()
        // Saving writes to Room in the background and then finishes the activity with RESULT_OK.
        waitFor("saved and closed") { add.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)

        val child = MySingleton.usrConfigInfo!!.households.first().activeChildList.first()
        val stored = storedGrowthEvents(child.id!!).map { Gson().fromJson(it.eventData, GrowthEvent::class.java) }
        assertEquals(2, stored.size)
        val weight = stored.single { it.growthType == GrowthType.Weight.name }
        // Weights are stored in kilograms: 12 lb divided by 2.20462 is about 5.443 kg.
        assertEquals(12f / 2.20462f, weight.value!!, 0.001f)
        assertEquals(60.5f, stored.single { it.growthType == GrowthType.Length.name }.value!!, 0.001f)
        // Both events from one save share a single measurement date.
        assertEquals(1, stored.map { it.dateOfMeasure }.distinct().size)

        // Back on the tab: the list and the weight chart show the new values.
        shadowOf(main).receiveResult(started.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        waitFor("refetched") { growth.growthEventListView.adapter.count == 2 }
        // The list rounds 5.443 kg to one decimal, giving "5.4 kg".
        assertEquals(setOf("60.5 cm", "5.4 kg"), growth.listTexts().toSet())
        growth.requireView().findViewById<View>(R.id.btnGrowthTypeWeight).performClick()
        idle()
        // The chart plots the stored kilogram value without rounding.
        assertEquals(listOf(12f / 2.20462f), growth.userEntries().entries.map { it.y })
    }

    @Test
    fun aWeightWithADecimalCommaIsSavedAndALoneSeparatorIsRefused() {
        val main = startMain()
        val growth = openGrowthTab(main)
        waitFor("events fetched") { growth.growthEventListView.adapter != null }
        growth.requireView().findViewById<View>(R.id.add_growth_value_rl).performClick()
        val add = Robolectric.buildActivity(AddModifyGrowthValueActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        pickToday(add)
        val weight = add.findViewById<EditText>(R.id.weight_et)
        val save = add.findViewById<Button>(R.id.btn_ok)
        // A lone "." is refused with an error that names the weight field, and the activity stays
        // open.
        weight.setText(".")
        save.performClick()
        idle()
        assertFalse(add.isFinishing)
        assertEquals(add.getString(R.string.invalid_information_entered, "weight"), weight.error.toString())

        // A decimal comma is accepted: "3,5" is saved as 3.5 kg.
        weight.setText("3,5")
        save.performClick()
        waitFor("saved and closed") { add.isFinishing }
        val child = MySingleton.usrConfigInfo!!.households.first().activeChildList.first()
        assertEquals(listOf(3.5f), storedGrowthEvents(child.id!!).map { Gson().fromJson(it.eventData, GrowthEvent::class.java).value })
    }

    @Test
    fun anImperialHeightJustUnderSixFeetRoundsToSixFeet() {
        // 182.8 cm is 71.97 in: rounded to one decimal, 72 in, shown as six feet.
        assertEquals("6' 0.0\"", MetricSystem.getLocaleMetricHeightString(MetricSystem.Companion.LocaleMetric.IMPERIAL_US, 182.8f))
    }
}
