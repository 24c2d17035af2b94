/*
 * Shows one child's growth measurements, either as a chart of length or weight in SI or US
 * imperial units, or as an editable list. The children are the active children of all households
 * in MySingleton, flattened into one list, and MySingleton.selectedChildPosition indexes into it.
 * fetchNewEvents loads the child's GROWTH events asynchronously into userEvents, rebuilds the list
 * adapter and calls updateChart; adding a value through AddModifyGrowthValueActivity triggers a
 * refetch, while deleting a value updates userEvents and the views locally. A child without a
 * gender gets a gender dialog before a chart type is applied or its events are fetched after a
 * spinner change.
 */
package garlatec.parvel2app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.gson.Gson
import com.tooltip.Tooltip
import java.util.Locale
import garlatec.parvel2app.activity.AddModifyGrowthValueActivity
import garlatec.parvel2app.activity.MainActivity
import garlatec.parvel2app.adapter.GrowthListAdapter
import garlatec.parvel2app.constant.ConstantValue
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.GrowthType
import garlatec.parvel2app.dataobjects.UserEventType
import garlatec.parvel2app.dataobjects.room.UserEventRoom
import garlatec.parvel2app.dataobjects.userEvents.GrowthEvent
import garlatec.parvel2app.model.GrowthMeasurementListItem
import garlatec.parvel2app.model.sleeptimeline.EventDeleteCallback
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.ChartUtil
import garlatec.parvel2app.utils.MetricSystem.Companion.LocaleMetric
import garlatec.parvel2app.utils.UIHelper
import garlatec.parvel2app.utils.UserEventsUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback

/**
 * Holds the view state: the selected growth type and unit system drive updateChart, and userEvents
 * is the one cache shared by the list, the chart and the delete flow.
 */
class GrowthFragment : Fragment() {
    /**
     * Set in onAttach and later used to show the delete confirmation through its fragment manager.
     */
    var mainActivity: MainActivity? = null

    lateinit var spinner: Spinner
    lateinit var growthEventListView: ListView
    lateinit var listLayout: LinearLayout
    lateinit var chartLayout: LinearLayout
    lateinit var progressBar: ProgressBar
    lateinit var addGrowthValueBtn: RelativeLayout
    lateinit var btnSI: Button
    lateinit var btnImperial: Button

    private lateinit var chart: LineChart
    /**
     * Flattened active children of every household, in household order; spinner positions and
     * MySingleton.selectedChildPosition both index into this list.
     */
    private lateinit var list: List<Child>

    private var selectedGrowthType = GrowthType.Length
    private var selectedMetricSystem = LocaleMetric.SI
    /**
     * Remembers which chart type was tapped while the gender dialog is open, so that
     * selectGenderDialogCallbackGrowthTypeChanged can apply it on confirm.
     */
    var pendingSelectedGrowthType = selectedGrowthType
    /**
     * Raw stored rows for the selected child; each row's eventData is JSON that is parsed into a
     * GrowthEvent when the list or chart is rebuilt.
     */
    lateinit var userEvents: List<UserEventRoom>

