/*
 * Loads the raw resource named awsconfiguration from the app package and parses it into a
 * JSONObject. Any failure to look it up, read it or parse it becomes a RuntimeException with one
 * shared message.
 */
package garlatec.parvel2app.utils.aws

import android.content.Context

import java.util.Scanner

import org.json.JSONObject

class AWSConfigUtil {
    companion object {
        private var DEFAULT_IDENTIFIER = "awsconfiguration"

        private fun getConfigResourceId(context: Context): Int {
            return try {
                // getIdentifier returns 0 instead of throwing when the resource is missing. That 0
                // then makes openRawResource fail below, which reports the same error.
                context.resources.getIdentifier(DEFAULT_IDENTIFIER, "raw", context.packageName)
            } catch (e: Exception) {
                throw RuntimeException(
                    "Failed to read awsconfiguration.json please check that it is correctly formed.",
                    e
                )
            }
        }

        fun getJSONConfig(context: Context): JSONObject {
            return getJSONConfig(context, getConfigResourceId(context))
        }

        private fun getJSONConfig(context: Context, resourceId: Int): JSONObject {
            return try {
                val inputStream = context.resources.openRawResource(resourceId)
                val scanner = Scanner(inputStream)
                val stringBuilder = StringBuilder()
                while (scanner.hasNextLine()) {
                    // Lines are joined without separators, which is harmless for JSON because
                    // newlines are only whitespace between tokens.
                    stringBuilder.append(scanner.nextLine())
                }
                scanner.close()
                JSONObject(stringBuilder.toString())
            } catch (e: Exception) {
                throw RuntimeException(
                    "Failed to read awsconfiguration.json please check that it is correctly formed.", e
                )
            }
        }
    }
}
