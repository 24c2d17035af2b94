/*
 * Reacts to sign-in state changes for LoginActivity. On sign-in it may start the app at once from
 * cached user info. It then always asks the Cognito user pool for fresh user details, which
 * GetUserDetailsCallback receives. On sign-out it chooses, on the UI thread, between the login UI,
 * the offline-mode dialog and the no-account login. The choice depends on offlineModeDisabled and
 * on whether a login happened before.
 */
package garlatec.parvel2app

import android.content.Context
import android.util.Log
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.UIHelper
import garlatec.parvel2app.utils.account.LoginUtil

class SignInHandler(private val context : Context, val activity : LoginActivity, val offlineModeDisabled: Boolean,
                    val showCreateAccountView : Boolean, val settingsMgr: SettingsManager, val loginUsingEmail: String? = null)
    : SignInCallback {

    val tag = "SignInHandler"

    override fun onUserSignedIn(username: String, asyncFetchOfMeasureSessionsDone: Boolean) {

        try {
            val getDetailsHandler = GetUserDetailsCallback(activity, settingsMgr, asyncFetchOfMeasureSessionsDone)

            val userPool = CognitoUserPool(context, AWSMobileClient.getInstance().configuration)

            if(CacheUtil.localUserInfoExists(activity ) && settingsMgr.hasPreviouslyLoggedIn){
                Log.v(tag,"Logging in with cached userInfo..")
                val userInfoCache = CacheUtil.getLocalUserInfo(activity)
                if(userInfoCache.email != null && userInfoCache.email!!.equals(username,true) ){
                    Log.v(tag,"Starting app with cached userInfo")
                    activity.startApplicationWithUserInfo(userInfoCache, asyncFetchOfMeasureSessionsDone)
                }
            }
            Log.v(tag,"Fetching updates on userInfo..")
            // Runs whether or not the cache path above started the app, so fresh details are
            // requested on every sign-in.
            userPool.getUser(username).getDetailsInBackground(getDetailsHandler)
        } catch (e: Exception) {
            Log.e(tag,"Could not retreive user information from AWS, exception: " + e.toString() + ", innerException:" + e.printStackTrace())
            QoSLogger.logException(context,tag,"Could not retrieve user information from AWS", e)
        }
    }

    override fun onUserSignedOut() {
        ThreadUtils.runOnUiThread(Runnable {
            if(offlineModeDisabled){
                LoginUtil.showLoginUI(activity, showCreateAccountView, loginUsingEmail)
            }
            else{
                if(settingsMgr.hasPreviouslyLoggedIn){
                    UIHelper.showUseOfflineModeDialog(activity)
                }
                else{
                    LoginUtil.handleNoAccountAWSLogin(activity)
                }
            }
        })
    }


}
