package garlatec.parvel2app

import garlatec.parvel2app.dataobjects.userEvents.SleepSessionUserEvent

/*
  Sort sleep session events by start time in descending order
 */
class SleepSessionStartTimeComparator<T> :
    Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Elements must be SleepSessionUserEvent instances; any other type throws
        // ClassCastException here.
        return compareValues(
            (b as SleepSessionUserEvent).startTime,
            (a as SleepSessionUserEvent).startTime
        )
    }
}
