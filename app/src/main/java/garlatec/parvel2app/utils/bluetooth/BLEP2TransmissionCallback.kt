/*
 * Receives the outcome of a response read: a parsed object, or a failure.
 */
package garlatec.parvel2app.utils.bluetooth

interface BLEP2TransmissionCallback {
    fun onMethodResponse(genericResponseObject: BLEP2GenericResponseObject)
    fun onFailue()
}
