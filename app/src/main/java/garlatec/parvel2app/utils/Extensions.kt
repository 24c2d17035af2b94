/*
 * Adds a String helper that returns the text after the last separator, e.g. "a.b.c" with "." gives
 * "c".
 */
package garlatec.parvel2app.utils

fun String.splitByStringAndGetLast(separator: String) = this.split(separator).last()
