/*
 * Handles the end of a sleep session save. On completion it shows one of two toasts and closes the
 * activity; on failure it closes the activity without a message.
 */
package garlatec.parvel2app.activity

import kotlin.jvm.internal.Ref
import garlatec.parvel2app.R
import garlatec.parvel2app.utils.ToastUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback

/**
 * Custom implementation for callback after saving updates made to a sleep session entry
 *
 */
internal class SleepSessionSaveCallback(private val activity: AddModifySleepSessionEventActivity, private val newSleepSession: Ref.BooleanRef) : AWSDynamoDBAsyncUpdateCallback {

    override fun onCompleted() {
        // newSleepSession is a shared Ref.BooleanRef, so its value is read when the save
        // completes, not when this callback was created.
        if (!newSleepSession.element) {
            ToastUtil.showToastMessage(activity, activity.getString(R.string.sleep_session_updated))
        } else {
            ToastUtil.showToastMessage(activity, activity.getString(R.string.manual_sleep_session_added))
        }
        activity.finish()
    }

    override fun onFailure(exception: Exception) {
        activity.finish()
    }
}
