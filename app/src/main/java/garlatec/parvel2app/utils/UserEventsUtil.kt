package garlatec.parvel2app.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.util.Log
import androidx.room.Room
import com.alamkanak.weekview.WeekViewEvent
import com.amazonaws.auth.AWSCredentials
import com.amazonaws.mobile.auth.core.IdentityManager
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.config.AWSConfiguration
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator
import com.amazonaws.services.dynamodbv2.model.Condition
import com.amazonaws.services.dynamodbv2.model.QueryRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.Calendar
import java.util.HashMap
import java.util.UUID
import kotlin.concurrent.thread
import garlatec.parvel2app.Config
import garlatec.parvel2app.SettingsManager
import garlatec.parvel2app.SleepSession
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.dataobjects.UserEvent
import garlatec.parvel2app.dataobjects.UserEventType
import garlatec.parvel2app.dataobjects.room.UserEventDatabase
import garlatec.parvel2app.dataobjects.room.UserEventRoom
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionEvent
import garlatec.parvel2app.model.SleepLogItemType
import garlatec.parvel2app.model.SleepLogItemTypeHelper
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback

/**
 * Retrieves, saved and modifies UserEvents that only are made available to Parents. These events are saved in a local
 * Room database, while also synchronized with DynamoDb (and so made available on several devices).
 */
