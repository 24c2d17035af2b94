/*
 * Reassembles a response that arrives over several characteristic reads and turns it into a
 * BLEP2GenericResponseObject. While BLEUtils reports the buffer incomplete, another READ is queued
 * with this consumer, so the next chunk returns here. Once complete, the bytes are decoded as
 * UTF-8 JSON and sent to the callback.
 */
package garlatec.parvel2app.utils.bluetooth

import android.util.Log

import com.google.gson.Gson

class BLEP2ResponseConsumer(val gattCallback: BLEP2ClientGattCallbackHandler,
                             val client: BLEP2Client,val transmissionCallback: BLEP2TransmissionCallback):BLEP2TransmissionConsumer {

    private val tag="bleResponseConsumer"
    /**
     * Holds the chunks received so far and is kept between calls.
     */
    private var dataBuffer = ByteArray(0)

    override fun collectTransmission(dataSentReceived: ByteArray) {
        dataBuffer = BLEUtils.addDataToBufferGetBuffer(dataSentReceived,dataBuffer)
        if( BLEUtils.bufferDataIsComplete(dataBuffer) ){
            Log.i(tag,"Received complete BLEResponse, trying to parse JSON.")
            // Any exception in this block is reported through onFailue, including one thrown by
            // the callback's own onMethodResponse.
            try{
                val json = BLEUtils.utf8BytesToString(dataBuffer)
                val response = Gson().fromJson(json,BLEP2GenericResponseObject::class.java)
                transmissionCallback.onMethodResponse(response)
                Log.i(tag,"Read BLEResponse, STATUS:${response.STATUS} ,"+
                        "METHOD:${response.METHOD}, BODY:${response.BODY}")
            }catch(e:Exception){
                transmissionCallback.onFailue()
                Log.e(tag,"Could not parse JSON from the received BLEResponse object, exception:${e.message}")
            }
        }else{
            Log.i(tag,"Received partial BLEResponse object, queuing another read request.")
            // The !! throws if the gatt callback has no read characteristic set.
            client.addToBLEQueue(
                BLEP2TransmissionContainer(
                    gattCallback.genericReadCharacteristic!!,
                    this
                )
            )
        }
    }

    /**
     * Notifications are ignored by this consumer.
     */
    override fun collectNotify(dataSentReceived: ByteArray) {
        return
    }

    /**
     * Always true, so BLEP2TransmissionContainer.canCollectNext reports true for containers using
     * this consumer.
     */
    override fun transmissionIsFinished(): Boolean {
        return true
    }
}
