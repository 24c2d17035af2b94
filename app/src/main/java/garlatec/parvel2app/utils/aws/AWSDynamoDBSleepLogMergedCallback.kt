/*
 * Callback receiving the merged list of sleep session log children.
 */
package garlatec.parvel2app.utils.aws

import garlatec.parvel2app.dataobjects.SleepSessionLogChild

interface AWSDynamoDBSleepLogMergedCallback {
    fun onMergeCompleted(mergedSleepSessionLogChild : List<SleepSessionLogChild>)
}
