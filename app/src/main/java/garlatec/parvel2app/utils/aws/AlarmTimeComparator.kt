/*
 * Orders elements by Alarm timeOfMeasure; a null or non-Alarm element makes the cast throw.
 */
package garlatec.parvel2app.utils.aws

import kotlin.comparisons.compareValues
import garlatec.parvel2app.model.Alarm

class AlarmTimeComparator<T> : Comparator<T?> {
    override fun compare(o1: T?, o2: T?): Int {
        return compareValues((o1 as Alarm).timeOfMeasure, (o2 as Alarm).timeOfMeasure)
    }
}
