/*
 * Shows the email of each linked account in its own row with a remove button, and unlinks an
 * account when that button is tapped. A tap sends a delete request built from the account's
 * cognitoSub and the first household's id. On success the account is taken out of the shared
 * pairedAccounts list and every row is rebound. If the list is then empty, the shared flag in
 * MySingleton is cleared and the caller's "not shared" text is shown. On failure only the button
 * is reset.
 */
package garlatec.parvel2app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import garlatec.parvel2app.R
import garlatec.parvel2app.dataobjects.UserInfo
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.UIHelper
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils

/**
 * pairedAccounts is changed in place when a link is deleted, so the caller's list shrinks as well,
 * and accountNotSharedText belongs to the hosting screen.
 */
class MultiUserAdapter(
    private val context: Context,
    private var pairedAccounts: ArrayList<UserInfo>,
    private val accountNotSharedText: TextView
) :
    RecyclerView.Adapter<MultiUserAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.multiuser_linked_account_row, viewGroup, false)
        return ViewHolder(view)

    }

    override fun onBindViewHolder(viewHolder: ViewHolder, pos: Int) {

        viewHolder.accountIdTextView!!.text =  pairedAccounts[pos].email

        // While the delete request runs, the button switches to the solid style with a progress
        // animation. Once the request ends, the outline style and black text come back.
        viewHolder.removeAccountBtn!!.setOnClickListener{
            viewHolder.removeAccountBtn!!.setBackgroundResource(R.drawable.button_outline_solid)
            viewHolder.removeAccountBtn!!.setTextColor(context.getColor(R.color.colorWhite))
            UIHelper.startProgressAnimationButton(context, viewHolder.removeAccountBtn!!)
            // The account is read when the button is tapped and kept, so the callback removes that
            // same object later.
            val account = pairedAccounts[pos]
            val btncosid = account.cognitoSub!!
            // first() throws NoSuchElementException if the config has no households, before any
            // request is sent.
            val hhId = MySingleton.usrConfigInfo!!.households.first().id!!
            // Both callback branches call this helper, so the button never stays in its busy style
            // after the request ends.
            fun restoreRemoveButton() {
                UIHelper.stopProgressAnimationButton(viewHolder.removeAccountBtn!!)
                viewHolder.removeAccountBtn!!.setBackgroundResource(R.drawable.button_outline)
                viewHolder.removeAccountBtn!!.setTextColor(context.getColor(R.color.colorBlack))
            }
            AWSDynamoUtils.deleteAccountLinkForUser(btncosid,hhId,object: AWSDynamoDBAsyncUpdateCallback{
                override fun onCompleted() {
                    restoreRemoveButton()
                    // remove(account) deletes the first element equal to the captured account, not
                    // whatever element now sits at pos.
                    pairedAccounts.remove(account)
                    if (pairedAccounts.isEmpty()) {
                        MySingleton.usrConfigInfo!!.accountIsShared = false
                        accountNotSharedText.visibility =View.VISIBLE
                    }
                    // All rows are rebound, so each click listener captures its new pos after a
                    // row is removed.
                    notifyDataSetChanged()
                }

                override fun onFailure(exception: Exception) {
                    // The list and the shared flag stay as they were, so the row remains and can
                    // be tried again.
                    restoreRemoveButton()

                }

            })

        }


    }

    override fun getItemCount(): Int {
        return pairedAccounts.size
    }

    inner class ViewHolder constructor(view: View) :
        RecyclerView.ViewHolder(view) {
        var accountIdTextView:TextView? = null
        var removeAccountBtn: Button? = null

        /**
         * Each view is looked up once when the holder is created, and the adapter reuses it on
         * every bind.
         */
        init {
            accountIdTextView = view.findViewById(R.id.tv_user_email)
            removeAccountBtn =view.findViewById(R.id.btn_remove)

        }
    }

}
