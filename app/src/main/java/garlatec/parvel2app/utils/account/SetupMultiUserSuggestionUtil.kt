/*
 * Builds and shows a custom alert dialog that suggests the multi-user feature, inflated from
 * try_multiuser_dialog and filled with three fixed texts. The confirm listener goes to
 * UIHelper.makeMeShake along with the view and title. Both buttons close the dialog before
 * reporting to the caller's DialogCallback, passing the inflated view. Closing the dialog any
 * other way reports nothing to the callback.
 */
package garlatec.parvel2app.utils.account

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import garlatec.parvel2app.DialogCallback
import garlatec.parvel2app.R
import garlatec.parvel2app.utils.UIHelper

class SetupMultiUserSuggestionUtil {
    companion object {
        fun showSetupMultiuserFeature(context: Context, dialogCallback: DialogCallback) {
            val mInflater =
                LayoutInflater.from(context)
            val view = mInflater.inflate(R.layout.try_multiuser_dialog, null)
            // The view is inflated without a parent, so it gets explicit params: 120 pixels wide,
            // with height wrapping its content.
            val lp = LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.WRAP_CONTENT)
            view.layoutParams = lp
            val myAlertDialog = AlertDialog.Builder(context)
            // The dialog is created before the listeners so that they can capture it and close it
            // when tapped.
            val dialog = myAlertDialog.create()
            val tvTitle: TextView = view.findViewById(R.id.dialog_title)
            tvTitle.text = context.getText(R.string.multi_user)
            val tvMsg: TextView = view.findViewById(R.id.tv_msg)
            tvMsg.text =  context.getText(R.string.new_feature_multi_user_heading)
            val tvMsg1: TextView = view.findViewById(R.id.tv_msg2)
            tvMsg1.text =  context.getText(R.string.multi_user_accessible_in_settings)
            val tvOk: Button = view.findViewById(R.id.btn_ok)
            // The confirm listener is handed over here rather than set directly; it closes the
            // dialog first and then calls onDialogConfirm.
            UIHelper.makeMeShake(
                context,
                view,
                tvOk,
                tvTitle,
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        dialog.dismiss()
                        dialogCallback.onDialogConfirm(view)
                    }
                })
            val tvDismiss: Button = view.findViewById(R.id.btn_dismiss)
            tvDismiss.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.dismiss()
                    dialogCallback.onDialogDismiss(view)
                }
            })
            dialog.setView(view)
            dialog.setOnDismissListener {
                dialog.dismiss()
            }
            // A transparent window background leaves only the inflated layout's own drawing
            // visible.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
        }

    }
}
