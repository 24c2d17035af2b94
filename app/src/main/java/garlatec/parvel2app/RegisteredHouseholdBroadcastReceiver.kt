/*
 * Answers a household query broadcast from other apps. When the intent's action is the app's
 * package name plus ".GET_REGISTERED_HOUSEHOLD", it builds a GET_REGISTERED_HOUSEHOLD_REPLY
 * intent. It tries to add the first household id from the locally cached user config as the
 * "Value" extra, then broadcasts the reply under a permission. The household lookup runs only when
 * the settings record an earlier login and cached user info exists; otherwise the reply goes out
 * without the extra.
 */
package garlatec.parvel2app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.amazonaws.mobile.auth.core.IdentityManager
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBUserConfigInfoCallback

class RegisteredHouseholdBroadcastReceiver : BroadcastReceiver(){
    val tag: String = ""
    enum class Events{
        GET_REGISTERED_HOUSEHOLD
    }

    /**
     * A null context or null intent ends the call with no reply sent.
     */
    override fun onReceive(receiverContext: Context?, intent: Intent?) {
        Log.d(tag,"Received intent, context:" + receiverContext +", intent:" + intent)
        if(receiverContext != null && intent != null){
            val sharedPreferences = Config.getSharedPreferences(receiverContext)
            val settings = SettingsManager(sharedPreferences)
            // The expected action carries the package prefix: for example, package name a.b
            // expects a.b.GET_REGISTERED_HOUSEHOLD. The reply action built below has no prefix.
            if(intent!!.action == receiverContext.packageName+"." + Events.GET_REGISTERED_HOUSEHOLD.name){
                val replyIntent = Intent(Events.GET_REGISTERED_HOUSEHOLD.name + "_REPLY")
                if(settings.hasPreviouslyLoggedIn && CacheUtil.localUserInfoExists(receiverContext)){
                    val localCachedUserInfo = CacheUtil.getLocalUserInfo(receiverContext)
                    val identityManager = IdentityManager.getDefaultIdentityManager()
                    if(identityManager != null){
                        val userConfigInfoCallback = object : AWSDynamoDBUserConfigInfoCallback {
                            override fun onFailure(exception: Exception) {
                                Log.e(tag,"Could not extract cached userConfig information from local files!",exception)
                            }

                            override fun onCompleted(userConfigInfo: UserConfigInfo) {
                                Log.v(tag,"Registered household exists")
                                // Only the first household in the list is reported, and first()
                                // throws on an empty list.
                                val registeredHouseholdId = userConfigInfo.households.first().id
                                replyIntent.putExtra("Value",registeredHouseholdId)
                            }

                        }
                        CacheUtil.getLocalCachedUserConfig(receiverContext,localCachedUserInfo,userConfigInfoCallback)
                    }else{
                        Log.v(tag,"Cached userInfo contains temporary cognitoSub, the household is not registered, nothing to return!")
                    }
                }
                // Only apps holding the signature permission (the HOME app) hear the household id.
                receiverContext.sendBroadcast(replyIntent, receiverContext.packageName + ".permission.REGISTERED_HOUSEHOLD")
            }
            else {
                Log.e(tag,"Received unknown broadcast.")
            }
        }
    }
}
