/*
 * Shows an error dialog built from the error_dialog layout. Callers set the title, message and
 * confirm callback on the public properties before the view is created, since onCreateView reads
 * them only once; it wires the OK button to the callback and copies any non-null texts into the
 * views.
 */
package garlatec.parvel2app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

class ErrorDialogFragment: DialogFragment() {

    public var errorMessage: String? = null
    public var errorTitle: String? = null
    public var onButtonConfirmClickCallback: ErrorDialogCallback? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val sub = inflater.inflate(R.layout.error_dialog, container, false)
        (sub.findViewById<View>(R.id.errorDiagOK) as Button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // With no callback set, the click does nothing, and this listener does not close
                // the dialog itself.
                if (onButtonConfirmClickCallback != null)
                    onButtonConfirmClickCallback!!.onDialogConfirm()
            }
        })

        // A null value keeps the layout's own text.
        if (errorMessage != null)
            (sub.findViewById<View>(R.id.errorText) as TextView).text = errorMessage
        if (errorTitle != null)
            (sub.findViewById<View>(R.id.errorTitle) as TextView).text = errorTitle

        return sub
    }

    override fun onSaveInstanceState(outState: Bundle){
        // Intentionally saves no state
    }

}
