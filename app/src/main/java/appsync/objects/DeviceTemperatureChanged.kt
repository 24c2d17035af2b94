/*
 * Pairs a device id with a temperature, serialized under the keys DeviceId and Temperature.
 */
package appsync.objects

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import garlatec.parvel2app.dataobjects.Device

class DeviceTemperatureChanged : Serializable {
    @SerializedName("DeviceId")
    var deviceId: String? = null

    @SerializedName("Temperature")
    var currentTemperature: Double? = null

    constructor() {}
    /**
     * Copies only the device's id, not the Device itself.
     */
    constructor(device: Device, temperature : Double) {
        deviceId = device.id
        currentTemperature = temperature
    }
}
