/*
 * Single hook, onServiceBound, for code that waits until a service binding completes.
 */
package garlatec.parvel2app

interface SleepSessionServiceBoundCallback {
    fun onServiceBound()
}