class UserEventsUtil {
    companion object {
        private var tag = UserEventsUtil::class.java.simpleName

        /**
         * Retrieve one or several UserEventRooms from the local Room cache with the given user Ids.
         * @param context: The context of the calling activity
         * @param eventIds: The event ids to retrieve events for
         * @param awsDynamoDBAsyncFetchCallback: The async callback that executes when users are fetched
         */
         fun getEvents(context : Context, eventIds : List<String>, awsDynamoDBAsyncFetchCallback: AWSDynamoDBAsyncFetchCallback<List<UserEventRoom>>) {
            // All fetchers deliver their results on the main thread. An exception in the
            // background is reported through onFailure, never as an empty success.
            EventDataFetcherById(context, awsDynamoDBAsyncFetchCallback, eventIds).execute()
        }
        /**
         * Retrieve UserEventRooms of a certain type for a certain child
         * from the local Room cache. The result does not consider the synchronized flag.
         * @param context: The context of the calling activity
         * @param child: The child to retrieve events for
         * @param userEventType: The type of events to retrieve
         * @param awsDynamoDBAsyncFetchCallback: The async callback that executes when users are fetched
         */
         fun getEventsOfType(context : Context, child : Child, userEventType : UserEventType, awsDynamoDBAsyncFetchCallback: AWSDynamoDBAsyncFetchCallback<List<UserEventRoom>>) {
            EventDataFetcherByType(context, awsDynamoDBAsyncFetchCallback,child, userEventType).execute()
        }

        /**
         * Retrieve the first event date for a child.
         * @param context: The context of the calling activity
         * @param child : The child to retrieve the first user event date for
         * @param awsDynamoDBAsyncFetchCallback: The async callback that executes when the date is retrieved
         */
        fun getFirstCachedUserEventDate(context : Context, child : Child, awsDynamoDBAsyncFetchCallback: AWSDynamoDBAsyncFetchCallback<String>) {
            FirstEventDateFetcher(context, awsDynamoDBAsyncFetchCallback).execute(child)
        }

        /**
         * Retrieve UserEventRooms for a certain child within a certain timeframe from the local Room cache. The result do not
         * consider the synchronized flag.
         * @param context: The context of the calling activity
         * @param child: The user of the UserEvent
         * @param awsDynamoDBAsyncFetchCallback: The async callback that executes when users are fetched
         * @param filterStartInterval: Filter from this startInterval (UTC)
         * @param filterEndInterval: Filter to this endInterval (UTC)
         */
        fun getCachedUserEvents(
            context: Context,
            child: Child,
            awsDynamoDBAsyncFetchCallback: AWSDynamoDBAsyncFetchCallback<List<UserEventRoom>>,
            filterStartInterval: String,
            filterEndInterval: String? = null
        ) {
            DataFetcher(context, awsDynamoDBAsyncFetchCallback,filterStartInterval, filterEndInterval).execute(child)
        }

        /**
         * Retrieve UserEventRooms for a certain child within a certain timeframe from the local Room cache, and parse
         * them into WeekViewEvents. The result do not consider the synchronized flag.
         * @param context: The context of the calling activity
         * @param child: The user of the UserEvent
         * @param activeSleepSession: An ongoing sleep session to add, if it started within the timeframe
         * @param awsDynamoDBAsyncFetchCallback: The async callback that executes when users are fetched
         * @param filterStartInterval: Filter from this startInterval (UTC)
         * @param filterEndInterval: Filter to this endInterval (UTC)
         */
         fun getCachedUserEventsAsWeekViewEvents(
            context: Context,
            child: Child,
            activeSleepSession : SleepSession?,
            awsDynamoDBAsyncFetchCallback: AWSDynamoDBAsyncFetchCallback<List<WeekViewEvent>>,
            filterStartInterval: String,
            filterEndInterval: String? = null
        ) {
            WeekViewDataFetcher(context, activeSleepSession, awsDynamoDBAsyncFetchCallback,filterStartInterval, filterEndInterval).execute(child)
        }

         /**
          * The sync mark is kept per child in shared preferences, so every child advances
          * independently. The mark is null until a first successful upload.
          */
         private fun getLatestTimestampSynchronized(context: Context, child : Child) : String? {
            val settingsManager = SettingsManager(Config.getSharedPreferences(context))
            return settingsManager.getUserEventLatestTimestampSynchronized(child)
        }

         private fun setLatestTimestampSynchronized(context: Context, child : Child, newTimestamp : String){
            val settingsManager = SettingsManager(Config.getSharedPreferences(context))
            settingsManager.setUserEventLatestTimestampSynchronized(newTimestamp, child)
        }

        // Room DAO methods
        private fun addAllNewUserEvents(context: Context, newUserEvents : List<UserEventRoom>) {
            // The database is built lazily on first use and kept in MySingleton, so later calls
            // reuse it. All DAO calls in this class run off the main thread, because Room refuses
            // main-thread queries by default.
            if (MySingleton.userEventsDatabase == null) {
                MySingleton.userEventsDatabase =
                    Room.databaseBuilder(
                        context,
                        UserEventDatabase::class.java, "UserEventDatabase"
                    ).build()
            }
            MySingleton.userEventsDatabase!!.userEventDao().insertAll(newUserEvents)
        }

        private fun setAllUserEventsSynchronized(context: Context, newUserEvents : List<UserEventRoom>) {
            if (MySingleton.userEventsDatabase == null) {
                MySingleton.userEventsDatabase =
                    Room.databaseBuilder(
                        context,
                        UserEventDatabase::class.java, "UserEventDatabase"
                    ).build()
            }
            // Only the ids of the rows that were actually uploaded are flagged. A row added during
            // the upload keeps its unsynchronized flag for the next run.
            MySingleton.userEventsDatabase!!.userEventDao()
                .setAllEventsSynchronized(newUserEvents.map { it.eventId}.toTypedArray())
        }

        private fun getAllNonSynchronizedEvents(context: Context, child : Child) : List<UserEventRoom>{
            if (MySingleton.userEventsDatabase == null) {
                MySingleton.userEventsDatabase =
                    Room.databaseBuilder(
                        context,
                        UserEventDatabase::class.java, "UserEventDatabase"
                    ).build()
            }
            // The child must have an id, or this throws.
            return MySingleton.userEventsDatabase!!.userEventDao().getNonSynchronizedEvents(child.id!!)
        }

        /**
         * Migrate the sleep session logs held by the SleepSessionLogUtil into UserEventRooms, and then
         * synchronize them against the UserEvents stored in DynamoDB.
         * @param context : Android context
         * @param household : The household in question
         */
        private fun migrateSleepSessionLogs(context: Context, household : Household) {
            if (MySingleton.userEventsDatabase == null) {
                MySingleton.userEventsDatabase =
                    Room.databaseBuilder(
                        context,
                        UserEventDatabase::class.java, "UserEventDatabase"
                    ).build()
            }
            // Merge existing array of sleep session logs with AWS DynamoDB
            if (household.activeChildList.any {child -> SleepSessionLogUtil.logFileExists(context, child)}) {
                // Legacy log files are merged with DynamoDB first. The conversion in onCompleted
                // then runs for every active child, including children that had no log file.
                SleepSessionLogMergeUtil.syncSleepLogs(
                    context,
                    household,
                    object : AWSDynamoDBAsyncUpdateCallback {
                        override fun onCompleted() {
                            // Network and Room calls are made from this separate thread. Room
                            // rejects queries on the main thread unless that is explicitly
                            // allowed.
                            thread {
                                try {
                                // retrieve log entries, and convert them into one array
                                for (child in household.activeChildList) {
                                    val credentialsProvider = AWSMobileClient.getInstance().awsCredentials
                                    val awsConfiguration = AWSMobileClient.getInstance().configuration
                                    val allUserEventsFromDynamoDB =
                                        getAllDynamoDBUserEvents(
                                            child,
                                            credentialsProvider,
                                            awsConfiguration
                                        )

                                    // If DynamoDB empty, convert SleepSessionEvents into UserEventRooms,
                                    // and then delete sleepSession logs file. If not, delete the logs file and
                                    // merge the fetched DynamoDB events instead
                                    if (allUserEventsFromDynamoDB.isEmpty()) {
                                        // Only when the remote table has nothing for this child
                                        // are the local log entries turned into new rows. Each row
                                        // gets a fresh UUID, the current time as its entry
                                        // timestamp, and synchronized set to false, so the merger
                                        // below uploads it. An entry without a start timestamp
                                        // throws on the !!.
                                        val allUserEventRooms =
                                            SleepSessionLogUtil.getLogEntries(
                                                context,
                                                child
                                            ).map {
                                                UserEventRoom(
                                                    UUID.randomUUID().toString(),
                                                    Config.getStandardTimeUTCString(),
                                                    child.id!!,
                                                    UserEventType.SLEEP_SESSION.toString(),
                                                    Gson().toJson(
                                                        SleepSessionEvent(
                                                            it.startTimestamp!!,
                                                            it.endTimestamp,
                                                            null
                                                        )
                                                    ),
                                                    it.startTimestamp!!,
                                                    false,
                                                    false
                                                )
                                            }

                                        // Save UserEventRooms to Room, and delete sleepSession logs file
                                        MySingleton.userEventsDatabase!!.userEventDao()
                                            .insertAll(allUserEventRooms)
                                        // The file is deleted only after the rows are inserted. If
                                        // the insert throws, the file survives and the conversion
                                        // can be retried.
                                        SleepSessionLogUtil.deleteLogFile(context, child)

                                        // Synchronize with DynamoDB
                                        UserEventLogMerger(
                                            context,
                                            child
                                        ).execute(household)
                                    } else {
                                        // The remote data wins here: the legacy file is discarded
                                        // without being converted, and the fetched list is handed
                                        // to the merger so it does not query again.
                                        SleepSessionLogUtil.deleteLogFile(context, child)
                                        UserEventLogMerger(
                                            context,
                                            child,
                                            allUserEventsFromDynamoDB
                                        ).execute(household)
                                    }
                                }
                                } catch (e: Exception) {
                                    Log.e(tag, "Could not migrate sleep session logs!", e)
                                }
                            }
                        }

                        // If the log merge fails, nothing in this code deletes the log files. The
                        // next call therefore takes this migration branch again.
                        override fun onFailure(exception: Exception) {
                        }
                    }
                )
            } else {
                // Synchronize user events, migration done already
                for (child in household.activeChildList) {
                    // Synchronize with DynamoDB
                    UserEventLogMerger(
                        context,
                        child
                    ).execute(household)
                }
            }
        }

        /**
         * Save an array of user events to DynamoDb. Will update existing items based on the range key eventId.
         * @param credentialsProvider : AWS credentials
         * @param awsConfiguration : The AWS configiuration
         * @return the batches that failed to save, empty if successful
         */
        private fun saveUserEventsDynamoDB(
            logs: List<UserEvent>,
            credentialsProvider : AWSCredentials,
            awsConfiguration : AWSConfiguration
        ): List<DynamoDBMapper.FailedBatch> {
            val clientConfiguration = AmazonDynamoDBClient(credentialsProvider)
            val dynamoDBMapper = DynamoDBMapper.builder()
                .dynamoDBClient(clientConfiguration)
                .awsConfiguration(awsConfiguration)
                .build()

            // batchSave writes or overwrites items by their key. It returns only the batches that
            // failed, so an empty list means every item was written.
            val result = dynamoDBMapper.batchSave(logs)
            return result
        }

        /**
         * Retrieve the latest UserEvents from DynamoDB from the given entry timestamp.
         * @param credentialsProvider : AWS credentials
         * @param awsConfiguration : The AWS configiuration
         * @return Array of parsed UserEvents
         */
        private fun getDynamoDBUserEventsGTEntryTimestamp(
            child: Child, fromEntryTimestamp: String,
            credentialsProvider : AWSCredentials,
            awsConfiguration : AWSConfiguration
        ): List<UserEvent> {
            val clientConfiguration = AmazonDynamoDBClient(credentialsProvider)
            val usEast2 = Region.getRegion(Regions.US_EAST_2)
            val awsMapperConfig = awsConfiguration.optJsonObject("DynamoDBObjectMapper")
            // The region comes from the "Region" entry of the "DynamoDBObjectMapper" section of
            // the AWS configuration, and falls back to us-east-2 when that section is missing.
            // Regions.fromName throws on an unknown name, and the caller's catch reports that as a
            // failure.
            val region = if (awsMapperConfig != null) Region.getRegion(Regions.fromName(awsMapperConfig.getString("Region"))) else usEast2
            clientConfiguration.setRegion(region)
            val pojo = UserEvent()
            pojo.childId = child.id
            val hashKeyCondition = Condition()
            hashKeyCondition.withComparisonOperator(ComparisonOperator.EQ)
                .withAttributeValueList(AttributeValue().withS(child.id))
            val sortKeyCondition = Condition()
            sortKeyCondition.withComparisonOperator(ComparisonOperator.GT)
                .withAttributeValueList(AttributeValue().withS(fromEntryTimestamp))

            val keyConditions = HashMap<String, Condition>()
            // These map keys must match the attribute names of the index's hash key and range key
            // exactly.
            keyConditions["EntryTimestamp"] = sortKeyCondition
            keyConditions["ChildId"] = hashKeyCondition
            // This is a query on the "ChildId-EntryTimestamp-index" index, not on the table's own
            // key. GT on a string attribute compares text, so it follows time order only while
            // every EntryTimestamp uses the same fixed-width, sortable format that
            // Config.getStandardTimeUTCString produces. Queries on a global secondary index only
            // support eventually consistent reads.
            val queryRequest = QueryRequest()
                .withTableName("UserEvent")
                .withKeyConditions(keyConditions).withIndexName("ChildId-EntryTimestamp-index")
                .withConsistentRead(false)
            val mapper = DynamoDBMapper.builder()
                .dynamoDBClient(clientConfiguration)
                .awsConfiguration(awsConfiguration)
                .build()

            // Each page ends at a size limit; the next one starts after its last evaluated key.
            val items = ArrayList<Map<String, AttributeValue>>()
            do {
                val result = clientConfiguration.query(queryRequest)
                items.addAll(result.items)
                queryRequest.exclusiveStartKey = result.lastEvaluatedKey
            } while (result.lastEvaluatedKey != null)
            Log.v(tag, "Query new UserEvents count:" + items.size)
            // Raw attribute maps from the low-level query are turned into UserEvent objects by the
            // mapper, using the annotations on UserEvent.
            val queryResult = mapper.marshallIntoObjects(UserEvent::class.java, items)
            return queryResult
        }

        /**
         * Retrieve all UserEvents of a child from DynamoDB.
         */
        fun getAllDynamoDBUserEvents(
            child: Child,
            credentialsProvider: AWSCredentials,
            awsConfiguration: AWSConfiguration
        ): List<UserEvent> {
            val clientConfiguration = AmazonDynamoDBClient(credentialsProvider)
            val pojo = UserEvent()
            pojo.childId = child.id
            val queryExpression = DynamoDBQueryExpression<UserEvent>()
                .withHashKeyValues(pojo)
            queryExpression.isConsistentRead = false

            val mapper = DynamoDBMapper.builder()
                .dynamoDBClient(clientConfiguration)
                .awsConfiguration(awsConfiguration)
                .build()

            // This queries by the hash key value set on pojo, which is the child id, and returns
            // a list that loads every result page as it is read.
            val page = mapper.query(
                UserEvent::class.java,
                queryExpression
            )

            return page
        }

        /**
         * Execute a migration of sleep session logs and the synchronization tables.
         * First, will migrate sleep session logs if such logs exists, and the proceed to merging these logs
         * with DynamoDb. Then, the synchronization table will be merged (fetch new events from DynamoDB).
         * @param context : The application context
         * @param household : The household in question
         */
        fun migrateSynchronizeUserEvents(context: Context, household: Household)  {
           // The callback only logs. Migration and sync results are not passed back to the caller.
           SleepLogMigrator(context, object : AWSDynamoDBAsyncUpdateCallback {
               override fun onFailure(exception: Exception) {
                   Log.e("AWSDyanmoUtil", "Could not migrate sleep session logs to sleepEvents!", exception)
               }

               override fun onCompleted() {
                   Log.v("AWSDynamoUtil", "Migration sleep logs and synchronization of UserEvents succeeded!")
               }
           }).execute(household)
        }

        /**
         * Log (synchronize) a new user event, both to the local database, and (if present) the data in DynamoDB.
         */
        fun logNewOrUpdateUserEvent(context: Context, event : UserEventRoom, household : Household, awsDynamoDBAsyncUpdateCallback: AWSDynamoDBAsyncUpdateCallback? = null) {
            logNewOrUpdateUserEvent(context, listOf(event), household, awsDynamoDBAsyncUpdateCallback)
        }

        /**
         * Save new or updated user events into the local Room database, and then synchronize them with DynamoDb
         * @param context : The application context
         * @param events : The user events to save
         * @param household : The household in question
         */
        fun logNewOrUpdateUserEvent(context: Context, events : List<UserEventRoom>, household : Household, awsDynamoDBAsyncUpdateCallback: AWSDynamoDBAsyncUpdateCallback? = null) {
            // Events are saved locally first. Sync starts only after the local save succeeds, and
            // the caller's callback fires when the local save is done, not after the upload.
            LogNewUserEventTask(context, object : AWSDynamoDBAsyncUpdateCallback {
                override fun onFailure(exception: Exception) {
                    Log.e(tag, "Could not add new UserEvent to room database!", exception)
                    ThreadUtils.runOnUiThread {
                        awsDynamoDBAsyncUpdateCallback?.onFailure(exception)
                    }
                }

                override fun onCompleted() {
                    // Without a default IdentityManager, the events stay local and unsynchronized
                    // until a later call finds one.
                    if (IdentityManager.getDefaultIdentityManager() != null) {
                        // Start synchronizing events, in case user is registered in AWS
                        migrateSynchronizeUserEvents(context, household)
                    }
                    ThreadUtils.runOnUiThread {
                        awsDynamoDBAsyncUpdateCallback?.onCompleted()
                    }
                }
            }).execute(events)
        }

        /**
         * Log that a sleep session has ended
         * Saves the ended sleep session as a new user event
         * @param context : The application context
         * @param child : The child of the sleep session
         * @param sleepSession : The sleep session that has been ended
         * @param household : The household in question
         */
        fun logSessionEnded(context: Context, child : Child, sleepSession: SleepSession, household : Household) {
            // The UserEventRoom arguments are evaluated left to right. The apply block below runs
            // before sleepSession.eventData.startTime is read, so the start-time column receives
            // the UTC string set inside the block.
            val userEvent = UserEventRoom(
                UUID.randomUUID().toString(),
                Config.getStandardTimeUTCString(),
                child.id!!,
                UserEventType.SLEEP_SESSION.toString(),
                Gson().toJson(sleepSession.eventData.apply {
                    // An existing measured start is kept. Only a session without one gets its
                    // start time here.
                    if (measureSessionStartTime == null) {
                        measureSessionStartTime = Config.getStandardTimeUTCString(sleepSession.startTime)
                    }
                    // stopTime must be set, meaning the session has ended; otherwise the !! throws
                    // on the caller's thread before anything is saved. Note that this block
                    // changes the session's own eventData object as well as building the JSON.
                    measureSessionEndTime = Config.getStandardTimeUTCString(sleepSession.stopTime!!)
                    startTime = Config.getStandardTimeUTCString(sleepSession.startTime)
                    endTime = Config.getStandardTimeUTCString(sleepSession.stopTime!!)

                }),
                sleepSession.eventData.startTime,
                false,
                false
            )

            logNewOrUpdateUserEvent(context, userEvent, household)
        }

        /**
         * Asyncronously migrate sleep session logs to the synchronization database.
         * It automatically tries to synchronize with AWS DynamoDB afterwards.
         */
        @SuppressLint("StaticFieldLeak")
        private class SleepLogMigrator(private val context: Context, val onCompletedCallbackAWS: AWSDynamoDBAsyncUpdateCallback) : AsyncTask<Household?, Unit, Unit>() {

            private var caughtException : Exception? = null

            override fun doInBackground(vararg household: Household?){
                if (household.isNotEmpty()) {
                    try {
                        // A null household throws on the !! and is reported through onFailure. The
                        // legacy-log branch of the migration finishes on its own thread and tasks.
                        // Completion reported here only covers the part that ran synchronously.
                        migrateSleepSessionLogs(context, household.first()!!)
                    } catch (e: Exception) {
                        caughtException = e
                        Log.e(tag, "Could migrate sleepEvents!", e)
                    }
                }
            }

            override fun onPostExecute(result: Unit?) {
                super.onPostExecute(result)
                // caughtException is written in doInBackground and read here. AsyncTask makes that
                // write visible to onPostExecute.
                if (caughtException == null) {
                    ThreadUtils.runOnUiThread {
                        onCompletedCallbackAWS.onCompleted()
                    }
                }
                else {
                    ThreadUtils.runOnUiThread {
                        onCompletedCallbackAWS.onFailure(caughtException!!)
                    }
                }
            }
        }

        /**
         * Asyncronously add new UserEvents to DAO
         */
        @SuppressLint("StaticFieldLeak")
        private class LogNewUserEventTask(private val context: Context, val onCompletedCallbackAWS: AWSDynamoDBAsyncUpdateCallback) : AsyncTask<List<UserEventRoom>, Unit, Unit>() {

            private var caughtException : Exception? = null

            override fun doInBackground(vararg event: List<UserEventRoom>){
                if (event.isNotEmpty()) {
                    try {
                        // Only the first list passed to execute is saved. An empty call saves
                        // nothing and still reports completion.
                        addAllNewUserEvents(context, event.first())
                    } catch (e: Exception) {
                        caughtException = e
                        Log.e(tag, "Could save new sleepEvents!", e)
                    }
                }
            }

            override fun onPostExecute(result: Unit?) {
                super.onPostExecute(result)
                if (caughtException == null) {
                    ThreadUtils.runOnUiThread {
                        onCompletedCallbackAWS.onCompleted()
                    }
                }
                else {
                    ThreadUtils.runOnUiThread {
                        onCompletedCallbackAWS.onFailure(caughtException!!)
                    }
                }
            }
        }

        /**
         * Asyncronously get sleep logs entries stored in DynamoDb and merge with stored locally
         * Depends upon saved latest retrieved timestamp from DynamoDb syncrhonization.
         * If latest entryTimestamp is set stored, only the log entries since the timestamp will be merged with the local sleep session logs.
         * Otherwise, all log entries. After the operation is set, the latest entryTimestamp will be updated.
         */
        @SuppressLint("StaticFieldLeak")
        private class UserEventLogMerger(private val context: Context, private val child : Child, private val allDynamoDBEvents : List<UserEvent>? = null, val onCompletedCallbackAWS: AWSDynamoDBAsyncUpdateCallback? = null) : AsyncTask<Household?, Unit, Unit>() {

            private var caughtException : Exception? = null

            override fun doInBackground(vararg household: Household?){
                try {
                    // Retrieve the latest entry timestamp of synchronized events.
                    val latestTimeStamp = getLatestTimestampSynchronized(context, child)
                    // A stored sync mark takes precedence over a list passed in. With a mark, only
                    // events whose EntryTimestamp is strictly greater are queried. Without a mark,
                    // the list handed over by the migration is reused so it is not fetched twice.
                    // With neither, every remote event for the child is loaded.
                    val dynamoDBUserEventsGeneric = when {
                        latestTimeStamp != null -> getDynamoDBUserEventsGTEntryTimestamp(
                            child,
                            latestTimeStamp,
                            AWSMobileClient.getInstance().awsCredentials,
                            AWSMobileClient.getInstance().configuration
                        )
                        // This list is used only while no sync mark exists for the child.
                        allDynamoDBEvents != null -> allDynamoDBEvents
                        else -> getAllDynamoDBUserEvents(
                            child,
                            AWSMobileClient.getInstance().awsCredentials,
                            AWSMobileClient.getInstance().configuration
                        )
                    }

                    // Convert all UserEvents retrieved from DynamoDB to local UserEventRooms
                    val type: Type = object : TypeToken<Map<String, Any?>>() {}.type
                    // Any null field on a remote event throws here, and that aborts the whole
                    // merge for this child before anything is inserted. Downloaded rows are stored
                    // as synchronized and keep the remote deleted flag, so deletions travel as a
                    // flag, not as row removal. The local start-time column is filled from the
                    // "StartTime" key of the event JSON, or null if the key is missing. Gson turns
                    // a JSON number into a Double, so a numeric value would be stored as Double
                    // text; a string value is kept unchanged.
                    val allUserEventRooms = dynamoDBUserEventsGeneric.map {
                        UserEventRoom(
                            it.eventId!!,
                            it.entryTimestamp!!,
                            it.childId!!,
                            it.eventType!!,
                            it.eventData!!,
                            if (Gson().fromJson<Map<String, Any>>(
                                    it.eventData,
                                    type
                                ).containsKey("StartTime")
                            ) Gson().fromJson<Map<String, Any>>(
                                it.eventData,
                                type
                            )["StartTime"].toString() else null,
                            true,
                            it.deleted
                        )
                    }

                    // Merge all UserEvents retrieved from DynamoDB
                    addAllNewUserEvents(
                        context,
                        allUserEventRooms
                    )

                    // Stored non-synchronized user events in db to the dynamoDb database
                    // retrieve unsynchronized userEvents from DAO
                    val nonSynchronizedEvents = getAllNonSynchronizedEvents(context, child)
                    // This read comes after the downloaded events were inserted with synchronized
                    // set to true, so those rows are not sent back. Only rows still flagged
                    // unsynchronized for this child are mapped for upload.
                    val nonSynchronizedEventsAsDynamoDB = nonSynchronizedEvents.map { entry ->
                        UserEvent().apply {
                            eventData = entry.eventData
                            eventId = entry.eventId
                            childId = entry.childId
                            eventType = entry.userEventType
                            // Stamped with the upload time: other devices fetch only events stamped after their
                            // last sync, so one made here while offline still reaches them.
                            entryTimestamp = Config.getStandardTimeUTCString()
                            deleted = entry.isDeleted

                        }
                    }

                    // Save all to DynamoDb
                    val failedBatches =
                        saveUserEventsDynamoDB(
                            nonSynchronizedEventsAsDynamoDB,
                            AWSMobileClient.getInstance().awsCredentials,
                            AWSMobileClient.getInstance().configuration
                        )

                    // Flags and the mark only move together, and only when every batch was
                    // written. If any batch fails, all rows read above stay unsynchronized and the
                    // mark stays where it was. The next run therefore re-downloads the same range
                    // and re-uploads every row.
                    if (failedBatches.isEmpty()) {
                        // Successfully synchronized! 1) mark all events as synchronized
                        // and 2) save the latest synchronization timestamp
                        setAllUserEventsSynchronized(
                            context,
                            nonSynchronizedEvents
                        ) // set all previous as synchronized
                        // The mark is the device's current UTC time when the upload finished, not
                        // the largest EntryTimestamp that was downloaded. The next run asks the
                        // index only for events stamped after this moment.
                        setLatestTimestampSynchronized(
                            context,
                            child,
                            Config.getStandardTimeUTCString()
                        )
                    } else {
                        // Error :(
                        failedBatches.forEach {
                            // Failed batches are only logged and no exception is raised, so
                            // onPostExecute still reports completion to the caller.
                            Log.e(tag, "Could batch upload new sleepEvents to DynamoDB:" + it.exception.message, it.exception)
                        }
                    }
                }
                catch (e : Exception) {
                    // Any exception, including a null field in a remote event, aborts the merge
                    // for this child. Neither the flags nor the mark change.
                    caughtException = e
                    Log.e(tag, "Could not sleepEvents!", e)
                }
            }

            override fun onPostExecute(result: Unit?) {
                super.onPostExecute(result)
                if (caughtException == null) {
                    ThreadUtils.runOnUiThread {
                        onCompletedCallbackAWS?.onCompleted()
                    }
                }
                else {
                    ThreadUtils.runOnUiThread {
                        onCompletedCallbackAWS?.onFailure(caughtException!!)
                    }
                }
            }

        }

        /**
         * Asyncronously Retrieve UserEventRooms for a certain child within a certain timeframe from the local Room cache.
         */
        @SuppressLint("StaticFieldLeak")
        private class DataFetcher(
            private val context: Context,
            private val onCompletedCallbackAWS: AWSDynamoDBAsyncFetchCallback<List<UserEventRoom>>,
            private val filterStartInterval : String,
            private val filterEndInterval : String? = null
        ) :
            AsyncTask<Child?, Unit, List<UserEventRoom>>() {

            private var caughtException: Exception? = null

            override fun doInBackground(vararg child: Child?): List<UserEventRoom> {
                if (child.isNotEmpty()) {
                    try {
                        if (MySingleton.userEventsDatabase == null) {
                            MySingleton.userEventsDatabase =
                                Room.databaseBuilder(
                                    context,
                                    UserEventDatabase::class.java,
                                    "UserEventDatabase"
                                ).build()
                        }

                        // With an end bound, this queries the range between the two bounds.
                        // Without one, it queries everything from the start bound onward. Both
                        // compare the stored start-time strings.
                        return filterEndInterval?.let { endFilterInterval -> MySingleton.userEventsDatabase!!.userEventDao()
                            .findByEventStartDateBetweenDates(
                                filterStartInterval,
                                endFilterInterval,
                                child.first()!!.id!!
                            )
                        } ?: MySingleton.userEventsDatabase!!.userEventDao()
                            .findByGreaterEventStartDate(filterStartInterval, child.first()!!.id!!)
                    } catch (e: Exception) {
                        caughtException = e
                        Log.e(tag, "Could not sleepEvents!", e)
                    }
                }

                // This is reached with no child given, or after an exception. In the exception
                // case, onPostExecute reports onFailure instead of this empty list.
                return emptyList()
            }

            override fun onPostExecute(result: List<UserEventRoom>?) {
                super.onPostExecute(result)
                if (caughtException == null) {
                    ThreadUtils.runOnUiThread {
                        onCompletedCallbackAWS.onSuccessful(result)
                    }
                } else {
                    ThreadUtils.runOnUiThread {
                        onCompletedCallbackAWS.onFailure(caughtException!!)
                    }
                }
            }
        }

        /**
         * Asyncronously retrieve one or several UserEvents from the local Room cache with the given event ids.
         */
        @SuppressLint("StaticFieldLeak")
        private class EventDataFetcherById(
            private val context: Context,
            private val onCompletedCallbackAWS: AWSDynamoDBAsyncFetchCallback<List<UserEventRoom>>,
            private val eventIds : List<String>
        ) :
            AsyncTask<Unit, Unit, List<UserEventRoom>>() {

            private var caughtException: Exception? = null

            override fun doInBackground(vararg params: Unit): List<UserEventRoom> {
                try {
                    if (MySingleton.userEventsDatabase == null) {
                        MySingleton.userEventsDatabase =
                            Room.databaseBuilder(
                                context,
                                UserEventDatabase::class.java,
                                "UserEventDatabase"
                            ).build()
                    }

                    // Ids with no stored row are left out of the result, so the result can be
                    // shorter than eventIds.
                    return MySingleton.userEventsDatabase!!.userEventDao()
                            .loadAllByIds(eventIds)
                } catch (e: Exception) {
                    caughtException = e
                    Log.e(tag, "Could not sleepEvents!", e)
                }

                return emptyList()
            }

            override fun onPostExecute(result: List<UserEventRoom>?) {
                super.onPostExecute(result)
                if (caughtException == null) {
                    ThreadUtils.runOnUiThread {
                        onCompletedCallbackAWS.onSuccessful(result)
                    }
                } else {
                    ThreadUtils.runOnUiThread {
                        onCompletedCallbackAWS.onFailure(caughtException!!)
                    }
                }
            }
        }

        /**
         * Asyncronously retrieve the start time of the first UserEventRoom for a certain child from the local Room cache.
         */
        @SuppressLint("StaticFieldLeak")
        private class FirstEventDateFetcher(
            private val context: Context,
            private val onCompletedCallbackAWS: AWSDynamoDBAsyncFetchCallback<String>
        ) :
            AsyncTask<Child?, Void, String?>() {

            private var caughtException: Exception? = null

            override fun doInBackground(vararg child: Child?): String? {
                if (child.isNotEmpty()) {
                    try {
                        if (MySingleton.userEventsDatabase == null) {
                            MySingleton.userEventsDatabase =
                                Room.databaseBuilder(
                                    context,
                                    UserEventDatabase::class.java,
                                    "UserEventDatabase"
                                ).build()
                        }

                        return MySingleton.userEventsDatabase!!.userEventDao()
                            .getFirstEventStartTime(child.first()!!.id!!)
                    } catch (e: Exception) {
                        caughtException = e
                        Log.e(tag, "Could fetch first userEvent date!", e)
                    }
                }

                // A null result is delivered as success, both when the child has no events and
                // when no child is given.
                return null
            }

            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)
                if (caughtException == null) {
                    ThreadUtils.runOnUiThread {
                        onCompletedCallbackAWS.onSuccessful(result)
                    }
                } else {
                    ThreadUtils.runOnUiThread {
                        onCompletedCallbackAWS.onFailure(caughtException!!)
                    }
                }
            }
        }

        /**
         * Asyncronously retrieve UserEventRooms for a certain child and event type.
         */
        @SuppressLint("StaticFieldLeak")
        private class EventDataFetcherByType(
            private val context: Context,
            private val onCompletedCallbackAWS: AWSDynamoDBAsyncFetchCallback<List<UserEventRoom>>,
            private val child: Child,
            private val eventType : UserEventType
        ) :
            AsyncTask<Unit, Unit, List<UserEventRoom>>() {

            private var caughtException: Exception? = null

            override fun doInBackground(vararg params: Unit): List<UserEventRoom> {

                try {
                        if (MySingleton.userEventsDatabase == null) {
                            MySingleton.userEventsDatabase =
                                Room.databaseBuilder(
                                    context,
                                    UserEventDatabase::class.java,
                                    "UserEventDatabase"
                                ).build()
                        }
                        // Stored rows carry UserEventType.toString(), but this query uses name.
                        // The two match only as long as the enum does not override toString.
                        return MySingleton.userEventsDatabase!!.userEventDao()
                            .getAllOfType(
                                child.id!!,
                                eventType.name)
                } catch (e: Exception) {
                        caughtException = e
                        Log.e(tag, "Could not sleepEvents!", e)
                    }

                return emptyList()
            }

            override fun onPostExecute(result: List<UserEventRoom>?) {
                super.onPostExecute(result)
                if (caughtException == null) {
                    ThreadUtils.runOnUiThread {
                        onCompletedCallbackAWS.onSuccessful(result)
                    }
                } else {
                    ThreadUtils.runOnUiThread {
                        onCompletedCallbackAWS.onFailure(caughtException!!)
                    }
                }
            }
        }

        /**
         * Asyncronously Retrieve UserEventRooms for a certain child within a certain timeframe from
         * the local Room cache, along with sleep session that has not yet been saved to the db,
         * and parse into WeekViewEvents.
         */
        @SuppressLint("StaticFieldLeak")
        private class WeekViewDataFetcher(
            private val context: Context,
            private val activeSleepSession : SleepSession?,
            private val onCompletedCallbackAWS: AWSDynamoDBAsyncFetchCallback<List<WeekViewEvent>>,
            private val filterStartInterval : String,
            private val filterEndInterval : String? = null
        ) :
            AsyncTask<Child?, Void, List<WeekViewEvent>>() {

            private var caughtException: Exception? = null

            override fun doInBackground(vararg child: Child?): List<WeekViewEvent> {
                if (child.isNotEmpty()) {
                    try {
                        if (MySingleton.userEventsDatabase == null) {
                            MySingleton.userEventsDatabase =
                                Room.databaseBuilder(
                                    context,
                                    UserEventDatabase::class.java,
                                    "UserEventDatabase"
                                ).build()
                        }

                        val cachedSessions : List<UserEventRoom>
                        cachedSessions = filterEndInterval?.let { filterEndInterval -> MySingleton.userEventsDatabase!!.userEventDao()
                            .findByEventStartDateBetweenDates(
                                filterStartInterval,
                                filterEndInterval,
                                child.first()!!.id!!
                            )
                        } ?: MySingleton.userEventsDatabase!!.userEventDao()
                            .findByGreaterEventStartDate(filterStartInterval, child.first()!!.id!!)
                        val newWeekViewEvent = mutableListOf<WeekViewEvent>()

                        // Map cached sleep sessions first
                        newWeekViewEvent.addAll(cachedSessions.filter { event -> event.userEventType == UserEventType.SLEEP_SESSION.toString() }
                            .map {
                                // A sleep event whose JSON cannot be parsed throws on the !!. That
                                // turns the whole fetch into onFailure, not a skipped entry. A
                                // missing endTime becomes an open-ended event.
                                WeekViewEvent.createParvelWeekViwEvent(
                                    it.eventId,
                                    Config.getStandardLocalTimeFromUTCString(
                                        it.eventParsed(SleepSessionEvent::class.java)!!.startTime
                                    ),
                                    it.eventParsed(SleepSessionEvent::class.java)!!.endTime?.let {endTime -> Config.getStandardLocalTimeFromUTCString(
                                            endTime
                                        ) },
                                    SleepLogItemTypeHelper.getColor(context, SleepLogItemType.SLEEP_SESSION),
                                    it.userEventType,
                                    it.eventData
                                )
                            })

                        // Add the active sleep session if it started within the filter interval
                        activeSleepSession?.let { activeSession ->
                            val filterEndTime = if (filterEndInterval != null) Config.getStandardLocalTimeFromUTCString(filterEndInterval).time else Calendar.getInstance().time.time
                            // Both bounds are compared as instants in milliseconds, and both are
                            // inclusive. With no end bound, the current time is the end. Example:
                            // bounds 08:00 to 20:00 local; a session that started at 20:00 is
                            // shown, and one that started at 20:01 is not.
                            val filterStartTime = Config.getStandardLocalTimeFromUTCString(filterStartInterval).time
                            // The ongoing session has no id and no end, and it gets its own
                            // colour, so it can be told apart from stored sessions.
                            if (filterStartTime <= activeSession.startTime.time && filterEndTime >= activeSession.startTime.time) {
                                // Convert to weekView event

                                newWeekViewEvent.add(WeekViewEvent.createParvelWeekViwEvent(
                                    null,
                                    activeSession.startTime,
                                    null,
                                    SleepLogItemTypeHelper.getColor(
                                        context,
                                        SleepLogItemType.ONGOING_SLEEP_SESSION
                                    ),
                                    UserEventType.SLEEP_SESSION.name,
                                    Gson().toJson(
                                        activeSession.eventData
                                    )
                                ))
                            }
                        }

                        return newWeekViewEvent
                    } catch (e: Exception) {
                        caughtException = e
                        Log.e(tag, "Could not sleepEvents!", e)
                    }
                }

                return emptyList()
            }

            override fun onPostExecute(result: List<WeekViewEvent>?) {
                super.onPostExecute(result)
                if (caughtException == null) {
                    ThreadUtils.runOnUiThread {
                        onCompletedCallbackAWS.onSuccessful(result)
                    }
                } else {
                    ThreadUtils.runOnUiThread {
                        onCompletedCallbackAWS.onFailure(caughtException!!)
                    }
                }
            }
        }
    }
}
