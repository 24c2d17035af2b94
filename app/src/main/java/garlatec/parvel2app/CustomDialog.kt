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


    /**
     * Set these before showing. They are not kept in arguments, so a recreated dialog has them all
     * null.
     */
    var errorTitle: String? = null
    var errorMessage: String? = null
    var confirmButtonText: String? = null
    var dismissButtonText: String? = null
    var dialogCallback: DialogCallback? = null


    /**
     * Back press and touches outside end here; the null view tells the callback that no button was
     * pressed.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        dialogCallback?.onDialogDismiss(null)
    }
    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment

        val v: View =inflater.inflate(R.layout.custom_dialog, container, false)

        // This width is 120 raw pixels, not dp.
        val params = LinearLayout.LayoutParams(120,LinearLayout.LayoutParams.WRAP_CONTENT)

        v.layoutParams = params

        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));

        val btn : Button = v.findViewById(R.id.btn_ok)
        val dismissBtn : Button = v.findViewById(R.id.btn_dismiss)

        if(dialogCallback!=null)
        {
            // With a callback, neither button closes the dialog, so the callback must dismiss it.
            // Both buttons are disabled first so a double tap cannot fire it twice.
            btn.setOnClickListener {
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
        // A null button text hides that button. If both are null, only cancelling can close the
        // dialog.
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

        dialog!!.setCanceledOnTouchOutside(true)

        return v
    }

    // Deliberately saves no state.
    override fun onSaveInstanceState(outState: Bundle) {
    }
}
