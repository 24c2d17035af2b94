/*
 * Keeps a child's MeasureSession record in DynamoDB in step with a client-side SleepSession, then
 * announces the change through AWSAppSyncUtil using the Ably client. Both sync methods look up the
 * existing record for the session's latest child info. They then asynchronously write back either
 * the fetched record or a newly built one. A MEASURE_SESSION_CREATED or MEASURE_SESSION_UPDATED
 * event for the first household is sent only after the write succeeds. Every fetch or write
 * failure is logged through QoSLogger under the shared tag, with no retry.
 * addListenerToMeasureSession is the shared step that appends a notification subscriber to a
 * record before it is written.
 */
package garlatec.parvel2app.utils

import android.content.Context
import appsync.objects.AppSyncEvent
import com.google.gson.Gson
import io.ably.lib.realtime.AblyRealtime
import garlatec.parvel2app.Config
import garlatec.parvel2app.SleepSession
import garlatec.parvel2app.UserConfigInfo
import garlatec.parvel2app.dataobjects.MeasureSession
import garlatec.parvel2app.dataobjects.NotificationSubscriber
import garlatec.parvel2app.dataobjects.NotificationSubscriberSetting
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.utils.aws.AWSAppSyncUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils

class MeasureSessionUtil {

    companion object {
        /**
         * Used as the log tag for every QoSLogger call in both sync methods.
         */
        val tag = "measureSessUtil"

        /**
         * This method ensures that the household gets a notification from the given MeasureSession. The method does this by
         * appending a new NotificationSubscriber to the subscriber list of the MeasureSession.
         */
        fun addListenerToMeasureSession(measureSession: MeasureSession) {
            // The single new subscriber is wrapped in a list so it can be appended to the
            // session's subscribers with addAll.
            val listenerSubscribers = mutableListOf<NotificationSubscriber>()

            // Only notificationSettings is set here, with TEMPERATURE, MOTION and AUDIO all
            // enabled. The other properties keep whatever NotificationSubscriber() gives them.
            val listener = NotificationSubscriber()
            val settings = arrayListOf<NotificationSubscriberSetting>()
            settings.add(
                NotificationSubscriberSetting(
                    true,
                    "TEMPERATURE"
                )
            )
            settings.add(
                NotificationSubscriberSetting(
                    true,
                    "MOTION"
                )
            )
            settings.add(
                NotificationSubscriberSetting(
                    true,
                    "AUDIO"
                )
            )
            listener.notificationSettings = settings
            listenerSubscribers.add(listener)

            // The existing subscribers are copied into a new ArrayList, and that list is assigned
            // back to the property. There is no check for an equal subscriber, so each call adds
            // one more entry; two calls leave two identical subscribers.
            val newListeners = ArrayList(measureSession.snsNotificationSubscribers)
            newListeners.addAll(listenerSubscribers)
            measureSession.snsNotificationSubscribers = newListeners
        }

        /**
         * This helper method sets the start time, end time and event data of the MeasureSession in DynamoDB to those of
         * a given SleepSession, creating the MeasureSession if none exists. The update runs asynchronously.
         * Does nothing if the SleepSession has no child info.
         */
        fun synchronizeOnlineSleepSessionUpdated(
            context: Context,
            ablyClient: AblyRealtime,
            sleepSession: SleepSession,
            userConfigInfo: UserConfigInfo,
            updateCallback: AWSDynamoDBAsyncUpdateCallback? = null) {

            // households must hold at least one entry, since first() throws on an empty list. The
            // call runs before the child check, so it throws even when the method would otherwise
            // return early.
            val household = userConfigInfo.households.first()
            // With no child info, the method returns before any fetch, and updateCallback is never
            // invoked.
            val child = sleepSession.latestChildInfo ?: return
            AWSDynamoUtils.getExistingMeasureSession(child, object : AWSDynamoDBAsyncFetchCallback<MeasureSession> {

                override fun onSuccessful(result: MeasureSession?) {

                    // When no record exists, a new one is created with only childId set. The
                    // fields assigned below then fill it in.
                    val updatedMeasureSession = result ?: MeasureSession().also {
                        it.childId = child.id
                    }
                    // The start time is always replaced by the SleepSession's, whether the record
                    // was fetched or created.
                    updatedMeasureSession.startTime = Config.getStandardTimeUTCString(sleepSession.startTime)

                    // The stop time is read into a local val so the null check smart-casts it for
                    // the conversion call.
                    val stopTime = sleepSession.stopTime
                    if (stopTime != null) {
                        updatedMeasureSession.endTime = Config.getStandardTimeUTCString(stopTime)
                    } else {
                        // endTime is cleared explicitly, so a fetched record that had ended
                        // becomes open again while the SleepSession has no stop time.
                        updatedMeasureSession.endTime = null
                    }
                    // The event data is stored as a JSON string, replacing whatever the record
                    // held.
                    updatedMeasureSession.sleepSessionEventData = Gson().toJson(sleepSession.eventData)

                    // Update this new MeasureSession to cloud database storage
                    AWSDynamoUtils.updateDynamoDBDataAsync(updatedMeasureSession, object : AWSDynamoDBAsyncUpdateCallback {

                        override fun onCompleted() {

                            // The caller's callback fires before the AppSync event is sent, so it
                            // cannot rely on that event having gone out.
                            updateCallback?.onCompleted()
                            AWSAppSyncUtil.sendAppsyncMeasureSessionEvent(
                                AppSyncEvent.MEASURE_SESSION_UPDATED,
                                context,
                                ablyClient,
                                updatedMeasureSession,
                                household
                            )
                        }

                        override fun onFailure(exception: Exception) {

                            // The write failure is passed to the caller first and then logged.
                            updateCallback?.onFailure(exception)
                            QoSLogger.logException(
                                context,
                                tag,
                                "Could not update MeasureSession in DynamoDB with new session.",
                                exception)
                        }
                    })
                }

                // A failed fetch is logged and passed on to updateCallback.
                override fun onFailure(exception: Exception) {

                    updateCallback?.onFailure(exception)
                    QoSLogger.logException(
                        context,
                        tag,
                        "Could not fetch existing MeasureSession from DynamoDB.",
                        exception)
                }
            })
        }

        /**
         * This method pulls the MeasureSession corresponding to the given SleepSession from DynamoDB.
         * If an ongoing (or paused) MeasureSession exists, it is updated with the new start time from the client-side
         * SleepSession; otherwise a new MeasureSession is stored.
         *
         * @param sleepSession is the transient client-side instance of the SleepSession.
         */
        fun synchronizeOnlineSleepSessionStarted(
            context: Context,
            ablyClient: AblyRealtime,
            sleepSession: SleepSession,
            userConfigInfo: UserConfigInfo) {

            // Like the updated path, this requires a non-empty households list, and it returns
            // without any fetch when the child info is null.
            val household = userConfigInfo.households.first()
            val child = sleepSession.latestChildInfo ?: return
            // This candidate record is built before the fetch. It is written only when no reusable
            // record exists, but its serialized event data is also copied in the reuse branch.
            val measureSession = MeasureSession()
            // The childId comes from sleepSession.childId, while the lookup below uses the child
            // from latestChildInfo.
            measureSession.childId = sleepSession.childId
            measureSession.startTime = Config.getStandardTimeUTCString(sleepSession.startTime)

            measureSession.sleepSessionEventData = Gson().toJson(sleepSession.eventData)

            // endTime is set only when a stop time exists; otherwise it keeps the MeasureSession
            // default rather than being cleared.
            val stopTime = sleepSession.stopTime
            if (stopTime != null) {
                measureSession.endTime = Config.getStandardTimeUTCString(stopTime)
            }

            // The new record gets its subscriber up front. The reused record gets its own at the
            // reuse step below.
            addListenerToMeasureSession(measureSession)

            AWSDynamoUtils.getExistingMeasureSession(
                child,
                object : AWSDynamoDBAsyncFetchCallback<MeasureSession> {

                    override fun onSuccessful(result: MeasureSession?) {

                        // A fetched record is reused only if it has a start time and is still open
                        // (null endTime), or if the SleepSession is paused. Example: a record with
                        // an endTime and no pause goes to the else branch, which writes the new
                        // measureSession.
                        if (null != result && null != result.startTime
                            && (null == result.endTime || sleepSession.sleepSessionPaused)) {
                            // Only startTime, event data and subscribers change on the reused
                            // record. Its endTime stays as fetched, so a paused session keeps its
                            // existing end time.
                            result.startTime = Config.getStandardTimeUTCString(sleepSession.startTime)
                            result.sleepSessionEventData = measureSession.sleepSessionEventData
                            // Each start sync on the same open record appends yet another
                            // subscriber.
                            addListenerToMeasureSession(result)

                            AWSDynamoUtils.updateDynamoDBDataAsync(result, object : AWSDynamoDBAsyncUpdateCallback {

                                override fun onCompleted() {

                                    // The reused record is announced as updated, not created.
                                    AWSAppSyncUtil.sendAppsyncMeasureSessionEvent(
                                        AppSyncEvent.MEASURE_SESSION_UPDATED,
                                        context,
                                        ablyClient,
                                        result,
                                        household
                                    )
                                }

                                override fun onFailure(exception: Exception) {

                                    QoSLogger.logException(
                                        context,
                                        tag,
                                        "Could not update MeasureSession in DynamoDB with new session participant.",
                                        exception)
                                }
                            })
                        } else {

                            // Update this new MeasureSession to cloud database storage
                            AWSDynamoUtils.updateDynamoDBDataAsync(
                                measureSession,
                                object: AWSDynamoDBAsyncUpdateCallback {

                                    override fun onCompleted() {

                                        // Sent only for the freshly built record, after its write
                                        // succeeds.
                                        AWSAppSyncUtil.sendAppsyncMeasureSessionEvent(
                                            AppSyncEvent.MEASURE_SESSION_CREATED,
                                            context,
                                            ablyClient,
                                            measureSession,
                                            household
                                        )
                                    }

                                    override fun onFailure(exception: Exception) {

                                        QoSLogger.logException(
                                            context,
                                            tag,
                                            "Could not update MeasureSession in DynamoDB new sleep session.",
                                            exception)
                                    }
                                })
                        }
                    }

                    // This method takes no caller callback, so fetch and write failures are only
                    // logged.
                    override fun onFailure(exception: Exception) {

                        QoSLogger.logException(
                            context,
                            tag,
                            "Could not fetch existing MeasureSession from DynamoDB.",
                            exception)
                    }
                })
        }
    }
}
