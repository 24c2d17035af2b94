/*
 * Holds two dialog helpers. Each inflates a custom layout, fills its title and message from string
 * resources, passes a confirm listener through UIHelper.makeMeShake and shows an AlertDialog with
 * a transparent window. The store dialog reports to a DialogCallback: confirm calls
 * onDialogConfirm, and every dismissal, the confirm path included, reaches onDialogDismiss through
 * the dismiss listener. The home dialog reports to no callback. Its confirm either opens the
 * installed home app and finishes the activity, or sends the user to the Play Store page.
 */
package garlatec.parvel2app.utils.account

import android.content.Context
import android.content.Intent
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
import garlatec.parvel2app.activity.MainActivity
import garlatec.parvel2app.utils.HandheldUtil
import garlatec.parvel2app.utils.UIHelper

class StoreSuggestionUtil {


    companion object {

        /**
         * No dismiss button is wired here, so a back press or an outside touch ends up only in the
         * dismiss listener, which calls onDialogDismiss with the inflated view.
         */
        fun showVisitParvelStore(context: Context, dialogCallback: DialogCallback) {
            val mInflater =
                LayoutInflater.from(context)
            val view = mInflater.inflate(R.layout.visit_parvel_store_dialog, null)
            val lp = LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.WRAP_CONTENT)
            view.layoutParams = lp
            val myAlertDialog = AlertDialog.Builder(context)
            val dialog = myAlertDialog.create()
            val tvTitle: TextView = view.findViewById(R.id.dialog_title)
            tvTitle.text = context.getText(R.string.want_more)
            val tvMsg: TextView = view.findViewById(R.id.tv_msg)
            tvMsg.text =  context.getText(R.string.go_promotion_text)
            val tvOk: Button = view.findViewById(R.id.btn_create_account)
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
             dialog.setView(view)
            dialog.setOnDismissListener {
                dialog.dismiss()
                // This runs for any close, so a confirm tap leads to onDialogConfirm and also to
                // this call.
                dialogCallback.onDialogDismiss(view)
            }
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
        }

        /**
         * Takes MainActivity rather than a Context because the confirm path may start another
         * activity and finish this one.
         */
        fun showRegisterParvelHome(activity: MainActivity) {

            val mInflater =
                LayoutInflater.from(activity)
            val view = mInflater.inflate(R.layout.register_parvel_home_dialog, null)
            // Uses the same 120-pixel width and wrapping height as the store dialog.
            val lp = LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.WRAP_CONTENT)
            view.layoutParams = lp
            val myAlertDialog = AlertDialog.Builder(activity)
            val dialog = myAlertDialog.create()
            val tvTitle: TextView = view.findViewById(R.id.dialog_title)
            tvTitle.text = activity.getText(R.string.use_pravel_home)
            val tvMsg: TextView = view.findViewById(R.id.tv_msg)
            tvMsg.text =  activity.getText(R.string.parvel_home_description)
            val tvOk: Button = view.findViewById(R.id.btn_create_account)
            UIHelper.makeMeShake(
                activity,
                view,
                tvOk,
                tvTitle,
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        dialog.dismiss()
                        // If the app is installed, this launches that package's default entry
                        // activity and finishes the current one; otherwise it opens the store page
                        // through UIHelper.
                        if (HandheldUtil.isHomeAppInstalled(activity)) {
                            val intent: Intent? = activity.packageManager.getLaunchIntentForPackage(
                                "garlatec.parvel2monitor"
                            )
                            activity.startActivity(intent)
                            activity.finish()
                        } else{
                            UIHelper.startGoToHomePlaystorePageIntent(
                                activity
                            )
                        }
                    }
                })
            dialog.setView(view)
            dialog.setOnDismissListener {
                dialog.dismiss()
            }
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
        }
    }
}
