/*
 * Receives the outcome of an asynchronous DynamoDB household update. A failure is logged to
 * QoSLogger with the exception. On success the same household is broadcast through AppSync, but
 * only if an AppSync client has already been created; otherwise nothing is sent.
 */
package garlatec.parvel2app.adapter

import android.content.Context
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.utils.aws.AWSAppSyncUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback

class HouseholdUpdateCallback(private val context: Context, private val household: Household): AWSDynamoDBAsyncUpdateCallback {

    override fun onFailure(exception: Exception) {
        QoSLogger.logException(context, "Could not update dynamodb household.", exception)
    }

    override fun onCompleted() {
        val appsyncClient = AWSAppSyncUtil.createdAppsyncClient
        if (appsyncClient != null) {
            AWSAppSyncUtil.sendAppsyncHouseholdUpdated(
                context,
                appsyncClient,
                household
            )
        }
    }
}
