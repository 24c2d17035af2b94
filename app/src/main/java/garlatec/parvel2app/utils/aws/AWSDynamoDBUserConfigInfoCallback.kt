/*
 * Callback delivering a loaded UserConfigInfo, or the exception that stopped loading.
 */
package garlatec.parvel2app.utils.aws

import garlatec.parvel2app.UserConfigInfo

interface AWSDynamoDBUserConfigInfoCallback {
    fun onCompleted(userConfigInfo: UserConfigInfo)
    fun onFailure(exception: java.lang.Exception)
}
