/*
 * Enumerates four connectivity values: SIM, WIFI, AWS and INTERNET.
 */
package garlatec.parvel2app.utils.bluetooth

enum class P2ConnectivityActive {
    SIM,WIFI,AWS,INTERNET
}
