/*
 * Contract for receiving transmitted or read bytes and notifications, and for reporting
 * completion.
 */
package garlatec.parvel2app.utils.bluetooth

interface BLEP2TransmissionConsumer {
    fun collectTransmission(dataSentReceived:ByteArray)
    fun collectNotify(dataSentReceived: ByteArray)
    fun transmissionIsFinished():Boolean
}
