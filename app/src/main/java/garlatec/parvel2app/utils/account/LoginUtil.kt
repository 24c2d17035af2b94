/*
 * Starts either of the login paths that LoginActivity uses. handleNoAccountAWSLogin serves users
 * without an account: it reuses a locally cached user, trying CacheUtil.getUserConfig and falling
 * back to getLocalCachedUserConfig. If no cached user exists, it creates a temporary user with no
 * households. showLoginUI registers CustomSignInProvider with the default IdentityManager,
 * attaches a result handler, and then launches SignInActivity. On success the handler either
 * passes the signed-in username to LoginActivity.signInHandler or, when required state is missing,
 * restarts the whole app process.
 */
package garlatec.parvel2app.utils.account

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import com.amazonaws.mobile.auth.core.DefaultSignInResultHandler
import com.amazonaws.mobile.auth.core.IdentityManager
import com.amazonaws.mobile.auth.core.IdentityProvider
import com.amazonaws.mobile.auth.core.signin.SignInManager
import com.amazonaws.mobile.client.AWSMobileClient

import garlatec.parvel2app.Config
import garlatec.parvel2app.LoginActivity
import garlatec.parvel2app.UserConfigInfo
import garlatec.parvel2app.cognito.CustomSignInProvider
import garlatec.parvel2app.cognito.SignInActivity
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.dataobjects.UserInfo
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBUserConfigInfoCallback

class LoginUtil {
    companion object {
        private var tag = "loginUtil"

        /**
         * Both branches end in loadMainWithUserConfigInfoAndMeasureSessions with an empty second
         * argument.
         */
        fun handleNoAccountAWSLogin(loginActivity: LoginActivity) {

            // if local user info present, user already logged in under no account so load local cached data
            if (CacheUtil.localUserInfoExists(loginActivity)) {
                val localUserInfo = CacheUtil.getLocalUserInfo(loginActivity)

                // getUserConfig is tried first; only its failure falls back to the locally cached
                // config below.
                CacheUtil.getUserConfig(loginActivity, localUserInfo, object : AWSDynamoDBUserConfigInfoCallback {
                    override fun onCompleted(userConfigInfo: UserConfigInfo) {
                        loginActivity.loadMainWithUserConfigInfoAndMeasureSessions(userConfigInfo, emptyList())
                    }

                    override fun onFailure(exception: Exception) {
                        CacheUtil.getLocalCachedUserConfig(loginActivity, localUserInfo, object : AWSDynamoDBUserConfigInfoCallback {
                            override fun onCompleted(userConfigInfo: UserConfigInfo) {
                                loginActivity.loadMainWithUserConfigInfoAndMeasureSessions(userConfigInfo, emptyList())
                            }

                            // If both lookups fail the error is only logged; LoginActivity is not
                            // told, so no main screen is loaded from this path.
                            override fun onFailure(exception: Exception) {
                                QoSLogger.logException(loginActivity, tag, "Could not login user as there is not cached info (should not occur)", exception)
                            }

                        })
                    }
                })

            } else {
                // No AWS or local account: start with a new temporary user
                val userInfo = UserInfo()
                // The new user gets a UTC entry timestamp and a fixed placeholder cognitoSub, and
                // is saved through CacheUtil before main opens.
                userInfo.entryTimestamp = Config.getStandardTimeUTCString()
                userInfo.cognitoSub = "TEMP_CONGNITO_SUBID"
                CacheUtil.saveUserInfo(loginActivity, userInfo)

                // No households yet
                val householdsList = emptyList<Household>()

                // The temporary user starts with an empty household list.
                loginActivity.loadMainWithUserConfigInfoAndMeasureSessions(UserConfigInfo(userInfo, householdsList), emptyList())
            }
        }

        /**
         * The create-account extra is added only when showCreateAccountView is true. The email
         * extra is added only when showLoginUsingEmail is non-null.
         */
        fun showLoginUI(currentActivity: LoginActivity, showCreateAccountView: Boolean = false, showLoginUsingEmail: String? = null) {
            Log.d(tag, "Presenting the SignIn UI.")
            val identityManager = IdentityManager.getDefaultIdentityManager()
            val customSignInProvider = CustomSignInProvider::class.java
            identityManager.addSignInProvider(customSignInProvider)
            // Disposing the SignInManager singleton makes the login below build a fresh one that
            // includes the provider just added.
            SignInManager.dispose()

            // The result handler is registered before SignInActivity starts, so the sign-in result
            // reported through IdentityManager reaches it.
            identityManager.login(currentActivity, object : DefaultSignInResultHandler() {
                override fun onSuccess(activity: Activity, identityProvider: IdentityProvider?) {
                    Log.v(tag, "Login success, identityProvider is null:${identityManager == null}")
                    Log.v(tag, "Login success, currentActivity.signInHandler is null:${currentActivity.signInHandler == null}")
                    Log.v(tag, "Login success, AWSMobileClient.getInstance().username is null:${AWSMobileClient.getInstance().getUsername() == null}")
                    Log.v(tag, "Login success, MySingleton.accountLoggedInUsername is null:${MySingleton.accountLoggedInUsername == null}")

                    // If the provider, the activity's signInHandler or the stored username is
                    // null, the sign-in cannot be completed. The app relaunches itself instead of
                    // continuing.
                    if (identityProvider == null || currentActivity.signInHandler == null
                            || MySingleton.accountLoggedInUsername == null) {
                        activity.finish()
                        // Schedule a relaunch of the app, then exit the process
                        val mPendingIntentId = 0
                        // FLAG_ONE_SHOT with request code 0 lets the PendingIntent re-send
                        // LoginActivity's own launching intent only once.
                        val mPendingIntent = PendingIntent.getActivity(currentActivity.baseContext, mPendingIntentId, currentActivity.intent, PendingIntent.FLAG_ONE_SHOT)
                        val mgr = currentActivity.baseContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                        // The RTC alarm fires 100 ms from now, after the process has exited below,
                        // and starts the activity in a new process.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent)
                        currentActivity.finish()
                        // Exit code 2 ends the process so the alarm's relaunch starts from a clean
                        // state.
                        System.exit(2)

                    } else {
                        Log.d(tag, "Sign-in succeeded. The identity provider name is available here using: "
                                + identityProvider.displayName)
                        activity.finish()
                        // The !! assertions hold because the condition above already sent any null
                        // case to the restart branch.
                        currentActivity.signInHandler!!.onUserSignedIn(MySingleton.accountLoggedInUsername!!, false)
                    }
                }

                override fun onCancel(activity: Activity): Boolean {
                    currentActivity.finish()
                    // Cancelling closes the current LoginActivity and opens a new one, so the user
                    // returns to the login choices.
                    activity.startActivity(Intent(activity, LoginActivity::class.java))
                    return true
                }

            })

            // Starting SignInActivity is what actually shows the sign-in screen; the identity
            // manager only receives its result.
            val intent = Intent(currentActivity, SignInActivity::class.java)
            if (showCreateAccountView) intent.putExtra(SignInActivity.createAccountIntentKey, true)
            if (showLoginUsingEmail != null) intent.putExtra(SignInActivity.loginUsingEmailKey, showLoginUsingEmail)

            currentActivity.startActivity(intent)
        }
    }
}
