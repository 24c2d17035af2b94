/*
 * Reads and writes the app's DynamoDB items through DynamoDBMapper: households, user-to-household
 * links, invites, sleep logs and sensor readings. Each public entry point passes its input to an
 * AsyncTask, whose doInBackground calls private helpers. Each helper builds a fresh client and
 * mapper from the AWSMobileClient singleton's credentials and configuration, so no client or
 * mapper is shared between calls. A task stores any exception in its caughtException field during
 * doInBackground, and onPostExecute reads that field to choose the callback's success or failure
 * method. Results reach callers only through those callbacks, except for the two entry points that
 * block on get().
 */
package garlatec.parvel2app.utils.aws

import android.content.Context
import android.os.AsyncTask
import android.util.Log

import com.amazonaws.AmazonClientException
import com.amazonaws.auth.AWSCredentials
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
import com.amazonaws.services.dynamodbv2.model.PutItemRequest
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry

import java.net.SocketTimeoutException
import java.security.InvalidParameterException
import java.security.SecureRandom
import java.util.Date
import java.util.UUID

import kotlin.concurrent.thread

import garlatec.parvel2app.Config
import garlatec.parvel2app.UserConfigInfo
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.ConnectionData
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceStartupInfo
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.dataobjects.HouseholdSharing
import garlatec.parvel2app.dataobjects.MeasureSession
import garlatec.parvel2app.dataobjects.ParticipatingUserHousehold
import garlatec.parvel2app.dataobjects.SensorDataEntry
import garlatec.parvel2app.dataobjects.SensorDataType
import garlatec.parvel2app.dataobjects.SleepSessionLogChild
import garlatec.parvel2app.dataobjects.UserInfo
import garlatec.parvel2app.model.Alarm
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.SensorDataRequest
import garlatec.parvel2app.utils.SensorDataValues
import garlatec.parvel2app.utils.TimeDurationUtil

/**
 * Holds no instance state: every member sits in the companion object, and the state of each call
 * lives in the AsyncTask instance that call creates.
 */
class AWSDynamoUtils {

