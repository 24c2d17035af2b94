/*
 * Same lookup as UserConfigLookup, with one addition. If the household fetched from DynamoDB has
 * no accountEmail, it is backfilled with the email from MySingleton's current user config. The
 * entry timestamp is reset to the current UTC time at the same point. The household is then
 * written back in the background without waiting. The patched household goes into the shared Ref
 * either way, so callers see the email even if that write later fails. Every other path stores the
 * user with an empty household list.
 */
package garlatec.parvel2app.utils.aws

import com.amazonaws.mobile.client.AWSMobileClient
import kotlin.jvm.internal.Ref
import garlatec.parvel2app.Config
import garlatec.parvel2app.UserConfigInfo
import garlatec.parvel2app.dataobjects.UserInfo
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.CacheUtil

class UserConfigWithEmailLookup(
    private val retriever: AWSDynamoUtils.Companion.AsyncUserConfigRetriever,
    private val userInfo: Array<out UserInfo?>,
    private val latestUserConfigInfo: Ref.ObjectRef<UserConfigInfo?>
) : () -> Unit {
    override fun invoke() {
        val context = retriever.context
        CacheUtil.getLocalCachedUserConfig(
            context,
            userInfo.first()!!,
            object : AWSDynamoDBUserConfigInfoCallback {
                override fun onCompleted(userConfigInfo: UserConfigInfo) {
                    // Determine the id for the HH (account).
                    val oneHousehold = userConfigInfo.households.singleOrNull()
                    if (oneHousehold != null) {
                        // Query the account from AWS backend
                        val hh = AWSDynamoUtils.getHH(
                            oneHousehold.id!!,
                            AWSMobileClient.getInstance().awsCredentials,
                            AWSMobileClient.getInstance().configuration
                        )
                        if (hh != null) {
                            // Backfill only when the email is missing; existing emails and
                            // timestamps stay untouched.
                            if(hh.accountEmail==null) {
                                // The email comes from the global singleton, not from the userInfo
                                // passed in, and usrConfigInfo!! throws if it is not yet set.
                                hh?.accountEmail = MySingleton.usrConfigInfo!!.userInfo.email
                                hh?.entryTimestamp = Config.getStandardTimeUTCString()
                                // Update in background.
                                AWSDynamoUtils.updateDynamoDBDataAsync(hh)
                            }

                            // Stores the locally modified household even though the background
                            // update may not have finished.
                            latestUserConfigInfo.element = UserConfigInfo(userInfo.first()!!, listOf(hh))
                        } else {
                            // Household missing in DynamoDB: the user is kept with no households.
                            latestUserConfigInfo.element = UserConfigInfo(
                                userInfo.first()!!,
                                listOf()
                            )
                        }
                    } else {
                        latestUserConfigInfo.element = UserConfigInfo(
                            userInfo.first()!!,
                            listOf()
                        )
                    }
                }

                // The cache failure is swallowed; the result is the user with an empty household
                // list.
                override fun onFailure(exception: java.lang.Exception) {
                    latestUserConfigInfo.element = UserConfigInfo(
                        userInfo.first()!!,
                        listOf()
                    )
                }
            })
    }
}
