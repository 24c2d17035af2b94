/*
 * Loads the cached user config for the first UserInfo and refreshes its household from DynamoDB,
 * using AWSMobileClient's current credentials and configuration. The refresh happens only when the
 * cache holds exactly one household. Every path, including cache failure, stores a UserConfigInfo
 * for that same user in the shared Ref. It holds either the fetched household or an empty list.
 * The Ref is set inside the cache callback, so it holds a value only once CacheUtil has called
 * back.
 */
package garlatec.parvel2app.utils.aws

import com.amazonaws.mobile.client.AWSMobileClient
import kotlin.jvm.internal.Ref
import garlatec.parvel2app.UserConfigInfo
import garlatec.parvel2app.dataobjects.UserInfo
import garlatec.parvel2app.utils.CacheUtil

/**
 * userInfo must have a non-null first element; an empty array makes first() throw.
 */
class UserConfigLookup(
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
                            latestUserConfigInfo.element = UserConfigInfo(
                                userInfo.first()!!,
                                listOf(hh)
                            )
                        } else {
                            // Household not found in DynamoDB: result keeps the user but drops the
                            // household.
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

                // The exception is dropped; callers see only an empty household list.
                override fun onFailure(exception: java.lang.Exception) {
                    latestUserConfigInfo.element = UserConfigInfo(
                        userInfo.first()!!,
                        listOf()
                    )
                }
            })
    }
}
