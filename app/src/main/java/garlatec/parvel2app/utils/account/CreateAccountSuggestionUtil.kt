/*
 * Shows a dialog that lists the extra features an account offers and invites the user to create
 * one. The title, heading and four feature lines are filled from string resources. Each of the two
 * buttons closes the dialog and reports the choice to the caller's DialogCallback: the create
 * button through onDialogConfirm, wired via UIHelper.makeMeShake, and the dismiss button through
 * onDialogDismiss. What happens next is left to the caller.
 */
package garlatec.parvel2app.utils.account

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.Locale
import garlatec.parvel2app.DialogCallback
import garlatec.parvel2app.R
import garlatec.parvel2app.utils.UIHelper

class CreateAccountSuggestionUtil {
    companion object {

        /**
         * Both callback methods receive the inflated dialog view, not the button that was tapped.
         */
        fun showCreateAccountAndUseExtraFeatures(
            context: Context,
            dialogCallback: DialogCallback
        ) {

            val mDialogView: View =
                LayoutInflater.from(context).inflate(R.layout.create_account_dialog, null)
            val layoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                120,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            mDialogView.layoutParams = layoutParams
            // The dialog is created before the buttons are wired because their listeners close
            // over it. The view is attached later, just before showing.
            val dialog = AlertDialog.Builder(context).create()
            val title = mDialogView.findViewById(R.id.dialog_title) as TextView
            title.text = context.getString(R.string.take_advantage_of_extra_features)
                .uppercase(Locale.ROOT)

            val msg = mDialogView.findViewById(R.id.tv_msg) as TextView
            // getText keeps any styling in these resources, which getString would drop.
            msg.text = context.getText(R.string.create_account_heading)

            val tvFeature1 = mDialogView.findViewById(R.id.tv_feature1) as TextView
            tvFeature1.text = context.getText(R.string.use_parvel_on_multiple_devices)

            val tvFeature2 = mDialogView.findViewById(R.id.tv_feature2) as TextView
            tvFeature2.text = context.getText(R.string.share_configration_feature)

            val tvFeature3 = mDialogView.findViewById(R.id.tv_feature3) as TextView
            tvFeature3.text = context.getText(R.string.get_advanced_insights_feature)

            val tvFeature4 = mDialogView.findViewById(R.id.tv_feature4) as TextView
            tvFeature4.text = context.getText(R.string.backup_online_history_feature)

            val btnCreateAccount: Button = mDialogView.findViewById(R.id.btn_create_account)
            // The create button's listener is passed to makeMeShake together with the dialog view
            // and title, rather than being set on the button directly.
            UIHelper.makeMeShake(context, mDialogView, btnCreateAccount, title, View.OnClickListener {
                dialog.dismiss()
                dialogCallback.onDialogConfirm(mDialogView);
            })

            val btnDismiss: Button = mDialogView.findViewById(R.id.btn_dismiss)
            // The dialog is closed before the callback runs.
            btnDismiss.setOnClickListener(View.OnClickListener {
                dialog.dismiss()
                dialogCallback.onDialogDismiss(mDialogView);
            })

            dialog.setView(mDialogView)
            // Closing the dialog any other way, such as with back or an outside tap, reaches only
            // this listener, so neither DialogCallback method is called in that case.
            dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(dlg: DialogInterface?) {
                    dialog.dismiss()
                }
            })
            val window: Window? = dialog.getWindow()
            // Clearing the window background lets the layout's own background show instead of the
            // default dialog frame.
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()

        }
    }
}
