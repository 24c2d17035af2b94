/*
 * Handles the first notify of a P2 request, which carries that request's status. On success it
 * queues a read of the generic read characteristic, handled by a BLEP2ResponseConsumer that gets
 * the same handler, client and finish callback. On failure it calls onFailue. Data passed to
 * collectTransmission is ignored.
 */
package garlatec.parvel2app.utils.bluetooth

import android.util.Log

class BLEP2NotifyConsumer(val gattCallback: BLEP2ClientGattCallbackHandler, val client: BLEP2Client, val transmissionFinishedCallback: BLEP2TransmissionCallback) : BLEP2TransmissionConsumer {
    private val tag = "bleReqNotifyConsumer"
    private var notifyReceived : Boolean

    init {
        // This notify gets the first request notify, which indicates the status to the actual request read.
        this.notifyReceived = false
    }

    /**
     * True once any notify has arrived, whether it showed success or error, so a failed status
     * also ends this consumer.
     */
    override fun transmissionIsFinished(): Boolean {
        return notifyReceived
    }

    override fun collectTransmission(dataSentReceived: ByteArray) {}

    override fun collectNotify(dataSentReceived: ByteArray) {
        this.notifyReceived = true
        // A payload of [0x01, ...] queues the read; a payload of [0x00] or an empty array skips it
        // and reports failure.
        if (dataSentReceived.isNotEmpty() && dataSentReceived[0] == 0x01.toByte()) {
            client.addToBLEQueue(BLEP2TransmissionContainer(gattCallback.genericReadCharacteristic!!, BLEP2ResponseConsumer(gattCallback, client, transmissionFinishedCallback)))
        } else {
            transmissionFinishedCallback.onFailue()
            Log.e(tag, "Received notify indicated error, skipping read.")
        }
    }
}
