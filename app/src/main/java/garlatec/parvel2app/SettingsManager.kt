/*
 * Wraps one SharedPreferences instance in typed getters and setters for persisted flags, counters
 * and mappings. When a key is absent, boolean reads default to false and integer reads to 0,
 * except latestFragmentIdActive, which reports absence as null. Two keys hold string sets of
 * "key|value" entries: one maps child ids to the last synchronized user event timestamp, the other
 * maps device addresses to UUIDs. Each write uses its own editor and apply(), which updates the
 * in-memory values at once and writes to disk asynchronously.
 */
package garlatec.parvel2app

import android.content.SharedPreferences
import garlatec.parvel2app.dataobjects.Child
import java.util.UUID

class SettingsManager(val settings: SharedPreferences){

    /**
     * These strings are the names stored on the device. Changing one orphans the old value, and
     * the matching getter then falls back to its default.
     */
    private val handheldStartupInfoReportedKey : String = "HandheldStartupInfoReported"
    private val handheldUUIDReportedKey : String      = "HandheldUUIDReported"
    private val cognitoUserIdLoggedInKey: String      = "CognitoUserIdLoggedIn"
    private val p1RegisteredUUIDKey : String          = "P1RegisteredUUID"
    private val hasPreviouslyLoggedInKey : String     = "HasPreviouslyLoggedIn"
    private val hasShownCreateAccountSuggestionKey:String = "HasShownCreateAccountSuggestion"
    private val hasShownSetupMultiuserSuggestionKey:String = "HasShownSetupMultiuserSuggestio"
    private val numberOfSleepSessionsSinceCounterImplementedKey:String = "NumberOfSleepSessionsSinceCounter"
    private val applicationRatingDismissedKey:String = "ApplicationRatingDismissed"
    private val applicationRatedKey:String = "ApplicationRated"
    private val latestUserEventTimestampSynchronizedKey:String = "LatestUserEventTimestampSynchronized"
    private val latestFragmentIdActiveKey:String = "LatestFragmentIdActive"

    /**
     * Checking contains() first lets a stored fragment id of 0 be told apart from no stored id.
     * The 0 passed to getInt is never returned for a missing key.
     */
    val latestFragmentIdActive: Int? get() {
        if(settings.contains(latestFragmentIdActiveKey)){
            return settings.getInt(latestFragmentIdActiveKey,0)
        }else{
            return null
        }
    }

    fun setLatestFragmentIdActive(fragmentId : Int){
        val editor = settings.edit()
        editor.putInt(latestFragmentIdActiveKey, fragmentId)
        editor.apply()
    }

    val applicationRated: Boolean get() {
        return settings.getBoolean(applicationRatedKey, false)
    }

    val applicationRatingDismissed: Boolean get() {
        return settings.getBoolean(applicationRatingDismissedKey, false)
    }

    val hasShownSetupMultiuserSuggestion: Boolean get() {
        return settings.getBoolean(hasShownSetupMultiuserSuggestionKey, false)
    }

    val hasPreviouslyLoggedIn: Boolean get() {
        return settings.getBoolean(hasPreviouslyLoggedInKey, false)
    }

    val numberOfSleepSessionsRegisteredInCounter: Int get() {
        return settings.getInt(numberOfSleepSessionsSinceCounterImplementedKey,0)
    }

    /**
     * Returns the text between the first and second '|' of the first entry whose id equals
     * child.id. For example, "c1|12345" gives "12345" for child c1. Returns null when no entry
     * matches or the set is absent.
     */
    fun getUserEventLatestTimestampSynchronized(child: Child) : String? {
        val timestamps = settings.getStringSet(latestUserEventTimestampSynchronizedKey, emptySet<String>() )!!
        for(childTimestamp in timestamps){
            val splitTimestampString = childTimestamp.split('|')
            if(splitTimestampString[0] == child.id){
                return splitTimestampString[1]
            }
        }
        return null
    }

    fun setUserEventLatestTimestampSynchronized(newTimestamp:String,child: Child) {
        // The set from getStringSet is copied because Android forbids modifying the returned
        // instance. The break right after remove stops iterating a set that has just changed,
        // which would otherwise risk a ConcurrentModificationException.
        var timestamps = settings.getStringSet(latestUserEventTimestampSynchronizedKey, emptySet<String>())!!.toMutableSet()
        for(childTimestamp in timestamps){
            val splitTimestampString = childTimestamp.split('|')
            if(splitTimestampString[0] == child.id){
                timestamps.remove(childTimestamp)
                break
            }
        }
        val editor = settings.edit()
        // Adding after the removal keeps at most one entry per child id, so a second call for the
        // same child leaves only the newer timestamp.
        timestamps.add(child.id +"|"+ newTimestamp.toString())
        editor.putStringSet(latestUserEventTimestampSynchronizedKey, timestamps)
        editor.apply()
    }

