/*
 * Callback for an asynchronous DynamoDB update: completion or the exception raised.
 */
package garlatec.parvel2app.utils.aws

interface AWSDynamoDBAsyncUpdateCallback {
    fun onCompleted()
    fun onFailure(exception: java.lang.Exception)
}
