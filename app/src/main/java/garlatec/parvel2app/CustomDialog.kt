/*
 * Shows a transparent-backed dialog with a title, a message and up to two buttons, configured by
 * setting its fields before the view is created. onCreateView reads those fields once: a null
 * title or message keeps the layout's own text, and a null button text hides that button. Each
 * button disables both buttons, then calls dialogCallback when one is set, or else just dismisses.
 * Cancelling reaches the callback through onCancel.
 */
package garlatec.parvel2app

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment

class CustomDialog : DialogFragment() {


    @JvmField var errorTitle: String? = null
    @JvmField var errorMessage: String? = null
    @JvmField var confirmButtonText: String? = null
    @JvmField var dismissButtonText: String? = null
    /**
     * Only checked when the view is created, so setting it afterwards does not change which
     * listeners the buttons get.
     */
    @JvmField var dialogCallback: DialogCallback? = null

    // Many callers set these through setter calls, others assign the fields.
    fun setErrorTitle(value: String?) { errorTitle = value }
    fun setErrorMessage(value: String?) { errorMessage = value }
    fun setConfirmButtonText(value: String?) { confirmButtonText = value }
    fun setDismissButtonText(value: String?) { dismissButtonText = value }
    fun setDialogCallback(value: DialogCallback?) { dialogCallback = value }


    /**
     * Back press or a touch outside arrives here and reports onDialogDismiss with a null view,
     * while button clicks pass the clicked button.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        dialogCallback?.onDialogDismiss(null)
    }
    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment

        val v: View =inflater.inflate(R.layout.custom_dialog, container, false)

        val params = LinearLayout.LayoutParams(120,LinearLayout.LayoutParams.WRAP_CONTENT)

        v.layoutParams = params

        // dialog!! throws if the fragment is added as a plain fragment rather than shown as a
        // dialog.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));

        val btn : Button = v.findViewById(R.id.btn_ok)
        val dismissBtn : Button = v.findViewById(R.id.btn_dismiss)

        if(dialogCallback!=null)
        {
            btn.setOnClickListener {
                // Disabling both first stops a second tap from firing twice; this branch never
                // calls dismiss(), so closing is left to the callback.
                dismissBtn.isEnabled = false
                btn.isEnabled = false
                dialogCallback!!.onDialogConfirm(it)
            }
        }
        else
        {
            btn.setOnClickListener {
                dismissBtn.isEnabled = false
                btn.isEnabled = false
                dismiss()
            }
        }

        if(dialogCallback!=null)
        {
            dismissBtn.setOnClickListener{
                dismissBtn.isEnabled = false
                btn.isEnabled = false
                dialogCallback!!.onDialogDismiss(it)
            }
        }
        else
        {
            dismissBtn.setOnClickListener{
                dismissBtn.isEnabled = false
                btn.isEnabled = false
                dismiss()
            }
        }

        errorMessage?.let {
            val tView : TextView = v.findViewById(R.id.dialog_message)

            tView.text = this.errorMessage
        }

        errorTitle?.let {
            val tView : TextView = v.findViewById(R.id.dialog_title)

            tView.text = this.errorTitle
        }
        // Setting neither button text leaves no buttons, so only cancelling can close the dialog.
        confirmButtonText?.let {
            btn.text = this.confirmButtonText
        }?:run{
            btn.visibility = View.GONE
        }
        dismissButtonText?.let {
            dismissBtn.text = this.dismissButtonText
        }?:run{
            dismissBtn.visibility = View.GONE
        }

        // Outside touches now cancel, which routes through onCancel above.
        dialog!!.setCanceledOnTouchOutside(true)

        return v
    }

    // Deliberately saves no state.
    override fun onSaveInstanceState(outState: Bundle) {
    }
}
