/*
 * Callback for invite creation: a PIN code, an exception, or invalid email.
 */
package garlatec.parvel2app.utils.aws

interface AWSDynamoDBAsyncInviteCreatedCallback {
    fun onSuccess(pinCode: String)
    fun onFailure(exception: java.lang.Exception)
    fun onEmailInvalid()
}
