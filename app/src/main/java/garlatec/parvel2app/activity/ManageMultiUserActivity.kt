/*
 * Lists the other members of the signed-in user's household and opens a share-account dialog on
 * request. onCreate checks for a cached user config and sends the user to LoginActivity if there
 * is none; otherwise it wires up the exit button, the share button and a vertical RecyclerView.
 * onResume starts an async fetch through AWSDynamoUtils and shows a spinner until the callback
 * runs. The callback then either fills a MultiUserAdapter or shows the not-shared text. The
 * spinner, list and adapter fields are shared between the lifecycle methods and that callback.
 */
package garlatec.parvel2app.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import garlatec.parvel2app.LoginActivity
import garlatec.parvel2app.R
import garlatec.parvel2app.adapter.MultiUserAdapter
import garlatec.parvel2app.dataobjects.UserInfo
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.account.MultiUserWizardInitializer
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils

class ManageMultiUserActivity : AppCompatActivity()
{
    /**
     * Tag passed to QoSLogger when the household fetch fails.
     */
    private val TAG = "multiUsrSettings"

    private var progressBarConnectiong: ProgressBar? = null
    private var recyclerViewUnit: RecyclerView? = null
    private var viewAdapterUnit: MultiUserAdapter? = null
    private var viewManagerUnit: RecyclerView.LayoutManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multi_user_config)

        // onResume dereferences this config with !!, so a missing config must end the activity
        // here; returning also skips the view setup below.
        if (MySingleton.getUsrConfigInfo() == null)
        {
            val intent = Intent(this , LoginActivity::class.java)
            startActivity(intent)
            finish()
            return
        }

        findViewById<ImageView>(R.id.iv_exit).setOnClickListener{finish()}

        progressBarConnectiong = findViewById(R.id.progress_connecting)

        recyclerViewUnit = findViewById(R.id.rv_paired_accounts)

        // Vertical, non-reversed layout.
        viewManagerUnit = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        recyclerViewUnit?.layoutManager = viewManagerUnit


        findViewById<RelativeLayout>(R.id.btn_share_account).setOnClickListener{
            MultiUserWizardInitializer.showShareAccountDialog(this, null, layoutInflater)
        }

    }

    override fun onResume() {
        super.onResume()

        // Both callback branches hide the spinner again.
        progressBarConnectiong!!.visibility = View.VISIBLE
        val textViewUnit = findViewById<TextView>(R.id.accountNotSharedText)
        // Reset on each resume so a not-shared message from an earlier fetch does not stay visible
        // while the new fetch runs.
        textViewUnit.visibility = View.GONE

        // Runs on every resume, so the list is fetched again each time the activity returns to the
        // foreground.
        AWSDynamoUtils.getUserInfoOfAllUsersInHousehold(MySingleton.getUsrConfigInfo()!!, object:
            AWSDynamoDBAsyncFetchCallback<List<UserInfo>>{
            override fun onSuccessful(result: List<UserInfo>?) {
                progressBarConnectiong!!.visibility = View.GONE
                // A null result or fewer than two entries shows the not-shared text, and any
                // earlier adapter is cleared.
                if (result == null || result.size < 2) {
                    viewAdapterUnit = null
                    recyclerViewUnit?.adapter = null
                    textViewUnit.visibility = View.VISIBLE
                    return
                }
                // Show every household member except the signed-in user
                viewAdapterUnit = MultiUserAdapter(this@ManageMultiUserActivity,
                    ArrayList(result.filter { it.cognitoSub != MySingleton.getUsrConfigInfo()!!.userInfo
                        .cognitoSub }), textViewUnit)
                recyclerViewUnit?.adapter = viewAdapterUnit
                return
            }

            override fun onFailure(exception: Exception) {
                // On failure only the spinner is hidden; the list keeps any adapter set by an
                // earlier fetch.
                progressBarConnectiong!!.visibility =View.GONE
                QoSLogger.logException(this@ManageMultiUserActivity, TAG, "Could not fetch paired users for household.", exception)
            }
        })
    }

}
