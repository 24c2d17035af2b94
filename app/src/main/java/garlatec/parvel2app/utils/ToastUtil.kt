/*
 * Shows a message as a toast centered on screen.
 */
package garlatec.parvel2app.utils

import android.content.Context
import android.view.Gravity
import android.widget.Toast

class ToastUtil {

    companion object
    {
        fun  showToastMessage(context: Context,message: String) {
            // Pop toast
            val toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0) // Center the message on the screen
            // Overrides the LENGTH_SHORT given to makeText, so the toast shows for the long
            // duration.
            toast.duration = Toast.LENGTH_LONG
            toast.show()
        }
    }
}
