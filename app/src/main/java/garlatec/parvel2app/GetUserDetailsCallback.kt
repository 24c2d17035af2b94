/*
 * Continues a Cognito login once the user's attributes arrive. It requires an email, then looks up
 * the UserInfo record in DynamoDB by the Cognito sub, and either builds a new record or brings the
 * stored email in line with Cognito's. The resulting UserInfo is written to the local cache when
 * needed. Then, on the UI thread, the login activity is started with it. A failed attribute fetch
 * and a failed DynamoDB lookup both end the same way: sign out, log the error and show the login
 * UI again.
 */
package garlatec.parvel2app

import android.util.Log

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler

import garlatec.parvel2app.dataobjects.UserInfo
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.account.LoginUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils

/**
 * asyncFetchOfMeasureSessionsDone is not read here; it is only passed on to
 * startApplicationWithUserInfo.
 */
class GetUserDetailsCallback(val loginActivity: LoginActivity,
                             val settingsMgr: SettingsManager,
                             val asyncFetchOfMeasureSessionsDone: Boolean) :
        GetDetailsHandler {

    /*
    * Continuation of the user login process.
    * Fetches the UserInfo belonging to the Cognito user from AWS DynamoDB
    * and creates new UserInfo data if none exists yet.
    * */
    override fun onSuccess(cognitoUserDetails: CognitoUserDetails) {
        Log.v(tag, "Fetched user details from AWS success")

        //Retrieve the user details here, finish Dynamo DB login flow

        val attributes: CognitoUserAttributes = cognitoUserDetails.attributes

        // Email is required. Without it, the flow logs, signs out and shows the login UI.
        if (attributes.attributes["email"] == null) {
            QoSLogger.logError(loginActivity, tag, "User email is missing in cognito received attributes..")
            Log.e(tag, "User email is missing in cognito received attributes..")
            AWSMobileClient.getInstance().signOut()
            LoginUtil.showLoginUI(loginActivity)
        } else {
            // The Cognito sub is the key for finding the user's DynamoDB record.
            val userCognitoSub = attributes.attributes["sub"]!!

            AWSDynamoUtils.getUserInfoFromCognitoSub(
                    userCognitoSub, object : AWSDynamoDBAsyncFetchCallback<UserInfo> {
                override fun onSuccessful(newUserInfo: UserInfo?) {
                    // A null result means no record exists for this sub, so a fresh UserInfo is
                    // filled from the Cognito email and sub plus the current UTC time, and saved
                    // to the local cache.
                    val userInfo = if (newUserInfo == null) {
                        // New UserInfo created
                        val userInfo = UserInfo()
                        userInfo.email = attributes.attributes["email"]!!
                        userInfo.cognitoSub = attributes.attributes["sub"]!!
                        userInfo.entryTimestamp = Config.getStandardTimeUTCString()
                        Log.v(tag, "UserInfo does not exist in dynamo, creating..")

                        CacheUtil.saveUserInfo(loginActivity, userInfo)

                        userInfo
                    } else {
                        // UserInfo exists, lets check if email has been changed
                        // And set it to local user info
                        val userInfo = newUserInfo
                        // Cognito's email wins over the stored one. Otherwise, the cached copy is
                        // rewritten only if it exists and its email differs. For example, if
                        // Cognito and DynamoDB both hold a@x but the cache holds b@x, the cache is
                        // overwritten with the DynamoDB record.
                        if (attributes.attributes["email"]!! != userInfo.email) {
                            Log.v(tag, "User email has changed, updating userInfo..")
                            userInfo.email = attributes.attributes["email"]!!
                            CacheUtil.saveUserInfo(loginActivity, userInfo)
                        } else {
                            // Check that local has the same information as AWS otherwise update local
                            if (CacheUtil.localUserInfoExists(loginActivity)) {
                                val currentUserInfo = CacheUtil.getLocalUserInfo(loginActivity)
                                if (currentUserInfo.email != attributes.attributes["email"]!!) {
                                    Log.v(tag, "User email has changed, updating local userInfo..")
                                    CacheUtil.saveUserInfo(loginActivity, userInfo)
                                }
                            }
                        }
                        userInfo
                    }

                    ThreadUtils.runOnUiThread {
                        Log.v(tag, "Check of userInfo finished!")
                        // The record is saved again when no cached copy exists or this is the
                        // first login. The first-login flag is then set, so later logins skip this
                        // save unless the cache is missing.
                        if (!CacheUtil.localUserInfoExists(loginActivity)
                            || !settingsMgr.hasPreviouslyLoggedIn) {
                            Log.v(tag, "Local userInfo does not exist,saving new userInfo!")

                            CacheUtil.saveUserInfo(loginActivity, userInfo)
                            settingsMgr.setHasPreviouslyLoggedIn(true)
                        }

                        Log.v(tag, "Starting main activity with new userInfo!")
                        loginActivity.startApplicationWithUserInfo(userInfo, asyncFetchOfMeasureSessionsDone)
                    }

                    // This runs right after the UI block is posted, so it can be logged before the
                    // activity is started.
                    Log.d(tag, "AWS User details GET successful")
                }

                override fun onFailure(exception: Exception) {
                    Log.v(tag, "DynamoDB fetch of userInfo failed:" + exception.message, exception)
                    // Hands the error to the outer onFailure, so a DynamoDB failure is handled
                    // like a failed attribute fetch.
                    this@GetUserDetailsCallback.onFailure(exception)
                }

            })
        }

    }

    /*
    * Executed upon failure of fetching user details during login.
    * */
    override fun onFailure(exception: Exception) {
        Log.v(tag, "Failed fetching user details from AWS")

        // Signing out before showing the login UI means the user must authenticate again rather
        // than keep the half-finished session.
        AWSMobileClient.getInstance().signOut()

        QoSLogger.logException(loginActivity, tag, "AWS Fetch user details failed", exception)
        Log.e(tag, "AWS Fetch user details failed, received error: " + exception.message, exception)
        LoginUtil.showLoginUI(loginActivity)
    }

    /**
     * Tag shared by every Log and QoSLogger call in this callback.
     */
    val tag : String = "GetUsrDetailsCbk"
}