    /**
     * Matched in onActivityResult to recognise the return from the add-value screen.
     */
    val GROWTH_VALUE_ADDED_REQUEST_CODE = 313

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Assigned first so that updateChart or the delete flow can read it before any fetch
        // finishes, without hitting an uninitialised lateinit.
        userEvents = listOf()

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_growth, container, false)

        list = MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }
        // Clamps a stored position that no longer fits the current child list, for example
        // position 4 when only 3 children remain, back to the first child.
        if (!list.indices.contains(MySingleton.selectedChildPosition)) {
            MySingleton.selectedChildPosition = 0
        }

        chart = view.findViewById(R.id.chart)
        var spinnerDropdownImg: ImageView? = view.findViewById(R.id.spinnerDropdownImg)
        spinner = view.findViewById<Spinner>(R.id.name_spinner)
        val toggleGroup1 = view.findViewById<MaterialButtonToggleGroup>(R.id.toggleGroup1)
        // Unit toggle: only the checked event matters, so the matching uncheck event for the other
        // button is ignored, and each switch redraws the chart in the new units.
        toggleGroup1.addOnButtonCheckedListener(object: MaterialButtonToggleGroup.OnButtonCheckedListener {
            override fun onButtonChecked(
                group: MaterialButtonToggleGroup?,
                checkedId: Int,
                isChecked: Boolean
            ) {
                if (checkedId == R.id.btnSI && isChecked) {
                    selectedMetricSystem = LocaleMetric.SI
                    updateChart()
                } else if (checkedId == R.id.btnImperial && isChecked) {
                    selectedMetricSystem = LocaleMetric.IMPERIAL_US
                    updateChart()
                }
            }
        })
        btnSI = view.findViewById(R.id.btnSI)
        btnImperial = view.findViewById(R.id.btnImperial)
        val toggleGroup = view.findViewById<MaterialButtonToggleGroup>(R.id.toggleGroup)
        // Chart-type toggle: Length and Weight relabel the unit buttons, show the chart and redraw
        // it, while btnData only swaps to the list. A child without a gender gets the gender
        // dialog first, and the tapped type is parked in pendingSelectedGrowthType.
        toggleGroup.addOnButtonCheckedListener(object: MaterialButtonToggleGroup.OnButtonCheckedListener {
            override fun onButtonChecked(
                group: MaterialButtonToggleGroup?,
                checkedId: Int,
                isChecked: Boolean
            ) {
                if (checkedId == R.id.btnGrowthTypeLength && isChecked) {
                    if (list[MySingleton.selectedChildPosition].gender == null) {
                        pendingSelectedGrowthType = GrowthType.Length
                        UIHelper.showSelectGenderDialog(
                            requireContext(),
                            list[MySingleton.selectedChildPosition],
                            selectGenderDialogCallbackGrowthTypeChanged
                        )
                    } else {
                        btnSI.text = getString(R.string.centimeter_short)
                        btnImperial.text = getString(R.string.foot_inches_short)

                        selectedGrowthType = GrowthType.Length
                        listLayout.visibility = View.GONE
                        chartLayout.visibility = View.VISIBLE
                        updateChart()
                    }
                } else if(checkedId == R.id.btnGrowthTypeWeight && isChecked) {
                    if (list[MySingleton.selectedChildPosition].gender == null) {
                        pendingSelectedGrowthType = GrowthType.Weight
                        UIHelper.showSelectGenderDialog(
                            requireContext(),
                            list[MySingleton.selectedChildPosition],
                            selectGenderDialogCallbackGrowthTypeChanged
                        )
                    } else {
                        btnSI.text = getString(R.string.kilograms_short)
                        btnImperial.text = getString(R.string.pound_short)

                        selectedGrowthType = GrowthType.Weight
                        listLayout.visibility = View.GONE
                        chartLayout.visibility = View.VISIBLE
                        updateChart()
                    }
                } else if (checkedId == R.id.btnData && isChecked) {
                    listLayout.visibility = View.VISIBLE
                    chartLayout.visibility = View.GONE
                }
            }
        })
        growthEventListView = view.findViewById(R.id.list)
        listLayout = view.findViewById(R.id.listLayout)
        chartLayout = view.findViewById(R.id.chartLayout)
        progressBar = view.findViewById(R.id.progress_fetching)
        addGrowthValueBtn = view.findViewById(R.id.add_growth_value_rl)
        // Passes the selected child's position to the add screen; a RESULT_OK return is handled in
        // onActivityResult with a refetch.
        addGrowthValueBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val i =
                    Intent(requireContext(), AddModifyGrowthValueActivity::class.java)
                i.putExtra(ConstantValue.POSIOTION, MySingleton.selectedChildPosition)
                startActivityForResult(i, GROWTH_VALUE_ADDED_REQUEST_CODE)
            }
        })

        // With one child or none there is nothing to choose, so the dropdown arrow is hidden;
        // otherwise tapping the arrow opens the spinner.
        if (list.size <= 1)
            spinnerDropdownImg?.visibility = View.GONE
        else {
            spinnerDropdownImg?.visibility = View.VISIBLE
            spinnerDropdownImg?.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View) {
                    spinner.performClick()
                }
            })
        }

        if (context != null) {
            // Names are mapped in list order, so a spinner position is the same index as in list.
            spinner.adapter = context?.let {
                ArrayAdapter(
                    it,
                    R.layout.child_name_row, list.map { it.name })
            }
            spinner.onItemSelectedListener = spinnerItemSelectedListener
            // The listener ignores a selection equal to the stored position, so this initial
            // selection does not fetch; the explicit fetchNewEvents call below loads the first
            // data.
            spinner.setSelection(MySingleton.selectedChildPosition)
            fetchNewEvents()
        }

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host must be MainActivity; the cast throws for any other activity.
        mainActivity = context as MainActivity

        // With no active children there is nothing to show, so the user is sent to LoginActivity
        // and the host activity is finished.
        if (MySingleton.usrConfigInfo?.households?.flatMap { it.activeChildList }.isNullOrEmpty()) {
            startActivity(Intent(context, LoginActivity::class.java))
            this.mainActivity?.finish()
        }
    }

    /**
     * Parses every cached row into a GrowthEvent and sorts oldest first by dateOfMeasure before
     * handing them, with the selected child, type and unit system, to ChartUtil. With an empty
     * cache the chart is drawn with no measurements.
     */
    fun updateChart() {
        val gson = Gson()
        val growthEvents = userEvents.map {
            gson.fromJson(it.eventData, GrowthEvent::class.java)
        }.sortedBy { it.dateOfMeasure }

        ChartUtil.drawGrowthChart(
            requireContext(),
            chart,
            list[MySingleton.selectedChildPosition],
            selectedGrowthType,
            growthEvents,
            selectedMetricSystem
        )
    }

    /**
     * Confirming applies the parked chart type exactly as the toggle branch would have done
     * without a dialog.
     */
    private val selectGenderDialogCallbackGrowthTypeChanged = object : DialogCallback {
        override fun onDialogConfirm(view: View) {
            if (pendingSelectedGrowthType == GrowthType.Length) {
                btnSI.text = getString(R.string.centimeter_short)
                btnImperial.text = getString(R.string.foot_inches_short)

                selectedGrowthType = GrowthType.Length
                listLayout.visibility = View.GONE
                chartLayout.visibility = View.VISIBLE
                updateChart()
            } else if (pendingSelectedGrowthType == GrowthType.Weight) {
                btnSI.text = getString(R.string.kilograms_short)
                btnImperial.text = getString(R.string.pound_short)

                selectedGrowthType = GrowthType.Weight
                listLayout.visibility = View.GONE
                chartLayout.visibility = View.VISIBLE
                updateChart()
            }
        }

        // Checking btnData makes the toggle listener show the list, so the chart is never shown
        // for a child who still has no gender.
        override fun onDialogDismiss(view: View?) {
            val toggleGroup = this@GrowthFragment.view?.findViewById<MaterialButtonToggleGroup>(R.id.toggleGroup)
            toggleGroup?.check(R.id.btnData)
        }
    }

    /**
     * Used when the spinner selects a child without a gender; confirming fetches the new child's
     * events.
     */
    private val selectGenderDialogCallbackChildChanged = object : DialogCallback {
        override fun onDialogConfirm(view: View) {
            fetchNewEvents()
        }

        override fun onDialogDismiss(view: View?) {
            // Dismissing the gender dialog falls back to child 0. Because the stored position is
            // already 0, the resulting onItemSelected call does not fetch again, so the events
            // are fetched here.
            MySingleton.selectedChildPosition = 0
            spinner.setSelection(MySingleton.selectedChildPosition)
            fetchNewEvents()
        }
    }

    /**
     * Builds a cancelable tooltip under anchorView whose arrow drawable is tinted with colorButton
     * so that it matches the tooltip background.
     */
    private fun showToolTipMsg(strMsg: String, anchorView: View) {
        val front =
            AppCompatResources.getDrawable(requireContext(), R.mipmap.shape_up)
        val wrap = DrawableCompat.wrap(front!!)
        DrawableCompat.setTint(
            wrap,
            resources.getColor(R.color.colorButton, requireContext().theme)
        )
        val builder: Tooltip.Builder = Tooltip.Builder(anchorView)
            .setText(strMsg)
            .setCancelable(true)
            .setTextAppearance(R.style.tooltip_text_appearance)
            .setPadding(40)
            .setBackgroundColor(
                resources.getColor(
                    R.color.colorButton,
                    requireContext().theme
                )
            )
            .setCornerRadius(20f)
        builder.setArrow(wrap)
        builder.show()
    }

    /**
     * Queries GROWTH events for the child at the current selected position; both callbacks check
     * context because the answer can arrive after the fragment has been detached, and
     * requireContext would then throw.
     */
    fun fetchNewEvents() {
        UserEventsUtil.getEventsOfType(requireContext(), list[MySingleton.selectedChildPosition], UserEventType.GROWTH, object : AWSDynamoDBAsyncFetchCallback<List<UserEventRoom>> {
            override fun onSuccessful(result: List<UserEventRoom>?) {
                if (result != null) {
                    if (context == null) {
                        // Abort. Fragment is probably stopped
                        return
                    }
                    // The progress bar is hidden on a non-null success or a failure. On a null
                    // result it keeps its current visibility.
                    progressBar.visibility = View.GONE
                    userEvents = result
                    // This local list shadows the children field; it holds list items sorted
                    // newest first, while the chart draws them oldest first, and each item carries
                    // deleteCallback so that a row can start deletion.
                    val list = userEvents.map { GrowthMeasurementListItem(requireContext(), it.eventId, it, deleteCallback, isInEditMode = true) }.sortedByDescending { it.growthEvent.dateOfMeasure }
                    growthEventListView.adapter = GrowthListAdapter(requireContext(), list.toMutableList())
                    updateChart()

                    // The tutorial tooltip points at the add button only when this child has no
                    // growth values yet.
                    if (list.isEmpty() && MySingleton.isTutorial) {
                        showToolTipMsg(getString(R.string.record_your_childs_growth_and_follow_childs_development),
                            addGrowthValueBtn)
                    }
                }
            }

            override fun onFailure(exception: Exception) {
                Log.e(tag, "Could not fetch GROWTH userEvents!", exception)
                // The cached events are cleared, and the list and chart are redrawn empty.
                userEvents = listOf()
                // The cache is cleared even when the fragment is gone, so a later updateChart
                // cannot draw stale events.
                if (context == null) {
                    // Abort. Fragment is probably stopped
                    return
                }
                progressBar.visibility = View.GONE
                growthEventListView.adapter = GrowthListAdapter(requireContext(), mutableListOf())
                updateChart()
            }
        })
    }

    /**
     * Acts only when the position really changes, which also filters out the repeated callbacks
     * from setSelection. It rereads the children from MySingleton, stores the new position and
     * either fetches or asks for a gender first.
     */
    private val spinnerItemSelectedListener = object: AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            if (MySingleton.selectedChildPosition != position) {
                list = MySingleton.usrConfigInfo!!.households.flatMap { it.activeChildList }
                MySingleton.selectedChildPosition = position

                // A child without a gender needs the gender dialog before the events are fetched.
                if (list[MySingleton.selectedChildPosition].gender != null) {
                    fetchNewEvents()
                } else {
                    UIHelper.showSelectGenderDialog(
                        requireContext(),
                        list[MySingleton.selectedChildPosition],
                        selectGenderDialogCallbackChildChanged
                    )
                }
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) { }
    }

    /**
     * Row delete handler: shows a confirmation dialog and, on confirm, removes the event locally
     * and queues its deletion instead of refetching.
     */
    val deleteCallback = object : EventDeleteCallback {
        override fun onEventDelete(eventId: String) {
            val deleteCallback = this // the property cannot be read inside its own initializer
            val deleteBottomSheetDialogFragment = CustomDialog()
            deleteBottomSheetDialogFragment.setConfirmButtonText(getString(R.string.delete))
            deleteBottomSheetDialogFragment.setDismissButtonText(getString(R.string.cancel))
            deleteBottomSheetDialogFragment.setErrorTitle(getString(R.string.delete) + ' ' + getString(
                R.string.value))
            deleteBottomSheetDialogFragment.setErrorMessage(
                getString(
                    R.string.are_you_sure_you_want_to_perform_action_cannot_be_undone,
                    getString(R.string.delete).lowercase(Locale.ROOT) + ' ' + getString(R.string.value).lowercase(Locale.ROOT)
                )
            )
            deleteBottomSheetDialogFragment.setDialogCallback(object : DialogCallback {
                override fun onDialogConfirm(view: View) {
                    // singleOrNull matches only when exactly one cached row has this id; with none
                    // or several, nothing is removed but the dialog is still dismissed.
                    userEvents.singleOrNull { it.eventId == eventId }?.also {
                        // Rebuilding from the filtered cache keeps the list, the chart and later
                        // deletes consistent without a new fetch.
                        userEvents = userEvents.filter { it.eventId != eventId }
                        // Set for deletion on AWS.
                        it.entryTimeStamp = Config.getStandardTimeUTCString()
                        // With isSynchronized false and isDeleted true, the row is left for the
                        // sync logic to remove remotely; the fresh timestamp marks when the change
                        // was made.
                        it.isSynchronized = false
                        it.isDeleted = true;

                        // Rebuilt with the same newest-first ordering and edit mode as in
                        // fetchNewEvents, so the list looks the same after a delete.
                        val list = userEvents.map { GrowthMeasurementListItem(requireContext(), it.eventId, it, deleteCallback, isInEditMode = true) }.sortedByDescending { it.growthEvent.dateOfMeasure }
                        growthEventListView.adapter = GrowthListAdapter(requireContext(), list.toMutableList())
                        // The deleted row is logged under the first household, whichever household
                        // the child belongs to.
                        UserEventsUtil.logNewOrUpdateUserEvent(requireContext(), it, MySingleton.usrConfigInfo!!.households.first())
                        updateChart()

                    }
                    deleteBottomSheetDialogFragment.dismiss()
                }

                override fun onDialogDismiss(view: View?) {
                    deleteBottomSheetDialogFragment.dismiss()
                }
            })
            // Depends on mainActivity having been set in onAttach; the tag identifies the dialog
            // in the host's fragment manager.
            deleteBottomSheetDialogFragment.show(mainActivity!!.supportFragmentManager, "delete_value")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a saved value (RESULT_OK) triggers a refetch. The progress bar stays visible until
        // the fetch succeeds or fails.
        if (requestCode == GROWTH_VALUE_ADDED_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The bar is shown before fetching and is hidden again by fetchNewEvents on a non-null
            // success or on a failure.
            progressBar.visibility = View.VISIBLE
            fetchNewEvents()
        }
    }
}