    fun getHandheldStartupInfoReported() : Boolean {
        return settings.getBoolean(handheldStartupInfoReportedKey, false)
    }

    val hasShownCreateAccountSuggestion: Boolean get() {
        return settings.getBoolean(hasShownCreateAccountSuggestionKey, false)
    }

    /**
     * Returns null when no UUID was stored. A stored string that is not a valid UUID makes
     * UUID.fromString throw IllegalArgumentException.
     */
    val handheldUUID: UUID? get() {
        val handheldUUID = settings.getString(handheldUUIDReportedKey, null) ?: return null
        return UUID.fromString(handheldUUID)
    }

    /**
     * The flag and the UUID share one editor, so a single apply() stores both.
     */
    fun setHandheldStartupInfoReported( handheldUUID: UUID) {
        val editor = settings.edit()
        editor.putBoolean(handheldStartupInfoReportedKey, true)
        editor.putString(handheldUUIDReportedKey, handheldUUID.toString())
        editor.apply()
    }

    /**
     * The tooltip id itself is the preference key, so tooltip ids share the key space with the
     * named keys above. An unknown id reads as not shown.
     */
    fun tooltipShown(tooltipId:String) : Boolean {
        return settings.getBoolean(tooltipId, false);
    }

    /**
     * Unlike the ...True setters, this one takes the value, so passing false clears the dismissal.
     */
    fun setApplicationRatingDismissed(ratingDismissed : Boolean){
        val editor = settings.edit()
        editor.putBoolean(applicationRatingDismissedKey,ratingDismissed)
        editor.apply()
    }

    fun setApplicationRatedTrue(){
        val editor = settings.edit()
        editor.putBoolean(applicationRatedKey, true)
        editor.apply()
    }

    fun setShownSetupMultiuserSuggestionTrue(){
        val editor = settings.edit()
        editor.putBoolean(hasShownSetupMultiuserSuggestionKey, true)
        editor.apply()
    }

    /**
     * Reads, then writes: a stored 4 becomes 5, and a missing counter becomes 1 because the getter
     * yields 0.
     */
    fun increaseNumberOfSleepSessionsInCounter() {
        val numberOfSleepSessionsInCounter = 1 + numberOfSleepSessionsRegisteredInCounter
        val editor = settings.edit()
        editor.putInt(numberOfSleepSessionsSinceCounterImplementedKey, numberOfSleepSessionsInCounter)
        editor.apply()
    }

    fun setHasPreviouslyLoggedIn(value : Boolean){
        val editor = settings.edit()
        editor.putBoolean(hasPreviouslyLoggedInKey, value)
        editor.apply()
    }

    fun setHasShownCreateAccountSuggestionTrue() {
        val editor = settings.edit()
        editor.putBoolean(hasShownCreateAccountSuggestionKey, true)
        editor.apply()
    }

    fun setTooltipShown(tooltipId:String) {
        val editor = settings.edit()
        editor.putBoolean(tooltipId, true)
        editor.apply()
    }

    /**
     * Returns the stored UUID in string form, unparsed, for the first entry whose address exactly
     * and case-sensitively equals deviceAddress. Returns null when none matches.
     */
    fun getP1DeviceUUID(deviceAddress: String) : String? {
        val registeredDevices =  settings.getStringSet(p1RegisteredUUIDKey, emptySet<String>())!!
        for(registeredDeviceInfo in registeredDevices)
        {
            val deviceInfo = registeredDeviceInfo.split('|')
            if(deviceInfo[0] == deviceAddress){
                return  deviceInfo[1]
            }
        }
        return null
    }

    /**
     * Uses the same replace-then-add pattern as the timestamp setter, so registering an address
     * again overwrites its UUID.
     */
    fun setP1DeviceUUID(deviceAddress: String, deviceUUID:UUID) {
        var registeredDevices =  settings.getStringSet(p1RegisteredUUIDKey, emptySet<String>())!!.toMutableSet()
        for(registeredDeviceInfo in registeredDevices)
        {
            val deviceInfo = registeredDeviceInfo.split('|')
            if(deviceInfo[0] == deviceAddress){
                registeredDevices.remove(registeredDeviceInfo)
                break;
            }
        }

        val editor = settings.edit()
        registeredDevices.add(deviceAddress +"|"+deviceUUID.toString())
        editor.putStringSet(p1RegisteredUUIDKey, registeredDevices)
        editor.apply()
    }
}
