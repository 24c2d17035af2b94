/*
 * Builds and styles bar and line charts for a sleep session's sound, motion and temperature
 * readings, and for a child's growth against reference curves read from raw CSV resources. Each
 * session redraw method sorts the session's entry list by x inside a lock on that list, may sum it
 * into fixed-width time buckets through getAccumulatedBarList, then sets axes, formatters,
 * description and legend and ends with invalidate(). Session x values are seconds since the
 * session start. With bucketing they become bucket indices, and XAxisFormatterWithAccumulation
 * turns them back into times. Statistics supplies the standard deviation that can raise the y-axis
 * ceiling of the bucketed bar charts.
 */
package garlatec.parvel2app.utils

import android.content.Context
import android.graphics.Color

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.opencsv.CSVParserBuilder
import com.opencsv.CSVReaderBuilder

import java.io.IOException
import java.io.InputStreamReader
import java.text.DecimalFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.math.abs
import kotlin.math.sqrt

import org.joda.time.Months

import garlatec.parvel2app.Config
import garlatec.parvel2app.R
import garlatec.parvel2app.SleepSession
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Gender
import garlatec.parvel2app.dataobjects.GrowthType
import garlatec.parvel2app.dataobjects.userEvents.GrowthEvent

class ChartUtil {

    /**
     * Everything is static, so callers use ChartUtil.redrawSoundChart(...) and the others without
     * an instance; the shared xAxisFormatter below is a single object used by all charts.
     */
    companion object {
        /**
         * Labels an x axis whose values are seconds since the session start; it reads the axis
         * maximum at label time, so axisMaximum must be set on the axis before drawing.
         */
        private val xAxisFormatter = object : ValueFormatter() {

            override fun getAxisLabel(value: Float, axis: AxisBase?): String {

                val df = DecimalFormat("#0")

                // Any value below 0.1 is labelled "0s", before the range checks, so the origin
                // keeps its label even on very short sessions.
                if (value - 0.1f < 0f) {
                    return "0s"
                }
                // The formatter needs the axis it is attached to; a null axis throws
                // NullPointerException.
                val max =
                    axis?.mAxisMaximum ?: throw NullPointerException()

                // For a range under 10 seconds only the tick at 5 gets a label ("5s") and every
                // other tick stays blank.
                if (max < 10f) {
                    if (value.toInt() == 5) {
                        return "5s"
                    }

                    return ""
                }

                // Under one minute the label is whole seconds, e.g. 42.0 gives "42s".
                if (value < 60) {
                    return "${df.format(value.toDouble())}s"
                }

                // Integer division truncates: 90.0 gives minutes = 1, and 7300.0 gives minutes =
                // 121.
                val minutes = value.toInt() / 60

                // Only above 60 minutes are hours shown, so 7300 gives "2h 1m" while exactly 3600
                // gives minutes = 60 and falls through to "60m".
                if (minutes > 60) {
                    val hours = minutes / 60

                    return "${df.format(hours.toDouble())}h ${df.format(
                        (minutes - (hours * 60)).toDouble()
                    )}m"
                }

                // The remainder keeps the fractional part of value, so 90.5 gives seconds = 30.5
                // and DecimalFormat("#0") then rounds it for display.
                val seconds = value - (minutes * 60)

                // Seconds are appended only while the axis spans less than an hour: with max 600,
                // 90 gives "1m 30s"; with max 4000 the same value gives "1m".
                if (seconds > 0f && max < 3600) {
                    return "${df.format(minutes.toDouble())}m ${df.format(
                        seconds.toDouble()
                    )}s"
                }

                return "${df.format(minutes.toDouble())}m"

            }
        }

        /**
         * Sums entries into buckets of bucketSize seconds and returns one bar per non-empty
         * bucket, with x set to the bucket index and y set to the bucket's sum. values must be
         * sorted by x, because the scan over it stops at the first entry past the current bucket.
         */
        private fun getAccumulatedBarList(
            bucketSize: Int,
            sessionStartTime: Date,
            values: List<BarEntry>
        ): ArrayList<BarEntry> {
            val c = Calendar.getInstance()
            val now = c.time.time
            // The bucket count comes from the time elapsed until now, not from the session's stop
            // time.
            val nowStamp = now - sessionStartTime.time

            val accumulatedValues = ArrayList<BarEntry>()

            // One extra bucket covers the partial bucket at the end, e.g. 600 s elapsed with
            // bucketSize 4 gives 151 buckets.
            val splits = (nowStamp / 1000 / bucketSize).toInt() + 1

            var startValue = 0f
            var endValue = bucketSize.toFloat()

            // Bucket j covers x in [j * bucketSize, (j + 1) * bucketSize); startValue and endValue
            // advance together at the end of each pass.
            for (j in 0 until splits) {
                var sum = 0f
                // Every pass rescans the list from the first entry; the early break keeps each
                // pass from reading beyond the current bucket.
                for (i in values.indices) {
                    val key = values[i].x

                    if (key >= startValue && key < endValue) {
                        sum += values[i].y
                    } else if (key > endValue) {
                        break
                    }
                }

                // Buckets whose sum is zero or less are dropped, so gaps appear as missing bars.
                // Example with bucketSize 4 and entries (1, 2), (3, 5), (9, 1): bucket 0 sums 7,
                // bucket 1 is empty, bucket 2 sums 1, and the result is (0, 7), (2, 1).
                if (sum > 0f) {
                    val mapEntry = BarEntry(j.toFloat(), sum)
                    accumulatedValues.add(mapEntry)
                }

                startValue += bucketSize
                endValue += bucketSize
            }

            return accumulatedValues
        }

        /**
         * Draws the sound bar chart for the session. growAttachedToChild controls whether a hint
         * text is shown in place of the usual empty description.
         */
        fun redrawSoundChart(
            context: Context,
            chart: BarChart,
            session: SleepSession,
            growAttachedToChild: Boolean
        ) {

            val c = Calendar.getInstance()
            val now = c.time
            var endTime = now.time
            // A stopped session is drawn up to its stop time; a running session is drawn up to the
            // current time.
            if (session.stopTime != null) {
                endTime = session.stopTime!!.time
            }
            val timeDiffSeconds = (endTime - session.startTime.time) / 1000
            var yAxisHighValue = 70f
            // Without bucketing the y axis runs from 0 to 70 and only 0 and 70 get the LOW and
            // HIGH labels.
            var yAxisFormatter: ValueFormatter = YAxisFormatterWithMaxValue(70, context)
            var xAxisFormatter: ValueFormatter =
                xAxisFormatter
            var xAxisHighValue = timeDiffSeconds.toFloat()

            // Sorting takes place under a lock on the session's own list, because
            // getAccumulatedBarList and the bar data rely on ascending x.
            synchronized(session.soundBarEntries) {
                //sort entity list by key
                if (session.soundBarEntries.size > 1) {
                    session.soundBarEntries.sortBy { it.x }
                }
            }
            // Bucketing applies once timeDiffSeconds / 0.75 exceeds 160, i.e. for sessions longer
            // than 120 seconds.
            val barEntries: ArrayList<BarEntry>
            // group the entries into buckets when there would be too many bars
            if ((timeDiffSeconds / 0.75f) > 160) {
                // Example: 600 s gives 600 / 160 = 3.75, rounded to buckets of 4 s.
                val bucketSize = Math.round(timeDiffSeconds / 160f)
                // Bucket sums are computed against session.startTime, so their x values are bucket
                // indices rather than seconds.
                barEntries = getAccumulatedBarList(bucketSize, session.startTime, session.soundBarEntries)
                xAxisFormatter =
                    XAxisFormatterWithAccumulation(
                        bucketSize
                    )
                // The axis maximum is rescaled to bucket units to match, e.g. 600 s with
                // bucketSize 4 gives 150.
                xAxisHighValue /= bucketSize
                if (barEntries.size > 0) {
                    val std = Statistics(barEntries)
                    // The ceiling rises to twice the standard deviation of the bucket sums, and
                    // only when that exceeds the default of 70; HIGH then labels the new ceiling.
                    val stdHighValue = (std.stdDev * 2).toInt()
                    if (stdHighValue > 70) {
                        yAxisHighValue = stdHighValue.toFloat()
                        yAxisFormatter =
                            YAxisFormatterWithMaxValue(
                                stdHighValue,
                                context
                            )
                    }
                }

            } else {
                // Without bucketing, raw entries are used in a new list, so later additions to the
                // session list do not alter this data set.
                barEntries = ArrayList(session.soundBarEntries)
            }

            val lineDataSet = BarDataSet(barEntries, "Line DataSet")
            val lineData = BarData(lineDataSet)
            lineDataSet.color =
                context.resources.getColor(R.color.colorAccent, context.theme)
            lineDataSet.setDrawValues(false)
            // Bar width is in x units: seconds for raw data and buckets for accumulated data.
            lineData.barWidth = 0.75f

            val xAxis = chart.xAxis
            xAxis.position = XAxis.XAxisPosition.BOTTOM
            xAxis.axisMinimum = 0f
            xAxis.axisMaximum = xAxisHighValue
            xAxis.valueFormatter = xAxisFormatter
            xAxis.setDrawGridLines(false)
            xAxis.setDrawLabels(true)
            xAxis.textColor = Color.BLACK

            val yAxis = chart.axisLeft
            yAxis.setDrawGridLines(false)

            yAxis.axisMaximum = yAxisHighValue
            yAxis.axisMinimum = 0f
            yAxis.granularity = 1f
            yAxis.isGranularityEnabled = true

            yAxis.setDrawAxisLine(false)
            chart.setDrawMarkers(false)
            chart.setDrawBorders(false)

            // description is only shown when no device is attached to the child
            val description = Description()
            // The hint is formatted with a device label and the child's name, which may be null
            // when no child info is available.
            if (!growAttachedToChild) {
                description.textSize = 15f
                description.textColor = Color.GRAY
                description.setPosition(870f, 170f)
                description.text = context.getString(
                    R.string.no_device_registered_to_child,
                    "Parvel® GROW",
                    session.latestChildInfo?.name
                )
            } else {
                description.textColor = Color.BLACK
                description.text = ""
            }

            val yaxis = chart.axisLeft
            // The left-axis formatter is set separately from the other axis settings; it is
            // LOW/HIGH with either the default or the raised maximum.
            yaxis.valueFormatter = yAxisFormatter

            chart.axisLeft.textColor = Color.BLACK

            chart.axisLeft.setDrawLabels(true)
            chart.axisLeft.setDrawAxisLine(true)
            chart.axisRight.setDrawAxisLine(false)
            chart.axisRight.setDrawLabels(false)

            chart.description = description

            val l = chart.legend
            l.isEnabled = false

            chart.data = lineData
            // invalidate() is needed after replacing data and axis settings for the chart to
            // redraw.
            chart.invalidate() // refresh chart
        }

        /**
         * Draws the motion bar chart with the same bucketing and lock-guarded sort as the sound
         * chart, but a default ceiling of 8 and white text.
         */
        fun redrawMotionChart(
            context: Context,
            chart: BarChart,
            session: SleepSession,
            goAttachedToChild: Boolean
        ) {
            val c = Calendar.getInstance()
            val now = c.time
            var endTime = now.time
            if (session.stopTime != null) {
                endTime = session.stopTime!!.time
            }
            val timeDiffSeconds = (endTime - session.startTime.time) / 1000
            // The default ceiling of 8 matches YAxisFormatter, which puts HIGH only at 8.
            var yAxisHighValue = 8f
            var yAxisFormatter: ValueFormatter =
                YAxisFormatter(
                    context
                )
            var xAxisFormatter: ValueFormatter =
                xAxisFormatter
            var xAxisHighValue = timeDiffSeconds.toFloat()

            synchronized(session.motionBarEntries) {
                //sort entity list by key
                if (session.motionBarEntries.size > 1) {
                    session.motionBarEntries.sortBy { it.x }
                }
            }
            val barEntries: ArrayList<BarEntry>
            // group the entries into buckets when there would be too many bars
            if ((timeDiffSeconds / 0.75f) > 160) {
                val bucketSize = Math.round(timeDiffSeconds / 160f)
                barEntries = getAccumulatedBarList(bucketSize, session.startTime, session.motionBarEntries)
                xAxisFormatter =
                    XAxisFormatterWithAccumulation(bucketSize)
                xAxisHighValue /= bucketSize
                if (barEntries.size > 0) {
                    val std = Statistics(barEntries)
                    val stdHighValue = (std.stdDev * 2).toInt()
                    // The ceiling is raised only when twice the standard deviation exceeds 8, and
                    // it then switches to the formatter that follows the new maximum.
                    if (stdHighValue > 8) {
                        yAxisHighValue = stdHighValue.toFloat()
                        yAxisFormatter =
                            YAxisFormatterWithMaxValue(
                                stdHighValue,
                                context
                            )
                    }
                }

            } else {
                barEntries = ArrayList(session.motionBarEntries)
            }

            val lineDataSet = BarDataSet(barEntries, "Line DataSet")
            val lineData = BarData(lineDataSet)
            lineDataSet.color =
                context.resources.getColor(R.color.colorButton, context.theme)
            lineDataSet.setDrawValues(false)
            lineData.barWidth = 0.75f

            val xAxis = chart.xAxis
            xAxis.position = XAxis.XAxisPosition.BOTTOM
            xAxis.axisMinimum = 0f
            xAxis.axisMaximum = xAxisHighValue
            xAxis.valueFormatter = xAxisFormatter
            xAxis.setDrawGridLines(false)
            xAxis.setDrawLabels(true)
            xAxis.textColor = Color.WHITE

            val yAxis = chart.axisLeft
            yAxis.setDrawGridLines(false)

            yAxis.axisMaximum = yAxisHighValue
            yAxis.axisMinimum = 0f
            yAxis.granularity = 1f
            yAxis.isGranularityEnabled = true

            yAxis.setDrawAxisLine(false)
            chart.setDrawMarkers(false)
            chart.setDrawBorders(false)

            // description is only shown when no device is attached to the child
            val description = Description()
            if (!goAttachedToChild) {
                description.textSize = 15f
                description.textColor = Color.GRAY
                description.setPosition(870f, 170f)
                description.text = context.getString(
                    R.string.no_device_registered_to_child,
                    "Parvel® GO",
                    session.latestChildInfo?.name
                )
            } else {
                description.textColor = Color.WHITE
                description.text = ""

            }

            val yaxis = chart.axisLeft
            yaxis.valueFormatter = yAxisFormatter

            chart.axisLeft.textColor = Color.WHITE

            chart.axisLeft.setDrawLabels(true)
            chart.axisLeft.setDrawAxisLine(true)
            chart.axisRight.setDrawAxisLine(false)
            chart.axisRight.setDrawLabels(false)

            chart.description = description

            val l = chart.legend
            l.isEnabled = false

            chart.data = lineData
            chart.invalidate() // refresh chart
        }

        /**
         * Draws the temperature line chart in seconds since the session start, with a fixed y
         * range of 0 to 40 and no bucketing.
         */
        fun redrawTempChart(
            context: Context,
            chart: LineChart,
            session: SleepSession,
            goAttachedToChild: Boolean
        ) {
            val c = Calendar.getInstance()
            val now = c.time
            var endTime = now.time
            if (session.stopTime != null) {
                endTime = session.stopTime!!.time
            }

            // The temperature list is sorted under its own lock so the line runs left to right.
            synchronized(session.temperatureBarEntries) {
                //sort entity list by key
                if (session.temperatureBarEntries.size > 1) {
                    session.temperatureBarEntries.sortBy { it.x }
                }
            }
            // A copy is used so that the extra end point added below never enters the session's
            // list.
            val lineEntries =
                ArrayList(session.temperatureBarEntries)

            // While the session is connected to the device and has readings, the line is extended
            // to the present by repeating the last reading at the current time, given in seconds
            // since start.
            if (session.isConnectedToP1Device && !session.temperatureBarEntries.isEmpty()) {
                lineEntries.add(
                    Entry(
                        (Config.getStandardLocalTime().time - session.startTime.time).toFloat() / 1000,
                        session.temperatureBarEntries.last().y
                    )
                )
            }

            val lineDataSet = LineDataSet(lineEntries, "Line DataSet")
            val lineData = LineData(lineDataSet)
            lineDataSet.color =
                context.resources.getColor(R.color.colorButton, context.theme)
            lineDataSet.setDrawValues(false)
            lineDataSet.setDrawCircles(false)
            lineDataSet.lineWidth = 2f

            val xAxis = chart.xAxis
            xAxis.position = XAxis.XAxisPosition.BOTTOM
            xAxis.axisMinimum = 0f
            // The shared xAxisFormatter reads this maximum to choose between seconds,
            // minutes-and-seconds and hours-and-minutes labels.
            xAxis.axisMaximum = ((endTime - session.startTime.time) / 1000).toFloat()
            xAxis.valueFormatter = xAxisFormatter
            xAxis.setDrawGridLines(false)
            xAxis.setDrawLabels(true)
            xAxis.textColor = Color.WHITE

            val yAxis = chart.axisLeft
            yAxis.setDrawGridLines(false)

            yAxis.axisMaximum = 40f
            yAxis.axisMinimum = 0f
            yAxis.granularity = 1f
            yAxis.isGranularityEnabled = true

            yAxis.setDrawAxisLine(false)
            chart.setDrawMarkers(false)
            chart.setDrawBorders(false)

            // description is only shown when no device is attached to the child
            val description = Description()
            if (!goAttachedToChild) {
                description.textSize = 15f
                description.textColor = Color.GRAY
                description.setPosition(870f, 170f)
                description.text = context.getString(
                    R.string.no_device_registered_to_child,
                    "Parvel® GO",
                    session.latestChildInfo?.name
                )
            } else {
                description.textColor = Color.WHITE
                description.text = ""

            }

            chart.axisLeft.textColor = Color.WHITE

            chart.axisLeft.setDrawLabels(true)
            chart.axisLeft.setDrawAxisLine(true)
            chart.axisRight.setDrawAxisLine(false)
            chart.axisRight.setDrawLabels(false)

            chart.description = description

            val l = chart.legend
            l.isEnabled = false

            chart.data = lineData
            chart.invalidate() // refresh chart
        }

        /**
         * Labels only the ticks within 0.5 of 0 (LOW) and of 8 (HIGH), upper-cased with
         * Locale.ROOT; all other ticks are blank.
         */
        class YAxisFormatter(private val context: Context) : ValueFormatter() {
            override fun getAxisLabel(value: Float, axis: AxisBase?): String {
                if (abs(value - 0f) < 0.5f) {
                    return context.getString(R.string.low).toUpperCase(Locale.ROOT)
                }

                if (abs(value - 8f) < 0.5f) {
                    return context.getString(R.string.high).toUpperCase(Locale.ROOT)
                }

                return ""
            }
        }

        /**
         * Same as YAxisFormatter, but HIGH goes on the tick nearest the given max, which must
         * match the axis maximum for that label to appear.
         */
        class YAxisFormatterWithMaxValue(private val max: Int, private val context: Context) :
            ValueFormatter() {
            override fun getAxisLabel(value: Float, axis: AxisBase?): String {
                if (abs(value - 0f) < 0.5f) {
                    return context.getString(R.string.low).toUpperCase(Locale.ROOT)
                }

                if (abs(value - max) < 0.5f) {
                    return context.getString(R.string.high).toUpperCase(Locale.ROOT)
                }

                return ""
            }
        }

        /**
         * Labels x values that are bucket indices by converting them back to seconds with
         * accumulationLength; sub-minute values show as "0m Ns" rather than "Ns".
         */
        class XAxisFormatterWithAccumulation(val accumulationLength: Int) : ValueFormatter() {
            override fun getAxisLabel(value: Float, axis: AxisBase?): String {
                val df = DecimalFormat("#0")

                if (value - 0.1f < 0f) {
                    return "0s"
                }

                // Example with accumulationLength 4: value 20 gives 80 s, so minutes = 1; value 45
                // gives 180 s, so minutes = 3.
                val minutes = value.toInt() * accumulationLength / 60

                if (minutes > 60) {
                    val hours = minutes / 60
                    return "${df.format(hours.toDouble())}h ${df.format(
                        (minutes - (hours * 60)).toDouble()
                    )}m"
                }

                // Continuing the example: 20 gives 80 - 60 = 20 s, labelled "1m 20s", while 45
                // gives 0 s, labelled "3m". Hours show only above 60 minutes.
                val seconds = value * accumulationLength - (minutes * 60)

                if (seconds > 0f) {
                    return "${df.format(minutes.toDouble())}m ${df.format(seconds.toDouble())}s"
                }

                return "${df.format(minutes.toDouble())}m"

            }
        }

        /**
         * Computes statistics over the y values of a list of entries. Each property is
         * recalculated on every read.
         */
        class Statistics
        /**
         * @param data List with values over which you want to do the statistics
         */
            (internal var data: List<Entry>) {
            // size is captured once in init; assigning a new list to data afterwards does not
            // update it.
            internal var size: Int

            internal val mean: Float
                get() {
                    var sum = 0.0f
                    for (a in data) {
                        sum += a.y
                    }
                    // Arithmetic mean of y, e.g. values 2, 4 and 9 give 15 / 3 = 5.
                    return sum / size
                }

            internal val variance: Float
                get() {
                    val mean = mean
                    var temp = 0.0f
                    for (a in data) {
                        temp += (mean - a.y) * (mean - a.y)
                    }
                    // Sample variance with n - 1 in the divisor: for 2, 4 and 9 it is (9 + 1 + 16)
                    // / 2 = 13, so stdDev is about 3.61.
                    return temp / (size - 1)
                }

            internal val stdDev: Float
                get() = sqrt(variance.toDouble()).toFloat()

            // Takes the middle element, or the average of the two middle elements, in list order;
            // this is the median only if data is already ordered by y.
            fun median(): Float {
                return if (data.size % 2 == 0)
                    (data[(data.size / 2) - 1].y + data[data.size / 2].y) / 2.0f
                else
                    data[data.size / 2].y
            }

            init {

                this.size = data.size
            }
        }

        /**
         * Draws a child's measurements as points against reference curves for the child's gender
         * and growth type. x is whole months since birth, and y labels are converted by
         * MetricSystem for the given metric.
         */
        fun drawGrowthChart(context: Context, chart: LineChart, child: Child, growthType: GrowthType, events: List<GrowthEvent>, metric: MetricSystem.Companion.LocaleMetric){
            val formatterYAxisHeight = object : ValueFormatter() {
                override fun getAxisLabel(value: Float, axis: AxisBase?): String {
                    return MetricSystem.getLocaleMetricHeightString(metric, value)
                }
            }

            // Weight labels are converted to the locale's unit and then rounded to whole numbers.
            val formatterYAxisWeight = object : ValueFormatter() {
                private val df = DecimalFormat("#0")

                override fun getAxisLabel(value: Float, axis: AxisBase?): String {
                    return df.format(MetricSystem.getLocaleWeightMetricValue(metric, value))
                }
            }

            // Boys' length data is the fallback both for an unrecognised gender and for growth
            // types other than Length and Weight.
            var stream = R.raw.who_boys_length_z_0_24
            when(growthType) {
                // child.gender is a string compared with the Gender enum names.
                GrowthType.Length -> stream = when(child.gender){
                    Gender.MALE.name -> R.raw.who_boys_length_z_0_24
                    Gender.FEMALE.name -> R.raw.who_girls_length_z_0_24
                    else ->  R.raw.who_boys_length_z_0_24
                }
                GrowthType.Weight -> stream = when(child.gender){
                    Gender.MALE.name -> R.raw.who_boys_weight_z_0_24
                    Gender.FEMALE.name -> R.raw.who_girls_weight_z_0_24
                    else ->  R.raw.who_boys_weight_z_0_24
                }
                else -> {}
            }

            val referenceData = ArrayList<ArrayList<BarEntry>>()
            val dataSets = ArrayList<ILineDataSet>()
            try {
                // Cells are separated by semicolons, and each row of the resource is read as one
                // month step.
                val parser = CSVParserBuilder().withSeparator(';').build()

                val reader = CSVReaderBuilder(
                    InputStreamReader(context.resources.openRawResource(stream)))
                    .withCSVParser(parser)
                    .build()

                var line: Array<String>
                var lineNr = 0.0f
                var initializeDataSets = true
                // Rows are read until peek() finds no more lines; the row index lineNr becomes the
                // x value, starting at 0.
                while (reader.peek() != null) {
                    line = reader.readNext()
                    var dataSetCount = 0
                    for (l in line) {
                        // The first column of each row is skipped; column k (k ≥ 1) feeds
                        // reference series k - 1.
                        if (dataSetCount != 0) {
                            // Series lists are created only while reading the first row, so later
                            // rows must not have more columns than the first.
                            if (initializeDataSets)
                                referenceData.add(ArrayList(line.size))

                            // Cells must parse as floats; a non-numeric cell throws
                            // NumberFormatException, which the IOException handler below does not
                            // catch.
                            val lineValue = l.toFloat()
                            val lineEntry = BarEntry(lineNr, lineValue)

                            referenceData[dataSetCount - 1].add(lineEntry)
                        }
                        dataSetCount++
                    }
                    // initializeDataSets is cleared after the first row, so series lists are
                    // created exactly once.
                    lineNr++
                    initializeDataSets = false
                }

            } catch (e: IOException) {
            }
            // Each reference column becomes a grey line drawn underneath the user's measurements,
            // which are added last.
            for ((dataSetIndex, lineData) in referenceData.withIndex()) {
                val lineDataSet = LineDataSet(lineData, "$referenceData")
                lineDataSet.setDrawValues(false)
                lineDataSet.setDrawCircles(false)
                lineDataSet.color = context.resources.getColor(R.color.colorGrey, context.theme)
                // The series at index 3 is drawn thicker than the others.
                if (dataSetIndex == 3) {
                    lineDataSet.lineWidth = 2f
                } else {
                    lineDataSet.lineWidth = 0.5f
                }
                // The first and last reference series are dashed, marking the outer curves.
                if(dataSetIndex == 0 || dataSetIndex == referenceData.indices.last) {
                    lineDataSet.enableDashedLine(15f, 15f, 0f)
                }

                dataSets.add(lineDataSet)
            }

            val formatter = Config.TIMESTAMP_PARSER
            // Both the birth date and each measurement date are parsed with the same formatter,
            // Config.TIMESTAMP_PARSER.
            val child_dob_datetime = formatter.parseDateTime(child.dateOfBirth)

            // Only events of this growth type that have a value are plotted; the !! below relies
            // on this filter.
            val lineEntries = events.filter { it.growthType == growthType.name && it.value != null}
                .map {
                val diff = formatter.parseDateTime(it.dateOfMeasure) to child_dob_datetime
                // Joda counts whole months only, so a measurement one day short of two months
                // after birth maps to x = 1.
                val months = (Months.monthsBetween(diff.second, diff.first))
                Entry((months.months).toFloat(), it.value!!)
            }
            val lineDataSet = LineDataSet(lineEntries, "userEntries")
            lineDataSet.color = context.resources.getColor(R.color.sleepSessionActive, context.theme)
            lineDataSet.setDrawValues(false)
            lineDataSet.setDrawCircles(true)
            lineDataSet.setCircleColors(listOf(context.resources.getColor(R.color.sleepSessionActive, context.theme)))
            lineDataSet.lineWidth = 2f

            dataSets.add(lineDataSet)

            val lineData = LineData(dataSets)

            val xAxis = chart.xAxis
            xAxis.position = XAxis.XAxisPosition.BOTTOM
            xAxis.axisMinimum = 0f
            // The x range follows the number of rows in the reference data; at least one reference
            // series must have been read, or first() throws.
            xAxis.axisMaximum = referenceData.first().size.toFloat()
            xAxis.setDrawGridLines(false)
            xAxis.setDrawLabels(true)
            xAxis.textColor = Color.WHITE

            val yAxis = chart.axisLeft
            if(growthType == GrowthType.Length)
                yAxis.valueFormatter = formatterYAxisHeight
            else
                yAxis.valueFormatter = formatterYAxisWeight

            yAxis.setDrawGridLines(false)
            // The y range spans all reference values with 3 units of margin on each side; it does
            // not take the user's points into account.
            yAxis.axisMaximum = referenceData.flatten().map { it.y }.maxOrNull()!! + 3
            yAxis.axisMinimum = referenceData.flatten().map { it.y }.minOrNull()!! - 3
            yAxis.granularity = 0.2f
            yAxis.isGranularityEnabled = true

            yAxis.setDrawAxisLine(false)
            chart.setDrawMarkers(false)
            chart.setDrawBorders(false)

            // hide Description
            val description = Description()
            description.textColor = Color.WHITE
            description.text = ""

            chart.axisLeft.textColor = Color.WHITE

            chart.axisLeft.setDrawLabels(true)

            chart.description = description

            val l = chart.legend
            l.isEnabled = false

            chart.data = lineData
            chart.invalidate() // refresh chart
        }
    }
}
