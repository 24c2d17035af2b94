/*
 * Declares two private string key constants visible only within this file.
 */
@file:JvmName("ParvelIntroAddChildLoginKt")

package garlatec.parvel2app

private val ARG_PARAM1 = "param1"
private val ARG_PARAM2 = "param2"
