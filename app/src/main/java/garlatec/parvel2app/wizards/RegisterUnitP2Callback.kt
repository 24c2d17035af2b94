/*
 * Callback reporting whether a P2 unit registration succeeded or failed.
 */
package garlatec.parvel2app.wizards

public interface RegisterUnitP2Callback {
    fun onSuccess();
    fun onFailed();
}
