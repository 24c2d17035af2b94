/*
 * Keeps a local JSON cache of the user's info and household list in the app's files directory, and
 * mirrors changes to DynamoDB through AWSDynamoUtils whenever a default IdentityManager exists.
 * Each write replaces a whole file with Gson output, and reads turn the households file back into
 * a Household list. getUserConfig is the loading entry point: with an identity manager it fetches
 * remotely and passes the result to fetchCreateDynamoDBHousehold, which reconciles it with the
 * cached households; otherwise it serves the cache through getLocalCachedUserConfig.
 * updateHousehold and getLocalUserInfo need the cache files to exist first and throw otherwise.
 */
package garlatec.parvel2app.utils

import android.content.Context
import com.amazonaws.mobile.auth.core.IdentityManager
import com.amazonaws.mobile.client.AWSMobileClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import garlatec.parvel2app.Config
import garlatec.parvel2app.UserConfigInfo
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.dataobjects.UserInfo
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback
import garlatec.parvel2app.utils.aws.AWSDynamoDBUserConfigInfoCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils
import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.UUID

/**
 * All members sit in the companion object, so the class is used statically; the only shared state
 * is the two files under context.filesDir.
 */
class CacheUtil {
    companion object {
        /**
         * Both names resolve against context.filesDir in every method, so all callers share the
         * same two cache files.
         */
        private val USERINFO_FILENAME = "userInfo.json"
        private val HOUSEHOLDS_FILENAME = "households.json"

        /**
         * When signed in, the local file is overwritten only if it already exists, so signing in
         * never creates it, and the remote update is always started. When signed out, the file is
         * always written, and created if missing.
         */
        fun saveUserInfo(context: Context, userInfo: UserInfo) {
            val localUserInfoFile = File(context.filesDir, USERINFO_FILENAME)
            
            when(IdentityManager.getDefaultIdentityManager() != null && AWSMobileClient.getInstance().isSignedIn) {
                true -> {
                    if (localUserInfoFile.exists()) {
                        localUserInfoFile.writeText(Gson().toJson(userInfo))
                    }
                    AWSDynamoUtils.updateDynamoDBDataAsync(userInfo)
                }
                false -> {
                    localUserInfoFile.writeText(Gson().toJson(userInfo))
                }
            }
        }

        /**
         * After this, localUserInfoExists returns false and updateHousehold throws until the
         * households file is written again.
         */
        fun deleteAllLocalCache(context: Context) {
            // Each cache file that exists is deleted, even if the other one is missing.
            if(File(context.filesDir, USERINFO_FILENAME).exists() || File(context.filesDir, HOUSEHOLDS_FILENAME).exists()) {
                val userInfoFile =
                    File(context.filesDir, USERINFO_FILENAME)
                val householdsFile =
                    File(context.filesDir, HOUSEHOLDS_FILENAME)
                userInfoFile.delete()
                householdsFile.delete()
            }
        }

        /**
         * The remote branch checks only that an identity manager exists, not that the user is
         * signed in as saveUserInfo does. On success the returned households replace the cache
         * before the caller is notified; a failure is passed on without touching the cache.
         */
        fun createHousehold(context: Context, userConfigInfo: UserConfigInfo, awsDynamoDBUserConfigInfoCallback: AWSDynamoDBUserConfigInfoCallback) {
            val localHouseholdFile = File(context.filesDir, HOUSEHOLDS_FILENAME)

            when(IdentityManager.getDefaultIdentityManager() != null) {
                true -> {
                    AWSDynamoUtils.createHousehold(userConfigInfo, object : AWSDynamoDBUserConfigInfoCallback {
                        override fun onCompleted(userConfigInfo: UserConfigInfo) {
                            localHouseholdFile.writeText(Gson().toJson(userConfigInfo.households))
                            awsDynamoDBUserConfigInfoCallback.onCompleted(userConfigInfo)
                        }

                        override fun onFailure(exception: Exception) {
                            awsDynamoDBUserConfigInfoCallback.onFailure(exception)
                        }
                    })
                }
                false -> {
                    // Offline, a household with a random UUID, empty child and device lists and a
                    // UTC entry timestamp is created locally.
                    val householdToCreate = Household()
                    householdToCreate.id = UUID.randomUUID().toString()
                    householdToCreate.childList = listOf()
                    householdToCreate.deviceList = listOf()
                    val currentTime: Date = Calendar.getInstance(TimeZone.getTimeZone("UTC")).time
                    householdToCreate.entryTimestamp = Config.getStandardTimeUTCString(currentTime)

                    // A copy is extended, so the caller's households list is left unchanged; the
                    // cache and the callback both get the new list.
                    val newHouseholdList = ArrayList<Household>(userConfigInfo.households)
                    newHouseholdList.add(householdToCreate)

                    localHouseholdFile.writeText(Gson().toJson(newHouseholdList))
                    awsDynamoDBUserConfigInfoCallback.onCompleted(UserConfigInfo(userConfigInfo.userInfo,
                        newHouseholdList))
                }

            }



        }

        /**
         * Replaces the cached household that has the same id and throws if the households file is
         * missing.
         */
        fun updateHousehold(context: Context, household: Household, awsDynamoDBAsyncUpdateCallback: AWSDynamoDBAsyncUpdateCallback) {
            val localHouseholdFile = File(context.filesDir, HOUSEHOLDS_FILENAME)

            if (!localHouseholdFile.exists()) {
                throw Exception("Expected cached file ${HOUSEHOLDS_FILENAME} is missing")
            }

            val householdListStr = localHouseholdFile.readText(Charsets.UTF_8)
            // Gson needs the TypeToken to produce Household elements, because the generic list
            // type is erased at runtime.
            val householdListToken = object : TypeToken<ArrayList<Household>>() {}.type
            var currentHouseholdList = Gson().fromJson<ArrayList<Household>>(householdListStr,
                householdListToken)

            // single() throws when no cached household has this id, or when more than one does.
            val oldHousehold = currentHouseholdList.filter{ it.id == household.id }.single()
            // The timestamp is set on the caller's own object, so the caller sees it too.
            household.entryTimestamp = Config.getStandardTimeUTCString()

            currentHouseholdList = currentHouseholdList.filter{ it.id != oldHousehold.id }
                .toCollection(ArrayList())
            // The updated entry moves to the end of the list; updating A in [A, B, C] stores [B,
            // C, A].
            currentHouseholdList.add(household)
            // The cache is written before the remote update, so it holds the change even if
            // DynamoDB later fails.
            localHouseholdFile.writeText(Gson().toJson(currentHouseholdList))

            when(IdentityManager.getDefaultIdentityManager() != null) {
                true -> {
                    AWSDynamoUtils.updateDynamoDBDataAsync(household, awsDynamoDBAsyncUpdateCallback)
                }
                false -> {
                    awsDynamoDBAsyncUpdateCallback.onCompleted()
                }
            }

        }

        /**
         * A user info file on its own still counts as missing.
         */
        fun localUserInfoExists(context: Context) : Boolean {
            val localUserInfoFile = File(context.filesDir, USERINFO_FILENAME)
            val localHouseholdFile = File(context.filesDir, HOUSEHOLDS_FILENAME)

            // Both the user info and the households file have to exist
            return when(localUserInfoFile.exists() && localHouseholdFile.exists()) {
                true -> true
                false -> false
            }
        }

        fun getLocalUserInfo(context: Context) : UserInfo {
            // Throws when either file is missing, even though only the user info is read.
            if (!localUserInfoExists(context)) {
                throw Exception("Local userInfo does not exist, create userInfo first.")
            }

            val localUserInfoFile = File(context.filesDir, USERINFO_FILENAME)
            return Gson().fromJson(localUserInfoFile.readText(Charsets.UTF_8), UserInfo::class.java)
        }

        /**
         * Reconciles a freshly fetched UserConfigInfo with the cached households and reports the
         * outcome through the callback.
         */
        internal fun fetchCreateDynamoDBHousehold(
            context: Context, userConfigInfo: UserConfigInfo,
            userInfo: UserInfo, awsDynamoDBUserConfigInfoCallback: AWSDynamoDBUserConfigInfoCallback
        ) {
            val localUserInfoFile = File(context.filesDir, USERINFO_FILENAME)
            // The fetched user info always replaces the cached one, but the callbacks below build
            // their results from the userInfo parameter.
            localUserInfoFile.writeText(Gson().toJson(userConfigInfo.userInfo))

            // store households to the cache location
            val localHouseholdFile = File(context.filesDir, HOUSEHOLDS_FILENAME)
            // Without a households cache the fetched list is simply cached and returned, as at the
            // else branch below.
            if (localHouseholdFile.exists()) {
                // Sanitize the devices list of the children.

                // get the existing current households list
                val householdListStr = localHouseholdFile.readText(Charsets.UTF_8)
                val householdListToken = object : TypeToken<ArrayList<Household>>() {}.type
                val existingHousholdLst = Gson().fromJson<List<Household>>(householdListStr,
                    householdListToken)

                // if fetched households exist, use them
                if (userConfigInfo.households.isNotEmpty()) {
                    // if the fetched households have children
                    if(userConfigInfo.households.flatMap { it.childList }.isNotEmpty()) {

                        // get the newly fetched list of assigned device ID's.
                        val deviceIdList = userConfigInfo.households
                            .flatMap { it.childList }
                            .flatMap { it.devicesAssigned }

                        // get the list device ID's that are not present in the current households device list
                        val notPresentDeviceList = deviceIdList
                            .filter { devId -> userConfigInfo.households
                                .flatMap{ it.deviceList }
                                .none{ it.id == devId} }

                        // Remove the device from children, which its assigned but not existings in the households device list
                        userConfigInfo.households.flatMap{ child ->
                            child.childList.map{device ->
                                device.devicesAssigned =
                                    device.devicesAssigned.filterNot{ notPresentDeviceList.contains(it) }
                            }
                        }

                        // Each child's devicesAssigned now keeps only ids that appear in some
                        // household's deviceList. For example, assigned [a, b] with device list
                        // [a] leaves [a], and notPresentDeviceList is [b]. The sanitized fetched
                        // households are then sent remotely.
                        if(notPresentDeviceList.isNotEmpty()) {
                            // update dynamo with the sanitized fetched households.
                            userConfigInfo.households.forEach { householdToUpdate ->
                                AWSDynamoUtils.updateDynamoDBDataAsync(householdToUpdate)
                            }
                        }

                        // The sanitized fetched households replace the cache; the remote updates
                        // above get no callback, so completion does not wait for them.
                        localHouseholdFile.writeText(Gson().toJson(userConfigInfo.households))

                        awsDynamoDBUserConfigInfoCallback.onCompleted(userConfigInfo)
                        // Returning here skips the fallback below, which is reached only when the
                        // fetched list is empty or has no children at all.
                        return
                    }
                }

                // Only the first cached household is looked up remotely.
                if (existingHousholdLst.size > 0) {
                    val householdToFetch = existingHousholdLst.first()
                    AWSDynamoUtils.getExistingHH(householdToFetch,  object : AWSDynamoDBAsyncFetchCallback<Household> {
                        override fun onSuccessful(result: Household?) {
                            // if result from dynamo db is null,
                            // use the local one and upload it
                            if (result == null) {
                                // The cached household is recreated remotely only if it has
                                // children, and that call's outcome doesn't change what is
                                // returned.
                                if(householdToFetch.childList.isNotEmpty()) {
                                    // not existing in dynamo,
                                    // attempt creating the household from the cached one.
                                    AWSDynamoUtils.createHouseholdFromObject(userInfo, householdToFetch,
                                            object: AWSDynamoDBAsyncUpdateCallback {
                                                override fun onCompleted() {
                                                    // do nothing on success
                                                }
                                                override fun onFailure(exception: Exception) {
                                                    // A failed creation is only logged; the caller still
                                                    // gets the cached list below.
                                                    QoSLogger.logException(context, "Could not create dynamoDB household.", exception)
                                                }
                                            }
                                    )
                                }

                                // With no remote copy, the cached list is kept and paired with the
                                // userInfo parameter.
                                val updatedUserConfig = UserConfigInfo(userInfo, existingHousholdLst)
                                localHouseholdFile.writeText(Gson().toJson(existingHousholdLst))
                                awsDynamoDBUserConfigInfoCallback.onCompleted(updatedUserConfig)
                            } else {
                                // store the newly retrieved households to the cache
                                localHouseholdFile.writeText(Gson().toJson(userConfigInfo.households))
                                // Once the remote household is found, the fetched households
                                // (empty or childless here) replace the cache.
                                awsDynamoDBUserConfigInfoCallback.onCompleted(userConfigInfo)
                            }
                        }

                        // A failed lookup falls back to the cached list just like a null result,
                        // but no remote creation is attempted.
                        override fun onFailure(exception: Exception) {
                            val updatedUserConfig = UserConfigInfo(userInfo, existingHousholdLst)
                            localHouseholdFile.writeText(Gson().toJson(existingHousholdLst))
                            awsDynamoDBUserConfigInfoCallback.onCompleted(updatedUserConfig)
                        }

                    })
                } else {
                    // The cached list is empty, so the fetched config is returned and the
                    // households file is left as it was.
                    awsDynamoDBUserConfigInfoCallback.onCompleted(userConfigInfo)
                }

            } else {
                // First run with no households cache: the fetched list is stored as it is.
                localHouseholdFile.writeText(Gson().toJson(userConfigInfo.households))
                awsDynamoDBUserConfigInfoCallback.onCompleted(userConfigInfo)
            }
        }
        /**
         * Only the households file is checked; the user info file is not read, and the passed
         * userInfo is used instead.
         */
        fun getLocalCachedUserConfig(context: Context, userInfo: UserInfo,
                                   awsDynamoDBUserConfigInfoCallback: AWSDynamoDBUserConfigInfoCallback) {
            // return local userConfig if it exist, otherwise report a failure
            val localHouseholdFile = File(context.filesDir, HOUSEHOLDS_FILENAME)
            if (localHouseholdFile.exists()) {
                // combine the cached households with the given user info
                val householdListStr = localHouseholdFile.readText(Charsets.UTF_8)
                val householdListToken = object : TypeToken<ArrayList<Household>>() {}.type
                val existingHousholdLst = Gson().fromJson<List<Household>>(householdListStr,
                    householdListToken)
                awsDynamoDBUserConfigInfoCallback.onCompleted(UserConfigInfo(userInfo,
                    existingHousholdLst))
            } else {
                // A missing cache is reported through onFailure, where getLocalUserInfo would
                // throw.
                awsDynamoDBUserConfigInfoCallback.onFailure(
                    Exception("Households is missing but the object UserConfig was requested.")
                )
            }
        }

        fun getUserConfig(context: Context, userInfo: UserInfo,
                          awsDynamoDBUserConfigInfoCallback: AWSDynamoDBUserConfigInfoCallback){

            // A present identity manager is enough to go remote, even if no one is signed in.
            when(IdentityManager.getDefaultIdentityManager() != null) {
                true -> {
                    // retrieve new user config from dynamoDB
                    AWSDynamoUtils.getUserConfig(context, userInfo, object : AWSDynamoDBUserConfigInfoCallback {
                        override fun onCompleted(userConfigInfo: UserConfigInfo) {
                            fetchCreateDynamoDBHousehold(context, userConfigInfo, userInfo,
                                awsDynamoDBUserConfigInfoCallback)
                        }

                        // A failed remote fetch is passed straight to the caller without falling
                        // back to the cache.
                        override fun onFailure(exception: Exception) {
                            awsDynamoDBUserConfigInfoCallback.onFailure(exception)
                        }
                    })
                }
                false -> {
                    // Without an identity manager only the cache is used, and nothing is written.
                    getLocalCachedUserConfig(context, userInfo, awsDynamoDBUserConfigInfoCallback)
                }
            }
        }
    }
}
