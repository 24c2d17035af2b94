/*
 * Converts centimetre and kilogram values to the length and weight units of a locale, and formats
 * heights as display strings. A Locale's country is first mapped to a LocaleMetric, and every
 * conversion then branches on that value. The conversion factors and both decimal formatters are
 * shared by all callers.
 */
package garlatec.parvel2app.utils

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.floor

class MetricSystem {

    companion object {

        /**
         * Formats whole numbers only. It uses the default locale's symbols and is used only for
         * the feet part.
         */
        private val formatter = DecimalFormat("#0")
        /**
         * English symbols keep '.' as the decimal separator, so the rounded string can be parsed
         * back by toFloat below. They also give the same output in every locale.
         */
        private val formatter2 = DecimalFormat("#0.0", DecimalFormatSymbols(Locale.ENGLISH))

        /**
         * Both inch constants are equal, so US and GB lengths convert identically.
         */
        val inchToCentimeterUSConstant = 2.5399978f
        val inchToCentimeterGBConstant = 2.5399978f
        /**
         * Used as pounds per kilogram: weights are multiplied by it for kilograms to pounds and
         * divided by it for pounds to kilograms.
         */
        val poundImperialToKiloConstant = 2.20462f

        enum class LocaleMetric {
            IMPERIAL_US,
            IMPERIAL_GB,
            SI
        }

        fun getFrom(locale: Locale): LocaleMetric {
            // Any country not listed, including an empty country code, maps to SI.
            return when (locale.country) {
                "US" -> LocaleMetric.IMPERIAL_US
                "GB", "MM", "LR" -> LocaleMetric.IMPERIAL_GB
                else -> LocaleMetric.SI
            }
        }

        fun getDefault() = getFrom(Locale.getDefault())

        fun getKilosFromPound(pounds: Float): Float {
            // Example: 10 pounds / 2.20462 gives about 4.536 kilograms.
            return pounds / poundImperialToKiloConstant
        }

        /**
         * This method converts the centimeters values to the metric system of the current locale.
         */
        fun getLocaleLengthMetricValue(locale: LocaleMetric, centimeterValue: Float): Float {

            return when (locale) {
                LocaleMetric.IMPERIAL_US -> centimeterValue / inchToCentimeterUSConstant
                LocaleMetric.IMPERIAL_GB -> centimeterValue / inchToCentimeterGBConstant
                LocaleMetric.SI -> centimeterValue
            }
        }

        /**
         * This method converts the kilogram values to the metric system of the current locale.
         */
        fun getLocaleWeightMetricValue(locale: LocaleMetric, kilogramValue: Float): Float {

            return when (locale) {
                // Example: 3 kg in either imperial locale gives 3 * 2.20462 = 6.61386.
                LocaleMetric.IMPERIAL_US, LocaleMetric.IMPERIAL_GB -> kilogramValue * poundImperialToKiloConstant
                LocaleMetric.SI -> kilogramValue
            }
        }

        fun getLocaleMetricHeightString(locale: LocaleMetric, value: Float): String {

            return when (locale) {
                LocaleMetric.IMPERIAL_US, LocaleMetric.IMPERIAL_GB -> {
                    val floatHeight = MetricSystem.getLocaleLengthMetricValue(locale, value)
                    // The value is rounded to one decimal before splitting, so the feet and inches
                    // come from the same rounded total. Example: 100 cm gives 39.37 inches, which
                    // rounds to 39.4; floor(39.4 / 12) = 3 feet, and the remainder of about 3.4
                    // yields 3' 3.4".
                    val roundedHeight = formatter2.format(floatHeight).toFloat()
                    val feetValue = floor((roundedHeight) / 12)
                    "${formatter.format(feetValue)}' ${formatter2.format(roundedHeight % 12)}\""
                }
                else -> {
                    val floatHeight = MetricSystem.getLocaleLengthMetricValue(locale, value)
                    // The SI height is returned in centimetres with one decimal and no unit, for
                    // example 80 gives "80.0".
                    formatter2.format(floatHeight)
                }
            }
        }
    }
}
