/*
 * Holds a method name and its string arguments for a BLE request.
 */
package garlatec.parvel2app.utils.bluetooth

class BLEP2RequestObject(val METHOD: String, vararg val ARGS: String)
