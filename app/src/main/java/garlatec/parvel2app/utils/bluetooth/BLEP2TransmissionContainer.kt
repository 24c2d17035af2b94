/*
 * Wraps one GATT operation, either a write of stored bytes or a read, together with the consumer
 * that gets its result. The constructor used fixes the type: the byte-array one makes a WRITE, the
 * other a READ with an empty byte store. transmit issues the operation on the given BluetoothGatt.
 * The collect methods forward bytes to the consumer and do nothing when it is null.
 */
package garlatec.parvel2app.utils.bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

class BLEP2TransmissionContainer {
    private var bytesContainer = ByteArray(0)
    private var targetCharacteristic: BluetoothGattCharacteristic? = null
    private var callbackConsumer: BLEP2TransmissionConsumer? = null
    private var transmissionType:BLEP2TransmissionType

    constructor(bytesToTransmit:ByteArray,
                targetCharacteristic:BluetoothGattCharacteristic,
                callbackConsumer: BLEP2TransmissionConsumer?){
        bytesContainer = bytesToTransmit
        this.targetCharacteristic = targetCharacteristic
        this.callbackConsumer = callbackConsumer
        this.transmissionType = BLEP2TransmissionType.WRITE
    }

    constructor(targetCharacteristic:BluetoothGattCharacteristic,callbackConsumer: BLEP2TransmissionConsumer){
        bytesContainer = ByteArray(0)
        this.targetCharacteristic = targetCharacteristic
        this.callbackConsumer = callbackConsumer
        this.transmissionType = BLEP2TransmissionType.READ
    }

    fun transmit(gatt:BluetoothGatt){
        if(transmissionType==BLEP2TransmissionType.WRITE) {
            // The value is set on the characteristic before writeCharacteristic, which sends what
            // the characteristic currently holds.
            targetCharacteristic!!.value = bytesContainer
            gatt.writeCharacteristic(targetCharacteristic)
        }else if(transmissionType==BLEP2TransmissionType.READ){
            gatt.readCharacteristic(targetCharacteristic)
        }
    }

    /**
     * Passes the stored bytes: the written payload for a WRITE, or an empty array for a READ.
     */
    fun collect(){
        callbackConsumer?.collectTransmission(bytesContainer)
    }

    fun collect(responseBytes:ByteArray){
        callbackConsumer?.collectTransmission(responseBytes)
    }

    fun collectNotify(responseBytes:ByteArray){
        callbackConsumer?.collectNotify(responseBytes)
    }

    /**
     * True when no consumer is attached; otherwise the consumer decides through
     * transmissionIsFinished.
     */
    fun canCollectNext():Boolean{
        return callbackConsumer?.transmissionIsFinished() ?: true
    }

    /**
     * Replaces any consumer given at construction, including a null one from the write
     * constructor.
     */
    fun addCallbackConsumer(callbackConsumer: BLEP2TransmissionConsumer){
        this.callbackConsumer = callbackConsumer
    }

}
