/*
 * Callback for an asynchronous fetch: a nullable result, or an exception.
 */
package garlatec.parvel2app.utils.aws

interface AWSDynamoDBAsyncFetchCallback<T> {
    fun onSuccessful(result: T?)
    fun onFailure(exception: java.lang.Exception)
}
