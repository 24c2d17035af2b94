/*
 * Receives a growth measurement in SI units, with the preferred metric and its growth type.
 */
package garlatec.parvel2app.utils

import garlatec.parvel2app.dataobjects.GrowthType

interface SetGrowthMeasurementDialogCallback
{
    fun onGrowthMeasurementSet(siUnitValue: Float, preferredMetric: MetricSystem.Companion.LocaleMetric, growthType: GrowthType)
}
