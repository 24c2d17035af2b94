/*
 * Callback contract for a user signing in, with a flag for already-fetched measure sessions, or
 * signing out.
 */
package garlatec.parvel2app

interface SignInCallback {
    fun onUserSignedIn(username: String, asyncFetchOfMeasureSessionsDone: Boolean)

    fun onUserSignedOut()
}
