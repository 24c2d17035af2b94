/*
 * Device id plus decibel level; the property names double as Gson JSON keys.
 */
package appsync.objects

class SoundNotification(val DeviceId: String, val Decibel: Double) {

}
