/*
 * Selects whether a container writes its characteristic or reads it.
 */
package garlatec.parvel2app.utils.bluetooth

enum class BLEP2TransmissionType {
    WRITE, READ
}
