/*
 * Navigation callbacks that the add-unit intro screen calls on its host; unit registration
 * defaults isHub to false.
 */
package garlatec.parvel2app.listener

interface AddUnitIntroFragmentInteractionListener {
    fun goToLoginActivity()
    fun goToRegisterUnit(isHub:Boolean = false)
    fun finish()
}