    companion object {

        /**
         * Reads the link rows of the first household in userConfigInfo, then loads the UserInfo of
         * each linked user. The household list must not be empty, because first() throws on an
         * empty list before any task starts.
         */
        fun getUserInfoOfAllUsersInHousehold(userConfigInfo: UserConfigInfo, awsDynamoDBAsyncFetchCallback: AWSDynamoDBAsyncFetchCallback<List<UserInfo>>) {
            AsyncDynamoDBParticipatingUsersFetcher(awsDynamoDBAsyncFetchCallback).execute(userConfigInfo.households.first())
        }

        /**
         * Loads the household whose key fields are set on the given object; the callback receives
         * null when no item matches that key.
         */
        fun getExistingHH(household: Household, awsDynamoDBAsyncFetchCallback: AWSDynamoDBAsyncFetchCallback<Household>) {
            AsyncDynamoDBDataFetcher(awsDynamoDBAsyncFetchCallback).execute(household)
        }

        /**
         * Removes the user's link rows for the first household (every member's rows when the
         * account is shared) and then the UserInfo item; see AsyncDynamoDBAccountDeleter.
         */
        fun deleteAccount(userConfigInfo: UserConfigInfo, awsDynamoDBAsyncUpdateCallback: AWSDynamoDBAsyncUpdateCallback) {
            AsyncDynamoDBAccountDeleter(awsDynamoDBAsyncUpdateCallback).execute(userConfigInfo)
        }

        /**
         * Deletes the single link row named by this cognitoSub and household id pair; the
         * household item and other members' links stay in place.
         */
        fun deleteAccountLinkForUser(cognitoSub: String, householdId: String, awsDynamoDBAsyncUpdateCallback: AWSDynamoDBAsyncUpdateCallback) {
            AsyncHouseholdLinkDeleter(awsDynamoDBAsyncUpdateCallback, cognitoSub = cognitoSub, householdId = householdId).execute()
        }

        /**
         * Same as deleteAccountLinkForUser for the signed-in user and the first household. Both
         * cognitoSub and the household id must be non-null, or the !! throws on the calling thread
         * before any task starts.
         */
        fun deleteAccountLink(userConfigInfo: UserConfigInfo, awsDynamoDBAsyncUpdateCallback: AWSDynamoDBAsyncUpdateCallback) {
            AsyncHouseholdLinkDeleter(awsDynamoDBAsyncUpdateCallback, cognitoSub = userConfigInfo.userInfo.cognitoSub!!, householdId = userConfigInfo.households.first().id!!).execute()
        }

        /**
         * Checks invitePinCode against the invite stored for this user. On a match it moves the
         * user out of their first household and into the invited one.
         */
        fun acceptMultiUserInvite(userConfigInfo: UserConfigInfo, invitePinCode: String, awsDynamoDBAsyncUpdateCallback: AWSDynamoDBAsyncUpdateCallback) {
            AsyncUserInviteAcceptor(awsDynamoDBAsyncUpdateCallback, userConfigInfo.userInfo, userConfigInfo.households.first()).execute(invitePinCode)
        }

        /**
         * Looks up a user by email and, if one exists, stores a four-digit invite code for them.
         * The callback separates three outcomes: unknown email, success with the code, and
         * failure.
         */
        fun createMultiUserInvite(email: String, household: Household, awsDynamoDBAsyncInviteCreatedCallback: AWSDynamoDBAsyncInviteCreatedCallback) {
            AsyncUserInviteCreator(awsDynamoDBAsyncInviteCreatedCallback, household).execute(email)
        }

        /**
         * Blocks the calling thread with get() until the put finishes. AsyncTask.execute queues
         * work on the shared serial executor, so this wait also covers any tasks queued before it.
         * Returns false on socket timeouts and AWS client errors.
         */
        fun saveDeviceStartupInfo(deviceStartupInfo: DeviceStartupInfo): Boolean {
            return SaveDeviceStartupInfoExecutor().execute(deviceStartupInfo).get()
        }

        /**
         * Saves data with DynamoDBMapper.save in the background. When no callback is given, a
         * failure is only logged.
         */
        fun <T> updateDynamoDBDataAsync(data: T, callbackAWSAsync: AWSDynamoDBAsyncUpdateCallback? = null) {
            AsyncDynamoDBUpdater<T>(callbackAWSAsync).execute(data)
        }

        /**
         * Saves the given household and also a link row for the user, unless the user's cognitoSub
         * is the placeholder value checked in createHHFromObject.
         */
        fun createHouseholdFromObject(userInfo: UserInfo, household: Household, callbackAWSAsync: AWSDynamoDBAsyncUpdateCallback) {
            AsyncHouseholdFromObjectCreator(callbackAWSAsync).execute(Pair(userInfo, household))
        }

        /**
         * Creates a new household with a random UUID id. The callback gets a new config whose
         * household list is the old list with the new household appended.
         */
        fun createHousehold(userConfigInfo: UserConfigInfo, callbackAWSUserConfigInfo: AWSDynamoDBUserConfigInfoCallback) {
            AsyncHouseholdCreator(callbackAWSUserConfigInfo).execute(userConfigInfo)
        }

        /**
         * Builds the user's UserConfigInfo from their DynamoDB link rows, or from local storage
         * when the user has no links or carries the placeholder cognitoSub.
         */
        fun getUserConfig(context: Context, userInfo: UserInfo, callbackAWSUserConfigInfo: AWSDynamoDBUserConfigInfoCallback) {
            AsyncUserConfigRetriever(context, callbackAWSUserConfigInfo).execute(userInfo)
        }

        /**
         * Loads the ConnectionData keyed by the device id; a null result means no item exists for
         * that device.
         */
        fun getDeviceConnectionData(device: Device, callbackAWS: AWSDynamoDBAsyncFetchCallback<ConnectionData>) {
            AsyncDynamoDBDataFetcher(callbackAWS).execute(ConnectionData().apply { deviceId = device.id })
        }

        fun getExistingMeasureSession(child: Child, callbackAWS: AWSDynamoDBAsyncFetchCallback<MeasureSession>) {
            AsyncDynamoDBDataFetcher(callbackAWS).execute(MeasureSession().apply { childId = child.id })
        }

        /**
         * Blocks until the load finishes and returns the loaded session, or null if the session is
         * absent or the load failed. The callback is still invoked afterwards from onPostExecute
         * on the main thread.
         */
        fun getExistingMeasureSessionSynchronously(child: Child, callbackAWS: AWSDynamoDBAsyncFetchCallback<MeasureSession>): MeasureSession? {
            return AsyncDynamoDBDataFetcher(callbackAWS).execute(MeasureSession().apply { childId = child.id }).get()
        }

        /**
         * Reconciles the local sleep logs for the period with the logs stored remotely and uploads
         * the newer local ones; AsyncSleepSessionLogMerger holds the per-day rule.
         */
        fun mergeSleepSessionLogs(periodFrom: String, periodTo: String, child: Child,
                                  logs: List<SleepSessionLogChild>, callbackAWS: AWSDynamoDBSleepLogMergedCallback) {
            AsyncSleepSessionLogMerger(callbackAWS).execute(SleepLogCondition(periodFrom, periodTo, child, logs))
        }

        fun getUserInfoFromCognitoSub(cognitoSub: String, callbackAWS: AWSDynamoDBAsyncFetchCallback<UserInfo>) {
            AsyncDynamoDBDataFetcher(callbackAWS).execute(UserInfo().apply { this.cognitoSub = cognitoSub })
        }

        /**
         * Uses only the key attributes set on data to find the item. Returns a newly mapped
         * object, or null when the table has no item with that key.
         */
        private fun <T> fetchDynamoDBData(data: T, credentialsProvider: AWSCredentials, awsConfiguration: AWSConfiguration): T {
            return DynamoDBMapper.builder()
                    .dynamoDBClient(AmazonDynamoDBClient(credentialsProvider))
                    .awsConfiguration(awsConfiguration)
                    .build()
                    .load(data)
        }

        /**
         * Deletes a household together with every link row that points to it. The links are
         * deleted first, so an error that stops the loop leaves the household item in place and
         * still loadable.
         */
        private fun deleteHH(householdData: Household, credentialsProvider: AWSCredentials, awsConfiguration: AWSConfiguration) {
            val dynDbMapper = DynamoDBMapper.builder()
                    .dynamoDBClient(AmazonDynamoDBClient(credentialsProvider))
                    .awsConfiguration(awsConfiguration)
                    .build()

            // Read through the HouseholdId index, and only the first result page is used, so links
            // beyond that page are not deleted.
            val partHH = getParticipatingUsersInHH(householdData.id!!, credentialsProvider, awsConfiguration)

            for (partUser in partHH) {
                dynDbMapper.delete(partUser)
            }

            dynDbMapper.delete(householdData)
        }

        /**
         * The delete depends on householdId and userCognitoSub together identifying the row; no
         * other field is set.
         */
        private fun deleteHHLink(householdId: String, cognitoSub: String, credentialsProvider: AWSCredentials, awsConfiguration: AWSConfiguration) {
            val dynDbMapper = DynamoDBMapper.builder()
                    .dynamoDBClient(AmazonDynamoDBClient(credentialsProvider))
                    .awsConfiguration(awsConfiguration)
                    .build()

            dynDbMapper.delete(ParticipatingUserHousehold().apply {
                this.householdId = householdId
                this.userCognitoSub = cognitoSub
            })
        }

        /**
         * Public synchronous load of one household by id, returning null when it is absent. It
         * does network I/O, so it must not be called on the main thread.
         */
        fun getHH(householdId: String, credentialsProvider: AWSCredentials, awsConfiguration: AWSConfiguration): Household? {
            return DynamoDBMapper.builder()
                    .dynamoDBClient(AmazonDynamoDBClient(credentialsProvider))
                    .awsConfiguration(awsConfiguration)
                    .build()
                    .load(Household().apply { this.id = householdId })
        }

        /**
         * Synchronously deletes whatever item the key fields of deletionObject identify.
         */
        private fun <T> delete(deletionObject: T, credentialsProvider: AWSCredentials, awsConfiguration: AWSConfiguration) {
            val dynDbMapper = DynamoDBMapper.builder()
                    .dynamoDBClient(AmazonDynamoDBClient(credentialsProvider))
                    .awsConfiguration(awsConfiguration)
                    .build()

            dynDbMapper.delete(deletionObject)
        }

        /**
         * Finds users by email through the "Email-index" global secondary index. Consistent read
         * is off because such indexes serve only eventually consistent reads, so a user registered
         * moments ago may not appear yet. Only the first result page is returned.
         */
        private fun getUsersFromEmail(userEmail: String, credentialsProvider: AWSCredentials, awsConfiguration: AWSConfiguration): List<UserInfo> {
            val amazonDynamoDBClient = AmazonDynamoDBClient(credentialsProvider)
            val mapper = DynamoDBMapper.builder()
                    .dynamoDBClient(amazonDynamoDBClient)
                    .awsConfiguration(awsConfiguration)
                    .build()

            val partitionKeyValues = UserInfo().apply {
                this.email = userEmail
            }

            val queryExpression = DynamoDBQueryExpression<UserInfo>()
                    .withIndexName("Email-index")
                    .withHashKeyValues(partitionKeyValues)
                    .withConsistentRead(false)
                    .withScanIndexForward(false)

            return mapper.queryPage(UserInfo::class.java, queryExpression).results
        }

        /**
         * Returns the child's logs whose LogPeriodDate lies between periodFrom and periodTo, both
         * ends included, newest first and first page only. The bounds are compared as strings, so
         * the period strings must use a zero-padded format that sorts in time order.
         */
        private fun getSleepSessionLogs(periodFrom: String, periodTo: String, child: Child, credentialsProvider: AWSCredentials,
                                        awsConfiguration: AWSConfiguration): List<SleepSessionLogChild> {
            val amazonDynamoDBClient = AmazonDynamoDBClient(credentialsProvider)
            val dynamoDBMapper = DynamoDBMapper.builder()
                    .dynamoDBClient(amazonDynamoDBClient)
                    .awsConfiguration(awsConfiguration)
                    .build()

            val partitionKeyValues = SleepSessionLogChild().apply {
                this.childId = child.id
            }

            val rangeKeyCondition = Condition().apply {
                // DynamoDB rejects a BETWEEN condition whose first value sorts after its second
                // value, so periodFrom must not sort after periodTo.
                this.setComparisonOperator(ComparisonOperator.BETWEEN)
                this.setAttributeValueList(listOf(
                        AttributeValue().apply {
                            this.s = periodFrom
                        },
                        AttributeValue().apply {
                            this.s = periodTo
                        }
                ))
            }

            val queryExpression = DynamoDBQueryExpression<SleepSessionLogChild>()
                    .withHashKeyValues(partitionKeyValues)
                    .withRangeKeyCondition("LogPeriodDate", rangeKeyCondition)
                    .withScanIndexForward(false)

            return dynamoDBMapper.queryPage(SleepSessionLogChild::class.java, queryExpression).results
        }

        /**
         * Returns every reading for the device after dateFrom, or from dateFrom to dateEnd when an
         * end is given, newest first. query() fetches pages lazily, and toList() forces all of
         * them to load here on the background thread.
         */
        private fun getSensorDataEntries(device: Device, dateFrom: String, credentialsProvider: AWSCredentials,
                                        awsConfiguration: AWSConfiguration, dateEnd: String? = null): List<SensorDataEntry> {
            val amazonDynamoDBClient = AmazonDynamoDBClient(credentialsProvider)
            val dynamoDBMapper = DynamoDBMapper.builder()
                    .dynamoDBClient(amazonDynamoDBClient)
                    .awsConfiguration(awsConfiguration)
                    .build()

            val partitionKeyValues = SensorDataEntry().apply {
                this.deviceId = device.id
            }

            val rangeKeyCondition = Condition().apply {

                // Without an end date, GT leaves out an entry stamped exactly at dateFrom. The
                // BETWEEN branch includes both bounds.
                if (dateEnd == null) {

                    this.setComparisonOperator(ComparisonOperator.GT)
                    this.setAttributeValueList(listOf(
                            AttributeValue().apply {
                                this.s = dateFrom
                            }
                    ))

                }
                else {

                    this.setComparisonOperator(ComparisonOperator.BETWEEN)
                    this.setAttributeValueList(listOf(
                            AttributeValue().apply {
                                this.s = dateFrom
                            },
                            AttributeValue().apply {
                                this.s = dateEnd
                            }
                    ))

                }

            }

            val queryExpression = DynamoDBQueryExpression<SensorDataEntry>()
                    .withHashKeyValues(partitionKeyValues)
                    .withRangeKeyCondition("TimeOfMeasure", rangeKeyCondition)
                    .withScanIndexForward(false)

            return dynamoDBMapper.query(SensorDataEntry::class.java, queryExpression).toList()
        }

        /**
         * Splits raw readings into chart series by type. The x value is
         * TimeDurationUtil.durationToFloat of the measure time against sessionStartTime, and the y
         * value is the number stored under the type's key in the value map. Every used entry needs
         * a non-null timeOfMeasure and value and the matching key; otherwise a !! throws and the
         * calling task reports a failure.
         */
        private fun convertSensorDataEntries(awsData: List<SensorDataEntry>, sessionStartTime: Date): SensorDataValues {

            // Each query returns newest first, so reversed() puts one query's entries in ascending
            // time order, as chart entry lists expect. Readings concatenated as A3,A2,A1,B3,B2,B1
            // come out as B1,B2,B3,A1,A2,A3: each request ascends, and the last request comes
            // first.
            val motionData = awsData.filter {
                it.type == SensorDataType.MOTION
            }.map {

                BarEntry(TimeDurationUtil.durationToFloat(it.timeOfMeasure!!, sessionStartTime), it.value!!["Motion"]!!.toFloat())

            }.reversed()

            val temperatureData = awsData.filter {
                it.type == SensorDataType.TEMPERATURE
            }.map {

                Entry(TimeDurationUtil.durationToFloat(it.timeOfMeasure!!, sessionStartTime), it.value!!["Temperature"]!!.toFloat())

            }.reversed()

            val audioData = awsData.filter {
                it.type == SensorDataType.AUDIO
            }.map {

                BarEntry(TimeDurationUtil.durationToFloat(it.timeOfMeasure!!, sessionStartTime), it.value!!["Amplitude"]!!.toFloat())

            }.reversed()

            // Alarms can be of any type, so their number is taken from the first entry of the
            // value map instead of a fixed key. sortedBy then orders them by timeOfMeasure,
            // whatever order they arrived in.
            val alarmData = awsData.filter { it.dataIsAlarm }.map {

                Alarm(
                        it.type,
                        it.timeOfMeasure!!,
                        it.value!!.entries.first().value.toFloat()
                )

            }.sortedBy { it.timeOfMeasure }

            // The fourth argument is the time of the first raw entry, which is the newest reading
            // of the first request, or null when nothing was fetched.
            return SensorDataValues(motionData, temperatureData, audioData, awsData.firstOrNull()?.timeOfMeasure, alarmData)
        }

        /**
         * Writes the link row with primary = false. AsyncUserConfigRetriever reads any non-primary
         * link as meaning the account is linked into another household.
         */
        private fun joinHH(householdId: String, userInfo: UserInfo, credentialsProvider: AWSCredentials, awsConfiguration: AWSConfiguration) {
            val dynDbMapper = DynamoDBMapper.builder()
                    .dynamoDBClient(AmazonDynamoDBClient(credentialsProvider))
                    .awsConfiguration(awsConfiguration)
                    .build()

            val utcTimeString = Config.getStandardTimeUTCString()

            dynDbMapper.save(ParticipatingUserHousehold().apply {
                this.householdId = householdId
                this.userCognitoSub = userInfo.cognitoSub
                this.entryTimestamp = utcTimeString
                this.primary = false
            })

        }

        /**
         * The household item is saved before its link row, so if the first save throws, no link
         * row is written.
         */
        private fun createHHFromObject(userInfo: UserInfo, houseH: Household, credentialsProvider: AWSCredentials, awsConfiguration: AWSConfiguration) {
            val dynDbMapper = DynamoDBMapper.builder()
                    .dynamoDBClient(AmazonDynamoDBClient(credentialsProvider))
                    .awsConfiguration(awsConfiguration)
                    .build()

            dynDbMapper.save(houseH)

            // No link row is written for a user whose cognitoSub equals this literal; the same
            // literal is checked in createHH and AsyncUserConfigRetriever.
            if (userInfo.cognitoSub != "TEMP_CONGNITO_SUBID") {

                dynDbMapper.save(ParticipatingUserHousehold().apply {
                    this.householdId = houseH.id
                    this.userCognitoSub = userInfo.cognitoSub
                    this.entryTimestamp = houseH.entryTimestamp
                })

            }
        }

        /**
         * Queries the link rows that have the user's cognitoSub as hash key, in descending
         * range-key order, and returns the first page only. AsyncUserConfigRetriever uses the
         * first row of this list for its sharing check.
         */
        private fun getParticipatingHH(userInfo: UserInfo, credentialsProvider: AWSCredentials, awsConfiguration: AWSConfiguration): List<ParticipatingUserHousehold> {
            val partitionKeyValues = ParticipatingUserHousehold().apply {
                userCognitoSub = userInfo.cognitoSub
            }

            val queryExpression = DynamoDBQueryExpression<ParticipatingUserHousehold>()
                    .withHashKeyValues(partitionKeyValues)
                    .withScanIndexForward(false)

            return DynamoDBMapper.builder()
                    .dynamoDBClient(AmazonDynamoDBClient(credentialsProvider))
                    .awsConfiguration(awsConfiguration)
                    .build().queryPage(ParticipatingUserHousehold::class.java, queryExpression).results
        }

        /**
         * The reverse lookup: all link rows for one household through "HouseholdId-index". The
         * read is eventually consistent, so a link saved moments earlier may be missing, and only
         * the first page is returned.
         */
        private fun getParticipatingUsersInHH(householdId: String, credentialsProvider: AWSCredentials, awsConfiguration: AWSConfiguration): List<ParticipatingUserHousehold> {
            val partitionKeyValues = ParticipatingUserHousehold().apply {
                this.householdId = householdId
            }

            val queryExpression = DynamoDBQueryExpression<ParticipatingUserHousehold>()
                    .withIndexName("HouseholdId-index")
                    .withHashKeyValues(partitionKeyValues)
                    .withConsistentRead(false)
                    .withScanIndexForward(false)

            return DynamoDBMapper.builder()
                    .dynamoDBClient(AmazonDynamoDBClient(credentialsProvider))
                    .awsConfiguration(awsConfiguration)
                    .build().queryPage(ParticipatingUserHousehold::class.java, queryExpression).results
        }

        /**
         * Builds and saves an empty household with a random UUID id, empty child and device lists
         * and the current UTC timestamp; the creator's link row reuses that timestamp.
         */
        private fun createHH(usrConfigInfo: UserConfigInfo, credentialsProvider: AWSCredentials, awsConfiguration: AWSConfiguration): Household {
            val dynDbMapper = DynamoDBMapper.builder()
                    .dynamoDBClient(AmazonDynamoDBClient(credentialsProvider))
                    .awsConfiguration(awsConfiguration)
                    .build()

            val hhData = Household()
            hhData.id = UUID.randomUUID().toString()
            hhData.childList = listOf()
            hhData.deviceList = listOf()
            hhData.entryTimestamp = Config.getStandardTimeUTCString()

            // The account email is read from MySingleton.usrConfigInfo, which must be non-null
            // here or the !! throws. The email is set only when that config's user has a
            // cognitoSub other than the placeholder.
            if (MySingleton.usrConfigInfo!!.userInfo.cognitoSub != "TEMP_CONGNITO_SUBID")
                hhData.accountEmail = MySingleton.usrConfigInfo!!.userInfo.email

            dynDbMapper.save(hhData)

            // The creator's link, as createHHFromObject saves it: a later sign-in finds the household through it.
            if (usrConfigInfo.userInfo.cognitoSub != "TEMP_CONGNITO_SUBID")
                dynDbMapper.save(ParticipatingUserHousehold().apply {
                    this.householdId = hhData.id
                    this.userCognitoSub = usrConfigInfo.userInfo.cognitoSub
                    this.entryTimestamp = hhData.entryTimestamp
                })

            return hhData
        }

        /**
         * Writes the startup record with a raw PutItemRequest into the fixed table
         * "DeviceStartupInfo", without the mapper. Only SocketTimeoutException and
         * AmazonClientException turn into false; any other exception propagates out of the task.
         */
        private fun saveDeviceStartupInfo(data: DeviceStartupInfo, credentialsProvider: AWSCredentials, awsConfiguration: AWSConfiguration): Boolean {

            try {

                val amazonDynamoDBClient = AmazonDynamoDBClient(credentialsProvider)
                // US_EAST_2 is the fallback region. When the configuration has a
                // DynamoDBObjectMapper section, its Region string replaces it, and
                // Regions.fromName throws on a name it does not know.
                amazonDynamoDBClient.setRegion(Region.getRegion(Regions.US_EAST_2))

                val requestPutItem = PutItemRequest()

                awsConfiguration.optJsonObject("DynamoDBObjectMapper")?.let { jsonObject ->
                    val regionName = jsonObject.getString("Region")
                    amazonDynamoDBClient.setRegion(Region.getRegion(Regions.fromName(regionName)))
                }

                requestPutItem.item = mapOf(
                        "Id" to AttributeValue(data.id),
                        "Type" to AttributeValue().apply {
                            // Type is stored as the enum ordinal in string form; the third
                            // constant, for example, becomes "2". Reordering the enum therefore
                            // changes the meaning of rows already stored.
                            s = data.type!!.ordinal.toString()
                        },
                        "DeviceInfo" to AttributeValue(data.getDeviceInfoJson()),
                        "EntryTimestamp" to AttributeValue(data.entryTimestamp)
                )

                requestPutItem.tableName = "DeviceStartupInfo"
                amazonDynamoDBClient.putItem(requestPutItem)

            } catch (socketEx: SocketTimeoutException) {
                return false
            } catch (exAWS: AmazonClientException) {
                return false
            }

            return true
        }

        /**
         * Saves each log with its own request. If one save throws, the loop stops: earlier logs
         * stay saved and the remaining logs are not sent.
         */
        private fun saveSleepEntryLogs(newLogs: List<SleepSessionLogChild>, credentialsProvider: AWSCredentials, awsConfiguration: AWSConfiguration) {
            val dynamoDBMapper = DynamoDBMapper.builder()
                    .dynamoDBClient(AmazonDynamoDBClient(credentialsProvider))
                    .awsConfiguration(awsConfiguration)
                    .build()

            for (log in newLogs) {

                dynamoDBMapper.save(log)

            }

        }

        /**
         * This overload saves synchronously on the caller's thread. The public overload with the
         * same name wraps it in AsyncDynamoDBUpdater.
         */
        private fun <T> updateDynamoDBDataAsync(data: T, credentialsProvider: AWSCredentials, awsConfiguration: AWSConfiguration) {
            val dynDbMapper = DynamoDBMapper.builder()
                    .dynamoDBClient(AmazonDynamoDBClient(credentialsProvider))
                    .awsConfiguration(awsConfiguration)
                    .build()

            dynDbMapper.save(data)
        }

        /**
         * Merges sleep logs day by day. Only the first SleepLogCondition is used, and for each
         * LogPeriodDate the side whose last entry has the later startTimestamp wins.
         */
        private class AsyncSleepSessionLogMerger(private val onCompletedCallbackAWS: AWSDynamoDBSleepLogMergedCallback): AsyncTask<SleepLogCondition, Void, List<SleepSessionLogChild>>() {

            override fun doInBackground(vararg conditions: SleepLogCondition): List<SleepSessionLogChild> {

                if (conditions.isEmpty())
                    return listOf()

                // If the remote read fails, the local logs are returned unchanged and nothing is
                // uploaded.
                val remoteHistory = try {
                    getSleepSessionLogs(conditions.first().periodFrom, conditions.first().periodTo,
                            conditions.first().child, AWSMobileClient.getInstance().awsCredentials,
                            AWSMobileClient.getInstance().configuration)

                } catch (e: Exception) {
                    Log.e("AsyncSleepSessLogMerger", "Could not fetch existing aws sleep logs.", e)
                    null
                } ?: return conditions.first().localLog

                // With no local logs there is nothing to upload or compare, so the remote list
                // itself is the result.
                if (conditions.first().localLog.isEmpty())
                    return remoteHistory

                // local logs that are newer than (or missing from) the remote history
                val newLogs = conditions.first().localLog.filter { localLog ->
                    remoteHistory.none { remoteLog ->
                        remoteLog.logPeriodDate == localLog.logPeriodDate && remoteLog.entries.last().startTimestamp!! >= localLog.entries.last().startTimestamp!!
                    }
                }

                // Timestamps are compared as strings with >=, and every log needs at least one
                // entry because last() is taken. For day D with local last start t2: remote t1 <
                // t2 uploads the local log and keeps it; remote t3 > t2 skips the upload and
                // returns the remote log; a tie uploads nothing and keeps the local log. An upload
                // failure is only logged.
                try {
                    saveSleepEntryLogs(newLogs, AWSMobileClient.getInstance().awsCredentials,
                            AWSMobileClient.getInstance().configuration)
                } catch (e: Exception) {
                    Log.e("AsyncSleepSessLogMerger", "Could not update existing aws sleep logs.", e)
                }

                // remote logs that are newer than (or missing from) the local history
                val outdatedLogsInAws = remoteHistory.filter { remoteLog ->
                    conditions.first().localLog.none { localLog ->
                        localLog.logPeriodDate == remoteLog.logPeriodDate && localLog.entries.last().startTimestamp!! >= remoteLog.entries.last().startTimestamp!!
                    }
                }

                // The local logs kept are those for days the remote copy did not win. Remote logs
                // for days with no local log fall into outdatedLogsInAws and are appended, so each
                // day appears once, provided each side lists a day at most once.
                val noLocModifCurHisto = conditions.first().localLog.filter { localLog ->
                    outdatedLogsInAws.none { oldLog ->
                        oldLog.logPeriodDate == localLog.logPeriodDate
                    }
                }

                return noLocModifCurHisto + outdatedLogsInAws
            }

            /**
             * result is never null here, because every path through doInBackground returns a list.
             */
            override fun onPostExecute(result: List<SleepSessionLogChild>?) {
                super.onPostExecute(result)

                ThreadUtils.runOnUiThread {
                    onCompletedCallbackAWS.onMergeCompleted(result!!)
                }

            }

        }

        /**
         * Runs deleteHHLink in the background. The key values come in through the constructor, so
         * execute() is called with no arguments.
         */
        private class AsyncHouseholdLinkDeleter(private val onAWSDynamoDBAsyncUpdateCallback: AWSDynamoDBAsyncUpdateCallback,
                                                val cognitoSub: String, val householdId: String): AsyncTask<Unit, Void, Unit>() {
            private var caughtException: Exception? = null

            override fun doInBackground(vararg params: Unit?) {
                try {
                    deleteHHLink(householdId, cognitoSub, AWSMobileClient.getInstance().awsCredentials, AWSMobileClient.getInstance().configuration)
                } catch (e: Exception) {
                    caughtException = e
                }
            }

            override fun onPostExecute(result: Unit?) {
                super.onPostExecute(result)

                ThreadUtils.runOnUiThread {
                    if (caughtException == null) {
                        onAWSDynamoDBAsyncUpdateCallback.onCompleted()
                    } else {
                        onAWSDynamoDBAsyncUpdateCallback.onFailure(caughtException!!)
                    }
                }
            }

        }

        /**
         * Accepts an invite in steps: load the HouseholdSharing stored under the user's
         * cognitoSub, compare its code with the first vararg, then join the household and delete
         * the old household and the invite.
         */
        private class AsyncUserInviteAcceptor(private val onAWSDynamoDBAsyncUpdateCallback: AWSDynamoDBAsyncUpdateCallback,
                                              val userInfo: UserInfo, val currentHousehold: Household): AsyncTask<String, Void, Unit>() {
            private var caughtException: Exception? = null

            override fun doInBackground(vararg invPinCode: String) {
                var invite: HouseholdSharing? = null

                val userHistoryTemp = HouseholdSharing().apply {
                    this.cognitoSub = userInfo.cognitoSub
                }

                try {
                    invite = fetchDynamoDBData(userHistoryTemp, AWSMobileClient.getInstance().awsCredentials, AWSMobileClient.getInstance().configuration)
                } catch (e: Exception) {
                    caughtException = e
                }

                // A missing invite or a wrong code fails with InvalidParameterException. If the
                // load itself threw, that exception is reported instead.
                if (invite != null && invite.code == invPinCode.first()) {

                    // Joining comes first, so a failure there leaves the current household
                    // untouched. deleteHH then removes the old household with every member's link,
                    // and the invite is deleted last, so an error after joining can leave the
                    // invite stored.
                    try {
                        val awsCreds = AWSMobileClient.getInstance().awsCredentials
                        val awsConfig = AWSMobileClient.getInstance().configuration
                        joinHH(invite.householdId!!, userInfo, awsCreds, awsConfig)
                        deleteHH(currentHousehold, awsCreds, awsConfig)
                        delete(invite, awsCreds, awsConfig)
                    } catch (e: Exception) {
                        caughtException = e
                    }

                } else if (caughtException == null) {
                    caughtException = InvalidParameterException()
                }
            }

            override fun onPostExecute(result: Unit?) {
                super.onPostExecute(result)

                ThreadUtils.runOnUiThread {
                    if (caughtException == null) {
                        onAWSDynamoDBAsyncUpdateCallback.onCompleted()
                    } else {
                        onAWSDynamoDBAsyncUpdateCallback.onFailure(caughtException!!)
                    }
                }
            }

        }

        private class AsyncUserInviteCreator(private val onAWSDynamoDBAsyncInviteCreatedCallback: AWSDynamoDBAsyncInviteCreatedCallback,
                                             val household: Household): AsyncTask<String, Void, String?>() {
            private var caughtException: Exception? = null

            /**
             * Returning null with no exception recorded means the email matched no user, and
             * onPostExecute turns that into onEmailInvalid.
             */
            override fun doInBackground(vararg email: String): String? {

                val existingUsers = try {
                    getUsersFromEmail(email.first(), AWSMobileClient.getInstance().awsCredentials, AWSMobileClient.getInstance().configuration)
                } catch (e: Exception) {
                    caughtException = e
                    return null
                }

                if (existingUsers.isEmpty())
                    return null

                // nextInt(9999) yields 0 to 9998, which is padded to four digits; 7 becomes
                // "0007", and "9999" is never produced.
                val invPinCode = SecureRandom().nextInt(9999).toString().padStart(4, '0')

                // When several users share the email, only the first match gets the invite. The
                // record holds the code and household that AsyncUserInviteAcceptor later checks.
                val userHistoryTemp = HouseholdSharing(existingUsers.first().cognitoSub!!, invPinCode, household)

                try {
                    updateDynamoDBDataAsync(userHistoryTemp, AWSMobileClient.getInstance().awsCredentials, AWSMobileClient.getInstance().configuration)
                } catch (e: Exception) {
                    caughtException = e
                    return null
                }

                return invPinCode
            }

            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)

                ThreadUtils.runOnUiThread {
                    if (caughtException == null) {

                        if (result == null) {
                            onAWSDynamoDBAsyncInviteCreatedCallback.onEmailInvalid()
                        }
                        else {
                            onAWSDynamoDBAsyncInviteCreatedCallback.onSuccess(result)
                        }

                    } else {
                        onAWSDynamoDBAsyncInviteCreatedCallback.onFailure(caughtException!!)
                    }
                }
            }

        }

        private class AsyncHouseholdFromObjectCreator(private val onCompletedCallbackAWSAsync: AWSDynamoDBAsyncUpdateCallback):
                AsyncTask<Pair<UserInfo, Household>, Void, Unit>() {
            private var caughtException: Exception? = null

            /**
             * Only the first pair passed to execute is used.
             */
            override fun doInBackground(vararg householdUserInfoHousehold: Pair<UserInfo, Household>) {

                val userInfo = householdUserInfoHousehold.first().first
                val houseH = householdUserInfoHousehold.first().second

                try {
                    createHHFromObject(userInfo, houseH, AWSMobileClient.getInstance().awsCredentials, AWSMobileClient.getInstance().configuration)
                } catch (e: Exception) {
                    caughtException = e
                }
            }

            override fun onPostExecute(result: Unit?) {
                super.onPostExecute(result)

                if (caughtException == null) {

                    ThreadUtils.runOnUiThread {
                        onCompletedCallbackAWSAsync.onCompleted()
                    }

                } else {

                    ThreadUtils.runOnUiThread {
                        onCompletedCallbackAWSAsync.onFailure(caughtException!!)
                    }

                }
            }
        }

        /**
         * Works out which households a user belongs to. A user with the placeholder cognitoSub
         * comes only from local storage. A signed-in user with no links either turns the locally
         * stored household into a primary link or starts empty. A user with links gets every
         * household that still exists, plus the linked or shared flags.
         */
        class AsyncUserConfigRetriever(val context: Context, private val onCompletedCallbackAWSUserConfigInfo: AWSDynamoDBUserConfigInfoCallback):
                AsyncTask<UserInfo, Void, UserConfigInfo?>() {
            private var caughtException: Exception? = null

            override fun doInBackground(vararg usrInfo: UserInfo): UserConfigInfo? {

                try {

                    if (usrInfo.first().cognitoSub != "TEMP_CONGNITO_SUBID") {

                        val existingHHOfUser = getParticipatingHH(usrInfo.first(), AWSMobileClient.getInstance().awsCredentials, AWSMobileClient.getInstance().configuration)

                        if (existingHHOfUser.isEmpty()) {

                            var browseHistoryManager: UserConfigInfo? = null

                            // loadFromStorage runs on a separate thread that is joined at once, so
                            // doInBackground still waits for it; the value comes back through the
                            // captured var.
                            val tempHH = thread {
                                browseHistoryManager = UserConfigInfo.loadFromStorage(context, usrInfo.first())
                            }

                            tempHH.join()

                            if (browseHistoryManager != null) {

                                // The local household is adopted only when the local config has
                                // one. Its first household becomes a primary link for the
                                // cognitoSub stored in that local config, and the local config is
                                // returned as it is.
                                if (browseHistoryManager!!.households.isNotEmpty()) {

                                    // link the already existing household to the signed in user
                                    val existingParticipantHH = ParticipatingUserHousehold().apply {
                                        this.userCognitoSub = browseHistoryManager!!.userInfo.cognitoSub
                                        this.householdId = browseHistoryManager!!.households.first().id
                                        this.entryTimestamp = Config.getStandardTimeUTCString()
                                        this.primary = true
                                    }

                                    updateDynamoDBDataAsync(existingParticipantHH, AWSMobileClient.getInstance().awsCredentials, AWSMobileClient.getInstance().configuration)

                                    return browseHistoryManager!!
                                }

                            }

                            // With no remote links and no usable local household, the user starts
                            // with an empty household list.
                            return UserConfigInfo(usrInfo.first(), listOf())

                        }
                        else {

                            val houses = mutableListOf<Household>()

                            // Each link is resolved to its household. A link whose household item
                            // is gone is deleted, so the next sign-in no longer finds it.
                            existingHHOfUser.forEach { house ->

                                val existingHH = getHH(house.householdId!!, AWSMobileClient.getInstance().awsCredentials, AWSMobileClient.getInstance().configuration)

                                if (existingHH != null) {

                                    houses.add(existingHH)

                                }
                                else {

                                    delete(house, AWSMobileClient.getInstance().awsCredentials, AWSMobileClient.getInstance().configuration)

                                }

                            }

                            val usrConfigInfo = UserConfigInfo(usrInfo.first(), houses)

                            // Any non-primary link marks the account as linked and skips the
                            // sharing check. Otherwise the first link's household counts as shared
                            // when more than one user is linked to it; two link rows, for example,
                            // set accountIsShared to true.
                            if (existingHHOfUser.any { !it.primary }) {

                                usrConfigInfo.accountIsLinked = true
                            }
                            else {

                                val participatingUsrOfHH = getParticipatingUsersInHH(existingHHOfUser.first().householdId!!,
                                        AWSMobileClient.getInstance().awsCredentials, AWSMobileClient.getInstance().configuration)

                                if (participatingUsrOfHH.size > 1) {

                                    usrConfigInfo.accountIsShared = true

                                }

                            }

                            return usrConfigInfo

                        }

                    }
                    else {

                        var browseHistoryManager: UserConfigInfo? = null

                        val tempHH = thread {
                            browseHistoryManager = UserConfigInfo.loadFromStorage(context, usrInfo.first())
                        }

                        tempHH.join()

                        // May be null when nothing is stored locally for this user.
                        return browseHistoryManager

                    }

                } catch (e: Exception) {

                    // After an exception the method returns null, and onPostExecute reports the
                    // stored exception.
                    caughtException = e
                }

                return null
            }

            override fun onPostExecute(result: UserConfigInfo?) {
                super.onPostExecute(result)

                ThreadUtils.runOnUiThread {
                    if (caughtException == null) {
                        onCompletedCallbackAWSUserConfigInfo.onCompleted(result!!)
                    } else {
                        onCompletedCallbackAWSUserConfigInfo.onFailure(caughtException!!)
                    }
                }
            }

        }

        private class AsyncHouseholdCreator(private val onCompletedCallbackAWSUserConfigInfo: AWSDynamoDBUserConfigInfoCallback):
                AsyncTask<UserConfigInfo, Void, UserConfigInfo?>() {
            private var caughtException: Exception? = null

            override fun doInBackground(vararg usrConfigInfo: UserConfigInfo): UserConfigInfo? {

                try {
                    // The new household is added to a copy of the list, so the input's list is not
                    // changed. The returned config is built only from userInfo and that list;
                    // other fields of the input, such as accountIsShared, are not passed on.
                    val newHH = createHH(usrConfigInfo.first(), AWSMobileClient.getInstance().awsCredentials,
                            AWSMobileClient.getInstance().configuration)

                    val householdList = usrConfigInfo.first().households.toMutableList()
                    householdList.add(newHH)

                    return UserConfigInfo(usrConfigInfo.first().userInfo, householdList)
                } catch (e: Exception) {

                    caughtException = e
                }

                return null
            }

            override fun onPostExecute(result: UserConfigInfo?) {
                super.onPostExecute(result)

                ThreadUtils.runOnUiThread {
                    if (caughtException == null) {
                        onCompletedCallbackAWSUserConfigInfo.onCompleted(result!!)
                    } else {
                        onCompletedCallbackAWSUserConfigInfo.onFailure(caughtException!!)
                    }
                }
            }

        }

        /**
         * Generic single-item loader: objects.first() carries the key. The callback gets the
         * loaded item, or null when none exists, through onSuccessful, and onPostExecute calls it
         * directly on the main thread.
         */
        private class AsyncDynamoDBDataFetcher<T>(val onCompletedCallbackAWS: AWSDynamoDBAsyncFetchCallback<T>): AsyncTask<T, Void, T?>() {
            private var caughtException: Exception? = null
            private val tag = "AsyncDataFetcher"

            override fun doInBackground(vararg objects: T): T? {

                return try {
                    fetchDynamoDBData(objects.first(), AWSMobileClient.getInstance().awsCredentials, AWSMobileClient.getInstance().configuration)
                } catch (e: Exception) {
                    caughtException = e

                    Log.e(tag, "Could not fetch data from dynamoDB.", e)
                    null
                }

            }

            override fun onPostExecute(result: T?) {
                super.onPostExecute(result)

                if (caughtException == null) {
                    onCompletedCallbackAWS.onSuccessful(result)
                } else {
                    onCompletedCallbackAWS.onFailure(caughtException!!)
                }

            }

        }

        private class AsyncDynamoDBParticipatingUsersFetcher(val onCompletedCallbackAWS: AWSDynamoDBAsyncFetchCallback<List<UserInfo>>): AsyncTask<Household, Void, List<UserInfo>>() {
            private var caughtException: Exception? = null
            private val tag = "AsyncDataFetcher"

            /**
             * Works in two stages: the household's link rows, then one UserInfo load per link,
             * skipping links whose user item is missing. If the link query fails, the list stays
             * empty and failure is reported. If a user load fails, the loop stops and failure is
             * reported even though earlier users were loaded.
             */
            override fun doInBackground(vararg objects: Household): List<UserInfo>? {

                val householdId = objects.first().id!!

                var ret = listOf<ParticipatingUserHousehold>()

                try {
                    ret = getParticipatingUsersInHH(householdId, AWSMobileClient.getInstance().awsCredentials,
                            AWSMobileClient.getInstance().configuration)
                } catch (e: Exception) {
                    caughtException = e

                    Log.e(tag, "Could not fetch data from dynamoDB.", e)
                }

                val usrInfos = mutableListOf<UserInfo>()

                try {
                    for (usr in ret) {

                        val usrInf = UserInfo().apply {
                            this.cognitoSub = usr.userCognitoSub
                        }

                        val retUsr = fetchDynamoDBData(usrInf, AWSMobileClient.getInstance().awsCredentials,
                                AWSMobileClient.getInstance().configuration)

                        if (retUsr != null)
                            usrInfos.add(retUsr)
                    }
                } catch (e: Exception) {
                    caughtException = e

                    Log.e(tag, "Could not fetch data from dynamoDB.", e)
                }

                return usrInfos
            }

            override fun onPostExecute(result: List<UserInfo>) {
                super.onPostExecute(result)

                if (caughtException == null) {
                    onCompletedCallbackAWS.onSuccessful(result)
                } else {
                    onCompletedCallbackAWS.onFailure(caughtException!!)
                }

            }

        }

        /**
         * Deletes the item identified by the first value. The callback is optional, and without it
         * the outcome is only logged.
         */
        private class AsyncDynamoDBDeleter<T>(val onCompletedCallbackAWSAsync: AWSDynamoDBAsyncUpdateCallback?): AsyncTask<T, Void, Unit>() {
            private var caughtException: Exception? = null
            private val tag = "AsyncDynamoDBUpdater"

            override fun doInBackground(vararg values: T) {

                try {
                    delete(values.first()!!, AWSMobileClient.getInstance().awsCredentials, AWSMobileClient.getInstance().configuration)
                } catch (e: Exception) {
                    caughtException = e

                    Log.e(tag, "Could not update dynamoDB table.", e)
                }

            }

            override fun onPostExecute(result: Unit?) {
                super.onPostExecute(result)

                if (onCompletedCallbackAWSAsync != null) {

                    if (caughtException == null) {

                        ThreadUtils.runOnUiThread {
                            onCompletedCallbackAWSAsync.onCompleted()
                        }

                    } else {

                        ThreadUtils.runOnUiThread {
                            onCompletedCallbackAWSAsync.onFailure(caughtException!!)
                        }

                    }

                }

            }
        }

        private class AsyncDynamoDBAccountDeleter(val onCompletedCallbackAWSAsync: AWSDynamoDBAsyncUpdateCallback?): AsyncTask<UserConfigInfo, Void, Unit>() {
            private var caughtException: Exception? = null
            private val tag = "AsyncDynamoDBUpdater"

            /**
             * Only the first household is considered. A shared account deletes every member's link
             * to it; otherwise only the rows whose userCognitoSub matches this user are deleted.
             * The household item itself is not deleted here, and the UserInfo row goes last, after
             * the links.
             */
            override fun doInBackground(vararg values: UserConfigInfo) {

                try {
                    val awsCreds = AWSMobileClient.getInstance().awsCredentials
                    val awsConf  = AWSMobileClient.getInstance().configuration

                    if (values.first().households.isNotEmpty()) {

                        getParticipatingUsersInHH(values.first().households.first().id!!, awsCreds, awsConf).let { linkedHistory ->

                            if (values.first().accountIsShared)
                                linkedHistory.forEach { delete(it, awsCreds, awsConf) }
                            else
                                linkedHistory.filter { it.userCognitoSub == values.first().userInfo.cognitoSub }.forEach { delete(it, awsCreds, awsConf) }
                        }

                    }

                    delete(values.first().userInfo, awsCreds, awsConf)
                } catch (e: Exception) {
                    caughtException = e

                    Log.e(tag, "Could not update dynamoDB table.", e)
                }

            }

            override fun onPostExecute(result: Unit?) {
                super.onPostExecute(result)

                if (onCompletedCallbackAWSAsync != null) {

                    if (caughtException == null) {

                        ThreadUtils.runOnUiThread {
                            onCompletedCallbackAWSAsync.onCompleted()
                        }

                    } else {

                        ThreadUtils.runOnUiThread {
                            onCompletedCallbackAWSAsync.onFailure(caughtException!!)
                        }

                    }

                }

            }
        }

        private class AsyncDynamoDBUpdater<T>(val onCompletedCallbackAWSAsync: AWSDynamoDBAsyncUpdateCallback?): AsyncTask<T, Void, Unit>() {
            private var caughtException: Exception? = null
            private val tag = "AsyncDynamoDBUpdater"

            override fun doInBackground(vararg values: T) {

                try {
                    // Saves the first value with the mapper. A null first value throws on the !!
                    // and is reported as a failure like any other exception.
                    updateDynamoDBDataAsync(values.first()!!, AWSMobileClient.getInstance().awsCredentials, AWSMobileClient.getInstance().configuration)
                } catch (e: Exception) {
                    caughtException = e

                    Log.e(tag, "Could not update dynamoDB table.", e)
                }

            }

            override fun onPostExecute(result: Unit?) {
                super.onPostExecute(result)

                if (onCompletedCallbackAWSAsync != null) {

                    if (caughtException == null) {

                        ThreadUtils.runOnUiThread {
                            onCompletedCallbackAWSAsync.onCompleted()
                        }

                    } else {

                        ThreadUtils.runOnUiThread {
                            onCompletedCallbackAWSAsync.onFailure(caughtException!!)
                        }

                    }

                }

            }

        }

        /**
         * Has no onPostExecute: its Boolean is read only through get() in saveDeviceStartupInfo.
         */
        private class SaveDeviceStartupInfoExecutor: AsyncTask<DeviceStartupInfo, Boolean, Boolean>() {

            override fun doInBackground(vararg params: DeviceStartupInfo?): Boolean {

                return saveDeviceStartupInfo(params.first()!!, AWSMobileClient.getInstance().awsCredentials,
                        AWSMobileClient.getInstance().configuration)

            }

        }

        /**
         * Fetches one device's readings after the first request's requestDateFrom. requestDateEnd
         * is not passed, so the open-ended GT query runs. On success the callback gets the list,
         * which may be empty.
         */
        class AsyncDynamoDBSensorDataFetcher(val onCompletedCallbackAWS: AWSDynamoDBAsyncFetchCallback<List<SensorDataEntry>>):
                AsyncTask<SensorDataRequest, Void, List<SensorDataEntry>?>() {
            private var caughtException: Exception? = null
            private val tag = "AsyncDataFetcher"

            override fun doInBackground(vararg params: SensorDataRequest): List<SensorDataEntry>? {

                var localDataList: List<SensorDataEntry>? = null

                try {
                    localDataList = getSensorDataEntries(params.first().device, params.first().requestDateFrom, AWSMobileClient.getInstance().awsCredentials,
                            AWSMobileClient.getInstance().configuration)
                } catch (e: Exception) {
                    caughtException = e

                    Log.e(tag, "Could not fetch sensor data from dynamoDB.", e)
                }

                return localDataList
            }

            override fun onPostExecute(result: List<SensorDataEntry>?) {
                super.onPostExecute(result)

                if (caughtException == null) {
                    onCompletedCallbackAWS.onSuccessful(result)
                } else {
                    onCompletedCallbackAWS.onFailure(caughtException!!)
                }

            }
        }

        /**
         * Runs each request in the first list one after another, concatenates their readings and
         * converts them against sessionStartTime. Any failure discards everything fetched so far
         * and reports onFailure.
         */
        class AsyncDynamoDBSensorDataFetcherConverter(val onCompletedCallbackAWS: AWSDynamoDBAsyncFetchCallback<SensorDataValues>, val sessionStartTime: Date):
                AsyncTask<List<SensorDataRequest>, Void, SensorDataValues?>() {
            private var caughtException: Exception? = null
            private val tag = "AsyncDataFetcher"

            override fun doInBackground(vararg params: List<SensorDataRequest>): SensorDataValues? {

                val localDataList: MutableList<SensorDataEntry> = mutableListOf()

                try {
                    params.first().forEach { dataReq ->

                        localDataList += getSensorDataEntries(dataReq.device, dataReq.requestDateFrom, AWSMobileClient.getInstance().awsCredentials,
                                AWSMobileClient.getInstance().configuration, dataReq.requestDateEnd)

                    }

                    return convertSensorDataEntries(localDataList, sessionStartTime)
                } catch (e: Exception) {
                    caughtException = e

                    Log.e(tag, "Could not fetch sensor data from dynamoDB.", e)
                }

                return null
            }

            override fun onPostExecute(result: SensorDataValues?) {
                super.onPostExecute(result)

                if (caughtException == null) {
                    onCompletedCallbackAWS.onSuccessful(result)
                } else {
                    onCompletedCallbackAWS.onFailure(caughtException!!)
                }

            }
        }

        /**
         * Converts readings without any network access. An empty vararg or a null list yields
         * onSuccessful(null), and exceptions thrown inside convertSensorDataEntries are not caught
         * here.
         */
        class AsyncDynamoDBSensorDataEntryToSensorDataValuesConverter(val onCompletedCallbackAWS: AWSDynamoDBAsyncFetchCallback<SensorDataValues>, val sleepSessionStartTime: Date):
                AsyncTask<List<SensorDataEntry>, Void, SensorDataValues?>() {

            override fun doInBackground(vararg params: List<SensorDataEntry>?): SensorDataValues? {

                return if (params.isNotEmpty() && params.first() != null)
                    convertSensorDataEntries(params.first()!!, sleepSessionStartTime)
                else
                    null
            }

            override fun onPostExecute(result: SensorDataValues?) {
                onCompletedCallbackAWS.onSuccessful(result)
            }
        }

        /**
         * Carries the inputs of one merge; AsyncSleepSessionLogMerger reads only the first
         * instance passed to it.
         */
        private class SleepLogCondition(val periodFrom: String, val periodTo: String, val child: Child, val localLog: List<SleepSessionLogChild>)

    }

}
