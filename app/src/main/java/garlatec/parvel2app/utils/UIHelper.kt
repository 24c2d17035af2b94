/*
 * Holds static UI helpers for the app: dialogs for app rating, Play Store prompts, offline-mode
 * choice, child height entry, wake-up recording, gender selection, and Bluetooth and location
 * errors, plus sleep-session row toggling, button progress animation and soft-keyboard hiding. The
 * AlertDialog-based dialogs inflate a custom layout and give the window a transparent background.
 * Except for the gender dialog, they then pass the confirm button, title and root view to
 * makeMeShake, which attaches a press animation with the click listener and plays entry
 * animations. Results leave through callbacks, AWS DynamoDB writes, the settings manager or the
 * bound sleep-session service. Across calls the helpers share the log tag, the error-dialog
 * fragment tag and a weak map of running button progress animators.
 */
package garlatec.parvel2app.utils

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.Chronometer
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.amazonaws.mobile.auth.core.IdentityManager
import com.amazonaws.mobile.client.AWSMobileClient
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.dynamiclinks.ktx.androidParameters
import com.google.firebase.dynamiclinks.ktx.dynamicLink
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.thekhaeng.pushdownanim.PushDownAnim

import java.text.DecimalFormat
import java.util.Locale
import java.util.WeakHashMap

import org.joda.time.DateTime

import garlatec.parvel2app.CustomDialog
import garlatec.parvel2app.DialogCallback
import garlatec.parvel2app.ErrorDialogCallback
import garlatec.parvel2app.ErrorDialogFragment
import garlatec.parvel2app.LoginActivity
import garlatec.parvel2app.MonitorFragment
import garlatec.parvel2app.R
import garlatec.parvel2app.SettingsManager
import garlatec.parvel2app.SleepSession
import garlatec.parvel2app.SleepSessionServiceCallback
import garlatec.parvel2app.UserConfigInfo
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Gender
import garlatec.parvel2app.dataobjects.GrowthType
import garlatec.parvel2app.dataobjects.UserFeedback
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionUserEvent
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionUserEventType
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.account.LoginUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils

class UIHelper {
    companion object {

        /**
         * Log tag used by the Log calls in this class, including the ones inside listeners and
         * async callbacks.
         */
        var tag = "UIHelper"
        /**
         * Fragment tag shared by the Bluetooth and location error helpers, so the location helper
         * can find and remove a dialog that the Bluetooth helper added.
         */
        private val ERROR_DIALOG_TAG = "ErrorDialog"
        /**
         * Maps each button to its running infinite progress animator so it can be cancelled later.
         * The keys are weak, so an entry disappears once its button is garbage collected and a
         * stale button never keeps an animator alive.
         */
        private val progressAnimators = WeakHashMap<Button, ObjectAnimator>()

        /**
         * Shows a five-star rating dialog. A star tap sets the rating, and ratings of 1 or 2
         * reveal a comment field. Dismissing the dialog in any way sends the feedback to DynamoDB
         * if a star was chosen, then stores whether the user confirmed or just dismissed.
         * Confirming with more than two stars then offers a second dialog that opens the app's
         * Play Store page.
         */
        fun showRateUsDialog(activity: AppCompatActivity, settingsManager: SettingsManager) {

            val mInflater = LayoutInflater.from(activity)

            val view : View? = mInflater.inflate(R.layout.rate_dialog, null)
            // Gives the inflated root a fixed width of 250 pixels and a height that wraps its
            // content; the layout is inflated with no parent.
            view!!.layoutParams = LinearLayout.LayoutParams(250, LinearLayout.LayoutParams.WRAP_CONTENT)

            val helpBuilder = AlertDialog.Builder(activity)
            val dialog = helpBuilder.create()
            dialog.setView(view)
            // Makes the window background transparent so only the custom layout's own background
            // shows.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // Get the custom alert dialog view widgets reference
            val mTextView = view.findViewById(R.id.tv_msg) as TextView
            val mTextView2 = view.findViewById(R.id.tv_msg2) as TextView

            mTextView.text = activity.getString(R.string.heading_rating)
            mTextView2.text = activity.getString(R.string.please_give_us_a_comment)

            var star1 = view.findViewById(R.id.star1) as ImageView
            var star2 = view.findViewById(R.id.star2) as ImageView
            var star3 = view.findViewById(R.id.star3) as ImageView
            var star4 = view.findViewById(R.id.star4) as ImageView
            var star5 = view.findViewById(R.id.star5) as ImageView
            var desc : EditText = view.findViewById(R.id.editText) as EditText

            // The comment prompt and field start hidden and appear only after a rating of 1 or 2.
            mTextView2.visibility = View.GONE
            desc.visibility = View.GONE

            // 0 means no star chosen yet. The dismiss listener reads it to decide whether to
            // submit feedback, and the OK handler reads it to decide whether to offer the Play
            // Store prompt.
            var rating = 0

            // One listener serves all five stars. Each branch clears the tint (showing the
            // drawable's own colour) on the chosen star and the stars below it, and tints the rest
            // grey. For example, tapping star3 clears star1 to star3, greys star4 and star5 and
            // sets rating to 3. A repeated tap just reapplies the same state.
            val starClickListener = object : View.OnClickListener{
                override fun onClick(starClicked: View?) {
                    if (starClicked == null) return

                    when (starClicked.id) {
                        R.id.star1 -> {
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                            ImageViewCompat.setImageTintList(star1, null)
                            ImageViewCompat.setImageTintList(star2, ColorStateList.valueOf(activity.getColor(R.color.colorGrey)))
                            ImageViewCompat.setImageTintList(star3, ColorStateList.valueOf(activity.getColor(R.color.colorGrey)))
                            ImageViewCompat.setImageTintList(star4, ColorStateList.valueOf(activity.getColor(R.color.colorGrey)))
                            ImageViewCompat.setImageTintList(star5, ColorStateList.valueOf(activity.getColor(R.color.colorGrey)))
                            rating = 1
                            // Low ratings (1 and 2) show the comment field so the user can
                            // explain.
                            mTextView2.visibility = View.VISIBLE
                            desc.visibility = View.VISIBLE
                        }
                        R.id.star2 -> {
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                            ImageViewCompat.setImageTintList(star1, null)
                            ImageViewCompat.setImageTintList(star2, null)
                            ImageViewCompat.setImageTintList(star3, ColorStateList.valueOf(activity.getColor(R.color.colorGrey)))
                            ImageViewCompat.setImageTintList(star4, ColorStateList.valueOf(activity.getColor(R.color.colorGrey)))
                            ImageViewCompat.setImageTintList(star5, ColorStateList.valueOf(activity.getColor(R.color.colorGrey)))
                            mTextView2.visibility = View.VISIBLE
                            desc.visibility = View.VISIBLE
                            rating = 2
                            }
                        R.id.star3 -> {
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                            ImageViewCompat.setImageTintList(star1, null)
                            ImageViewCompat.setImageTintList(star2, null)
                            ImageViewCompat.setImageTintList(star3, null)
                            ImageViewCompat.setImageTintList(star4, ColorStateList.valueOf(activity.getColor(R.color.colorGrey)))
                            ImageViewCompat.setImageTintList(star5, ColorStateList.valueOf(activity.getColor(R.color.colorGrey)))
                            rating = 3
                            // Ratings of 3 and above hide the comment field again. Any text
                            // already typed stays in it and is still submitted on dismiss.
                            mTextView2.visibility = View.GONE
                            desc.visibility = View.GONE
                            }
                        R.id.star4 -> {
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                            ImageViewCompat.setImageTintList(star1, null)
                            ImageViewCompat.setImageTintList(star2, null)
                            ImageViewCompat.setImageTintList(star3, null)
                            ImageViewCompat.setImageTintList(star4, null)
                            ImageViewCompat.setImageTintList(star5, ColorStateList.valueOf(activity.getColor(R.color.colorGrey)))
                            mTextView2.visibility = View.GONE
                            desc.visibility = View.GONE
                            rating = 4
                        }
                        R.id.star5 -> {
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                            ImageViewCompat.setImageTintList(star1, null)
                            ImageViewCompat.setImageTintList(star2, null)
                            ImageViewCompat.setImageTintList(star3, null)
                            ImageViewCompat.setImageTintList(star4, null)
                            ImageViewCompat.setImageTintList(star5, null)
                            mTextView2.visibility = View.GONE
                            desc.visibility = View.GONE
                            rating = 5
                            }
                        else -> Log.v(tag, "No rating supplied!")
                        }
                }
            }

            star1.setOnClickListener(starClickListener)
            star2.setOnClickListener(starClickListener)
            star3.setOnClickListener(starClickListener)
            star4.setOnClickListener(starClickListener)
            star5.setOnClickListener(starClickListener)

            // Set to true only by the OK button, before it dismisses. A back press or outside tap
            // leaves it false.
            var confirmedSubmission = false
            // Runs on every kind of dismissal, including the one triggered by OK, so this is the
            // single place where feedback is written and the rating state is saved.
            dialog.setOnDismissListener { dialog ->
                if (rating != 0) {
                    // The feedback carries the signed-in user's cognitoSub only when a user config
                    // exists, an identity manager is present and AWSMobileClient reports a
                    // signed-in user. Every other case sends null as the user id. The write is
                    // async and given no callback, so its outcome is not observed.
                    if (MySingleton.usrConfigInfo != null && IdentityManager.getDefaultIdentityManager() != null) {

                        if (AWSMobileClient.getInstance().isSignedIn) {
                            var userFeedback = UserFeedback(MySingleton.usrConfigInfo?.userInfo?.cognitoSub, desc.text.toString(), rating, confirmedSubmission)
                            AWSDynamoUtils.updateDynamoDBDataAsync(userFeedback, null)
                        } else {
                            var userFeedback = UserFeedback(null, desc.text.toString(), rating, confirmedSubmission)
                            AWSDynamoUtils.updateDynamoDBDataAsync(userFeedback, null)
                        }

                    } else {
                        var userFeedback = UserFeedback(null, desc.text.toString(), rating, confirmedSubmission)
                        AWSDynamoUtils.updateDynamoDBDataAsync(userFeedback, null)
                    }
                }

                // A dismissal without OK marks the rating prompt as dismissed. Confirming marks
                // the app as rated, even when no star was chosen.
                if (!confirmedSubmission) {
                    settingsManager.setApplicationRatingDismissed(true)
                } else {
                    settingsManager.setApplicationRatedTrue()
                }
            }

            // The dialog is shown before the OK button is wired, so the entry animations in
            // makeMeShake start on a visible layout.
            dialog.show()

            // Get OK button widget from the custom view dialog
            var okBtn = view.findViewById(R.id.btn_ok) as Button
            val tvTitle = view.findViewById(R.id.dialog_title) as TextView

            // Handler for the OK button, attached through makeMeShake at the end of this method.
            val clickLsn = object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // Disabling the button stops a second tap from running this handler again
                    // while the dialog closes.
                    p0?.isEnabled = false
                    // This must be set before dismiss(), because the dismiss listener runs from
                    // that call and reads the flag to pick the rated or dismissed setting.
                    confirmedSubmission = true
                    dialog.dismiss()

                    // Only ratings of 3, 4 or 5 lead to the Play Store request; 0, 1 and 2 end
                    // here.
                    if (rating > 2) {
                        // This local shadows the outer AlertDialog, so dialog inside the callbacks
                        // below refers to the CustomDialog.
                        var dialog = CustomDialog()
                        dialog.setConfirmButtonText(activity.resources.getString(R.string.ok_label))
                        dialog.setErrorTitle(activity.getString(R.string.help_us_by_rating_us_in_play_store).toUpperCase(Locale.ROOT))
                        dialog.setErrorMessage(activity.getString(R.string.we_would_appreciate_if_you_rated_us_in_playstore_too))

                        dialog.setDialogCallback(object: DialogCallback {
                            override fun onDialogConfirm(view: View) {

                                dialog.dismiss()

                                // A market: URI opens the store app directly. The flags add it as
                                // a separate document task and keep it out of the activity
                                // history.
                                val uri = Uri.parse("market://details?id=" + activity.packageName)

                                val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                                    addFlags(
                                        Intent.FLAG_ACTIVITY_NO_HISTORY or
                                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                                    )
                                }

                                // Devices with no handler for market: throw
                                // ActivityNotFoundException, so the same page is opened as a web
                                // URL instead. A failure of this second start is not caught.
                                try {
                                    activity.startActivity(intent)
                                } catch (e: ActivityNotFoundException) {
                                    activity.startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(
                                                "http://play.google.com/store/apps/details?id=" + activity.packageName
                                            )
                                        )
                                    )
                                }
                            }

                            override fun onDialogDismiss(view: View?) {
                                dialog.dismiss()
                            }
                        })

                        // Adds the CustomDialog as a tagged fragment. commitAllowingStateLoss lets
                        // the commit go through even after the activity has saved its state, at
                        // the cost of the dialog possibly not being restored.
                        activity.supportFragmentManager
                            .beginTransaction()
                            .add(dialog, "rate_us_playstore")
                            .commitAllowingStateLoss()
                    }
                }
            }

            // Attaches clickLsn to okBtn with a press animation and plays the bounce and
            // slide-down animations on the dialog layout and title.
            makeMeShake(activity, view, okBtn, tvTitle, clickLsn)
        }

        /**
         * Opens the Play Store page of the garlatec.parvel2monitor package through a Firebase
         * Dynamic Link, carrying the stored attribution values as UTM parameters.
         */
        fun startGoToHomePlaystorePageIntent(activity: FragmentActivity) {
            val dynamicLink = Firebase.dynamicLinks.dynamicLink {
                // The UTM values are concatenated from nullable properties, so if
                // attributionSource is null each parameter becomes the text "null".
                link = Uri.parse("http://play.google.com/store/apps/details?id=garlatec.parvel2monitor&utm_source=" + MySingleton.attributionSource?.source + "&utm_medium=" + MySingleton.attributionSource?.medium + "&utm_campaign=" + MySingleton.attributionSource?.campaign)
                domainUriPrefix = "https://links.example"
                androidParameters("garlatec.parvel2monitor") {}
            }

            val uri = dynamicLink.uri

            // Uses the same flags as the rating flow, so the store page opens as a separate
            // document task that is not kept in history.
            var intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                )
            }
            activity.startActivity(intent)
        }

        /**
         * Asks the user to install the home app; confirming dismisses the dialog and opens the
         * store page through startGoToHomePlaystorePageIntent.
         */
        fun showInstallHomeAppDialog(activity: FragmentActivity) {
            val dialog = CustomDialog()
            dialog.setConfirmButtonText(activity.resources.getString(R.string.ok_label))
            dialog.setErrorTitle(activity.getString(R.string.parvel_home_app_missing))
            dialog.setErrorMessage(activity.getString(R.string.parvel_home_description))
            // This second setConfirmButtonText call sets the label that is actually used,
            // replacing the OK label set above.
            dialog.setConfirmButtonText(activity.getString(R.string.download_parvel_home_app))
            dialog.setDialogCallback(object: DialogCallback {
                override fun onDialogConfirm(view: View) {
                    dialog.dismiss()
                    startGoToHomePlaystorePageIntent(activity)
                }

                override fun onDialogDismiss(view: View?) {
                    dialog.dismiss()
                }
            })
            activity.supportFragmentManager.beginTransaction().add(dialog, "home_app_playstore").commitAllowingStateLoss()
        }

        /**
         * Offers offline mode from the login screen. Confirming continues with no account through
         * LoginUtil.handleNoAccountAWSLogin. Dismissing (the "login" button) shows the login UI
         * again. Either way the dialog closes first.
         */
        fun showUseOfflineModeDialog(activity: LoginActivity) {
            val dialog = CustomDialog()
            dialog.setConfirmButtonText(activity.getString(R.string.use_offline_mode).toUpperCase(Locale.ROOT))
            dialog.setDismissButtonText(activity.getString(R.string.no_i_want_to_login).toUpperCase(Locale.ROOT))
            dialog.setErrorTitle(activity.getString(R.string.use_offline_mode) + "?")
            dialog.setErrorMessage(activity.getString(R.string.use_offline_mode_changes_will_not_be_saved))
            dialog.setDialogCallback(object: DialogCallback {
                override fun onDialogConfirm(view: View) {
                    dialog.dismiss()
                    LoginUtil.handleNoAccountAWSLogin(activity)
                }

                override fun onDialogDismiss(view: View?) {
                    dialog.dismiss()
                    LoginUtil.showLoginUI(activity)
                }
            })
            // Flushes transactions already queued on the fragment manager before this dialog's
            // transaction is added.
            activity.supportFragmentManager.executePendingTransactions()
            activity.supportFragmentManager.beginTransaction().add(dialog, "LOGIN_FAILED").commitAllowingStateLoss()
        }

        /**
         * Arms a child row so that a tap starts a sleep session. The row then switches to a
         * listener that stops it, so taps alternate start, stop, start. The row background marks
         * the selected state, and the chronometer shows elapsed time from the moment of the start
         * tap.
         */
        private fun setStartSessionOnClickListner(
            childRow: View,
            chronometer: Chronometer,
            child: Child,
            userConfigInfo: UserConfigInfo,
            mBoundService: SleepSessionServiceCallback
        ) {
            childRow.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    childRow.setBackgroundResource(R.drawable.child_row_selected)
                    mBoundService.startSleepSessionForChild(child)
                    // Resetting the base to the current elapsed realtime makes the chronometer
                    // count from zero for this session.
                    chronometer.base = SystemClock.elapsedRealtime()
                    chronometer.start()
                    // Replaces this listener with the stop handler, which stops the service
                    // session first and then resets the UI through stopSleepSessionForChildUI.
                    childRow.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            mBoundService.stopSleepSessionForChild(child)
                            stopSleepSessionForChildUI(
                                child,
                                childRow,
                                chronometer,
                                userConfigInfo,
                                mBoundService
                            )
                        }
                    })
                }
            })
        }

        /**
         * Resets a child row to its idle look, stops its chronometer and re-arms the start
         * listener. It does not stop the service session; the stop click handler does that before
         * calling it.
         */
        fun stopSleepSessionForChildUI(
            child: Child,
            childRow: View,
            chronometer: Chronometer,
            userConfigInfo: UserConfigInfo,
            mBoundService: SleepSessionServiceCallback
        ) {
            childRow.setBackgroundResource(R.drawable.child_row)
            chronometer.stop()
            // Re-installing the start listener closes the loop, so the next tap on the row starts
            // a new session.
            setStartSessionOnClickListner(
                childRow,
                chronometer,
                child,
                userConfigInfo,
                mBoundService
            )
        }

        /**
         * Shows a height picker that switches between centimetres and feet/inches with tenths. OK
         * converts the chosen value to centimetres and reports it with the chosen unit system as a
         * Length measurement.
         */
        fun showSetChildHeightDialog(
            context: Activity,
            callback: SetGrowthMeasurementDialogCallback
        ) {
            // With the pattern "#.0", a zero integer part is left out, so tenths appear as ".0" to
            // ".9" in the third picker.
            val formatter = DecimalFormat("#.0")
            // The inflater is cloned under R.style.AppThemeMaterial, so the layout's widgets,
            // including the toggle group, inflate under that theme instead of the activity's own
            // theme.
            val mInflaterTheme =
                LayoutInflater.from(context).cloneInContext(ContextThemeWrapper(context, R.style.AppThemeMaterial))

            val view: View? = mInflaterTheme.inflate(R.layout.child_height_dialog, null)
            view!!.layoutParams = LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.WRAP_CONTENT)

            val helpBuilder = AlertDialog.Builder(context)
            val dialog = helpBuilder.create()
            dialog.setView(view)

            // Get the custom alert dialog view widgets reference
            val timePickerTitle: TextView = view.findViewById(R.id.tv_title) as TextView
            val minimumRequirement: TextView = view.findViewById(R.id.foot_tv) as TextView
            val measurementUnitTv: TextView = view.findViewById(R.id.measurement_unit_tv) as TextView
            val okBtn: Button = view.findViewById(R.id.btn_ok_) as Button
            // The feet picker (0 to 10), used only in imperial mode; the SI branch hides it and
            // ignores its value.
            val np: NumberPicker = view.findViewById(R.id.number_picker) as NumberPicker
            np.minValue = 0;
            np.setWrapSelectorWheel(false);
            np.maxValue = 10 - 0;

            // The main picker: whole centimetres up to 99 in SI, or inches up to 11 in imperial.
            // The toggle listener resets its maximum on each switch.
            val np2: NumberPicker = view.findViewById(R.id.number_picker2) as NumberPicker
            np2.minValue = 0;
            np2.setWrapSelectorWheel(false);
            np2.maxValue = 99 - 0;

            // The tenths picker, 0 to 9. Its value is divided by 10 in both unit systems.
            val np3: NumberPicker = view.findViewById(R.id.number_picker3) as NumberPicker
            np3.minValue = 0;
            np3.setWrapSelectorWheel(false);
            np3.maxValue = 9 - 0;
            // Ten labels for values 0..9, matching the picker's range so displayedValues has
            // exactly maxValue - minValue + 1 entries.
            val stringList = ArrayList<String>()
            for(i in 0 until 10) {
                stringList.add(formatter.format((i / 10f)))
            }
            np3.displayedValues = stringList.toTypedArray();

            // Starts as SI. The visibility of the feet picker before the first toggle comes from
            // the layout, not from this code.
            var chosenMetricSystem = MetricSystem.Companion.LocaleMetric.SI

            val toggleButton: MaterialButtonToggleGroup = view.findViewById(R.id.toggleGroup) as MaterialButtonToggleGroup
            toggleButton.addOnButtonCheckedListener(object: MaterialButtonToggleGroup.OnButtonCheckedListener {
                override fun onButtonChecked(
                    group: MaterialButtonToggleGroup?,
                    checkedId: Int,
                    isChecked: Boolean
                ) {
                    // Each unit switch zeroes all three pickers and sets the unit label, so a
                    // value from one system is never read in the other. Unchecked events are
                    // ignored.
                    when (checkedId) {
                        R.id.btnSI -> {
                            if (isChecked) {
                                minimumRequirement.visibility = View.GONE
                                np.visibility = View.GONE
                                measurementUnitTv.text = context.getString(R.string.centimeter_short)
                                np.value = 0
                                np2.value = 0
                                np3.value = 0
                                // 99 whole centimetres plus tenths allow up to 99.9 cm in SI mode.
                                np2.maxValue = 99
                                chosenMetricSystem = MetricSystem.Companion.LocaleMetric.SI
                            }

                        }
                        R.id.btnImperial -> {
                            if (isChecked) {
                                minimumRequirement.visibility = View.VISIBLE
                                np.visibility = View.VISIBLE
                                measurementUnitTv.text = context.getString(R.string.inches_short)
                                np.value = 0
                                np2.value = 0
                                np3.value = 0
                                // Inches stop at 11 because whole feet are entered in the separate
                                // picker.
                                np2.maxValue = 11
                                chosenMetricSystem = MetricSystem.Companion.LocaleMetric.IMPERIAL_US
                            }
                        }
                    }
                }
            })
            val listener = object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    dialog.dismiss()

                    // SI example: np2 = 52 and np3 = 3 give 52 + 0.3 = 52.3 cm. Imperial example:
                    // 1 ft, 8 in and np3 = 5 give (12 + 8 + 0.5) = 20.5 inches, multiplied by the
                    // inch-to-centimetre constant.
                    val heightCM = when (chosenMetricSystem) {
                        MetricSystem.Companion.LocaleMetric.SI -> {
                            val units = (np2.value * 1f)
                            val hundreds = (np3.value/10f)
                            units + hundreds
                        }
                        else -> {
                            ((np.value * 12f) + (np2.value) + (np3.value/10f)) * MetricSystem.inchToCentimeterUSConstant
                        }
                    }

                    // The value reported is always in centimetres; chosenMetricSystem only tells
                    // the callback which unit the user entered.
                    callback.onGrowthMeasurementSet(heightCM, chosenMetricSystem, GrowthType.Length)
                }
            }
            // makeMeShake below attaches the same listener to okBtn again through PushDownAnim.
            okBtn.setOnClickListener(listener)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()

            // Plays the entry animations and the press effect on the OK button; the layout must
            // contain the R.id.ll container.
            makeMeShake(context, view, okBtn, timePickerTitle, listener)
        }

        /**
         * Asks whether the child woke up and how many minutes ago. OK records a WAKE_UP event at
         * the session's stop time minus the chosen minutes, syncs the session through the bound
         * service and notifies the monitor fragment. Nothing is shown when the session has no
         * latest child info.
         */
        fun showDidChildWakeUpDialog(
            monitorFragment: MonitorFragment,
            sleepSession: SleepSession,
            mBoundService: SleepSessionServiceCallback?
        ) {

            val childInfo = sleepSession.latestChildInfo

            childInfo?.let { child ->
                val mInflaterTheme =
                    LayoutInflater.from(monitorFragment.requireContext())

                val view: View? = mInflaterTheme.inflate(R.layout.child_wake_up_dialog, null)
                view!!.layoutParams = LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.WRAP_CONTENT)

                val helpBuilder = AlertDialog.Builder(monitorFragment.requireContext())
                val dialog = helpBuilder.create()
                dialog.setView(view)

                // Get the custom alert dialog view widgets reference
                val timePickerTitle: TextView = view.findViewById(R.id.time_picker_title) as TextView
                val messageTv: TextView = view.findViewById(R.id.tv_msg) as TextView
                messageTv.text = monitorFragment.getString(R.string.recording_any_wake_ups_will_allow_you_keep_track_of_conditions_that_improve_your_child_s_sleep)
                val yesTv: TextView = view.findViewById(R.id.yes_tv) as TextView
                yesTv.text = monitorFragment.getString(R.string.sleep_coach_yes)

                // Looks up the same view as timePickerTitle above; this reference sets the
                // question text with the child's name.
                val timePickerTitle2: TextView = view.findViewById(R.id.time_picker_title) as TextView

                timePickerTitle2.text =  monitorFragment.getString(R.string.did_child_wake_up, child.name)

                val okBtn: Button = view.findViewById(R.id.btn_ok_) as Button
                val minuteNumberPicker: NumberPicker = view.findViewById(R.id.minute_number_picker) as NumberPicker
                minuteNumberPicker.minValue = 0;
                minuteNumberPicker.setWrapSelectorWheel(false);
                // Despite its name, this local holds the session's start time and is passed as the
                // first argument to the duration lookup.
                val stopTime = sleepSession.startTime
                // Whole minutes of the session, by integer division of its seconds: for example,
                // 125 seconds gives 2.
                val sleepDurationMinutes = (SleepHistoryUtil.getSleepDurationSeconds(
                    stopTime,
                    null,
                    sleepSession
                )) / 60

                // The picker offers at most 59 minutes back, or fewer when the session is shorter.
                val maxSelectionMinutes = if (sleepDurationMinutes >= 59) {
                    59
                } else {
                    sleepDurationMinutes
                }

                val minutesArrayList = ArrayList<String>()
                minuteNumberPicker.maxValue = maxSelectionMinutes;

                // Index 0 is "just now", and index i is "i min ago", so the picker value equals
                // the minutes to subtract. For 2 minutes the entries are "just now", "1 min ago"
                // and "2 min ago". A session under a minute offers only "just now".
                minutesArrayList.add(monitorFragment.getString(R.string.woke_up_just_now))
                for(i in 1..maxSelectionMinutes) {
                    minutesArrayList.add("$i ${monitorFragment.getString(R.string.min_ago)}")
                }

                // The label list has maxSelectionMinutes + 1 entries, which matches the
                // 0..maxSelectionMinutes range set on the picker above.
                minuteNumberPicker.displayedValues = minutesArrayList.toTypedArray();

                // Refers to the same minute picker; starting at 0 preselects "just now".
                val np: NumberPicker = view.findViewById(R.id.minute_number_picker) as NumberPicker
                np.value = 0

                val listener = object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        if (p0?.id == R.id.btn_ok_) {

                            // The event is recorded only when the session has a stop time and a
                            // service is bound. Otherwise the tap does nothing and the dialog
                            // stays open.
                            if (sleepSession.stopTime != null && mBoundService != null) {
                                val stopTime = sleepSession.stopTime!!

                                // Example: a stop time of 07:30 with "5 min ago" chosen gives a
                                // wake-up at 07:25.
                                val timeWokeUp = DateTime(stopTime).minusMinutes(np.value)

                                // Builds a new list from any existing events and appends to it,
                                // then replaces the session's list, so a null list starts a fresh
                                // one with just this event.
                                val sleepEvents = if (sleepSession.eventData.sleepEvents == null) ArrayList<SleepSessionUserEvent>() else ArrayList<SleepSessionUserEvent>(sleepSession.eventData.sleepEvents)
                                sleepEvents.add(SleepSessionUserEvent(timeWokeUp.toString(), null, SleepSessionUserEventType.WAKE_UP.name))
                                sleepSession.eventData.sleepEvents = sleepEvents

                                // Syncing happens before the toast and the dismiss, so the session
                                // in the service already contains the new event.
                                mBoundService.synchronizeSleepSession(sleepSession)

                                ToastUtil.showToastMessage(monitorFragment.requireContext(), monitorFragment.getString(R.string.sleep_session_updated))

                                dialog.dismiss()

                                // Lets the monitor fragment react for this child after the dialog
                                // closes, then logs the analytics event with the stored
                                // attribution bundle.
                                monitorFragment.onAlarmEventReceived(child)
                                MySingleton.firebaseAnalytics.logEvent("dialog_wake_up_added_sleep_session", MySingleton.attributionSource?.bundle)
                            }
                        }
                    }
                }
                okBtn.setOnClickListener(listener)
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.show()

                makeMeShake(monitorFragment.requireContext(), view, okBtn, timePickerTitle, listener)
            }
        }

        /**
         * Asks for the child's gender with one button each for boy and girl. A choice updates the
         * child in the first household and saves the household through CacheUtil. The callback's
         * confirm method gets the tapped view; closing without a choice calls its dismiss method.
         */
        fun showSelectGenderDialog(
            context: Context,
            child: Child,
            callback: DialogCallback
        ) {

            val mInflater = LayoutInflater.from(context)

            val view : View? = mInflater.inflate(R.layout.child_gender_dialog, null)
            view!!.layoutParams = LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.WRAP_CONTENT)

            val helpBuilder = AlertDialog.Builder(context)
            val dialog = helpBuilder.create()
            dialog.setView(view)

            // Get the custom alert dialog view widgets reference
            val timePickerTitle: TextView = view.findViewById(R.id.time_picker_title) as TextView
            val messageTv: TextView = view.findViewById(R.id.tv_msg) as TextView
            messageTv.text = context.getString(R.string.parvel_will_help_you_keep_track_of_your_child_s_growth_to_properly_show_the_growth_curves_for_your_child_we_need_to_know_the_gender)
            val nameTv: TextView = view.findViewById(R.id.tv_name) as TextView
            nameTv.text = child.name

            val isABoyLayout: RelativeLayout = view.findViewById(R.id.is_a_boy_btn) as RelativeLayout
            val isAGirlLayout: RelativeLayout = view.findViewById(R.id.is_a_girl_btn) as RelativeLayout

            // Sets the gender on the matching child in the cached user config and saves the whole
            // household asynchronously. Failures are only logged.
            fun setChildGender(gender: Gender) {

                // Uses only the first household. first() throws on an empty households list; a
                // null user config or households yields null here.
                var homeData = MySingleton.usrConfigInfo?.households?.first()

                // Matches by child id in the active child list. When nothing matches, no gender is
                // set and no update is sent.
                val updateChild = homeData?.activeChildList?.filter{ it.id == child.id }?.firstOrNull()
                updateChild?.let { onlyChildInList ->
                    onlyChildInList.gender = gender.name

                    val callback = object : AWSDynamoDBAsyncUpdateCallback {
                        override fun onFailure(exception: Exception) {
                            Log.e(tag, "Could not update household with new gender of child.")
                        }

                        override fun onCompleted() {

                        }
                    }

                    // Saves the entire household that contains the changed child, not just the
                    // child.
                    CacheUtil.updateHousehold(
                        context,
                        homeData!!,
                        callback
                    )
                }
            }

            // Lets the dismiss listener tell a deliberate choice apart from a back press or
            // outside tap.
            var genderSelected = false

            // Runs on every dismissal; it reports onDialogDismiss only when no gender was picked.
            dialog.setOnDismissListener {
                if (!genderSelected) {
                    callback.onDialogDismiss(null)
                }
            }

            isABoyLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {

                    setChildGender(Gender.MALE)

                    // The flag is set before dismiss() because dismiss runs the listener above
                    // synchronously. Setting it afterwards would send both dismiss and confirm
                    // callbacks.
                    genderSelected = true
                    dialog.dismiss()
                    callback.onDialogConfirm(view)
                }
            })
            isAGirlLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {

                    setChildGender(Gender.FEMALE)

                    genderSelected = true
                    dialog.dismiss()
                    callback.onDialogConfirm(view)
                }
            })
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
        }

        /**
         * Puts an animated progress drawable on the left of the button, disables the button and
         * animates the drawable's level without end until stopProgressAnimationButton is called
         * for the same button.
         */
        fun startProgressAnimationButton(context: Context, buttonToAnimate: Button) {
            val customProgressAnimationDrawable = context.getDrawable(R.drawable.custom_progress_animation) as Drawable

            buttonToAnimate.setCompoundDrawablesWithIntrinsicBounds(
                customProgressAnimationDrawable,
                null,
                null,
                null
            )

            // Disabling prevents repeated taps while the operation behind the button runs.
            buttonToAnimate.isEnabled = false

            val leftCompoundDrawable =
                buttonToAnimate.getCompoundDrawables().first()

            // Animates the drawable's level across its full 0 to 10000 range every 500 ms and
            // restarts each cycle from 0, so the drawable steps through its levels continuously.
            val objectAnimator =
                ObjectAnimator.ofInt(leftCompoundDrawable, "level", 0, 10000)
            objectAnimator.repeatCount = ObjectAnimator.INFINITE
            objectAnimator.repeatMode = ObjectAnimator.RESTART
            objectAnimator.duration = 500

            // Cancels any animator already running on this button before storing the new one, so a
            // second start call does not leave an orphaned infinite animator.
            progressAnimators.remove(buttonToAnimate)?.cancel()
            progressAnimators[buttonToAnimate] = objectAnimator
            objectAnimator.start()
        }

        /**
         * Cancels and forgets the button's animator if one is stored, removes all compound
         * drawables and enables the button again. Calling it with no animator running still clears
         * and enables the button.
         */
        fun stopProgressAnimationButton(buttonShare: Button) {
            progressAnimators.remove(buttonShare)?.cancel()
            buttonShare.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                null,
                null
            )
            // re-enable it
            buttonShare.setEnabled(true)
        }

        /**
         * Shows the Bluetooth-disabled error dialog unless a fragment with the shared error tag
         * already exists. Its single button only closes it.
         */
        fun showErrorDialogBluetoothDisabled(fragmentActivity: FragmentActivity) {
            val errorDialog: ErrorDialogFragment = ErrorDialogFragment()
            errorDialog.errorTitle = fragmentActivity.resources.getString(R.string.bluetoothDisabledDialogTitle)
            errorDialog.errorMessage = fragmentActivity.resources.getString(R.string.bluetoothDisabledDialogHeading)
            errorDialog.onButtonConfirmClickCallback = object: ErrorDialogCallback {
                override fun onDialogConfirm() {
                    errorDialog.dismiss()
                }
            }

            // Skipping the add when a fragment already has the tag stops repeated calls from
            // stacking several error dialogs.
            if (fragmentActivity.supportFragmentManager.findFragmentByTag(
                    ERROR_DIALOG_TAG
                ) == null
            ) {
                // Runs queued transactions before the add is committed.
                fragmentActivity.supportFragmentManager.executePendingTransactions()
                fragmentActivity.supportFragmentManager.beginTransaction()
                    .add(errorDialog, ERROR_DIALOG_TAG)
                    .commitAllowingStateLoss()
            }
        }

        /**
         * Removes any dialog under the shared error tag, such as the Bluetooth one, and shows an
         * indefinite snackbar saying location services are required. Its OK action asks to enable
         * fine location access through PermissionsUtil.
         */
        fun showErrorDialogLocationServicesDisabled(fragmentActivity: FragmentActivity) {
            val errorDialog: DialogFragment? =
                fragmentActivity.supportFragmentManager.findFragmentByTag(
                    ERROR_DIALOG_TAG
                ) as DialogFragment?

            if (errorDialog != null) {
                // The removal is committed with state loss allowed, like the adds elsewhere in
                // this class.
                fragmentActivity.supportFragmentManager.beginTransaction().remove(errorDialog)
                    .commitAllowingStateLoss()
            }

            // LENGTH_INDEFINITE keeps the snackbar on screen until it is dismissed or another
            // snackbar replaces it. It is anchored to the activity's content root view.
            Snackbar.make(
                fragmentActivity.findViewById(android.R.id.content),
                fragmentActivity.getString(R.string.AppRequiresLocationServices),
                Snackbar.LENGTH_INDEFINITE
            )
                .setActionTextColor(
                    ContextCompat.getColor(
                        fragmentActivity,
                        R.color.colorButton
                    )
                )
                .setAction(android.R.string.ok, object : View.OnClickListener {
                    override fun onClick(v: View) {
                        PermissionsUtil.requestEnableAccessFineLocation(
                            fragmentActivity
                        )
                    }
                })
                .show()
        }

        /**
         * Hides the soft keyboard by asking InputMethodManager to hide input for the window token
         * of the view that currently has focus. Nothing happens when the window is null, nothing
         * has focus or the focused view has no token.
         */
        fun clearFocus(context: Context, window: Window?) {

            val inputMethodManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            if (window?.currentFocus != null) {
                if (window.currentFocus!!.windowToken != null) {
                    inputMethodManager.hideSoftInputFromWindow(
                        window.currentFocus!!.windowToken,
                        0
                    )
                }
            }
        }

        /**
         * Wires the dialog's confirm button and plays its entry animations. Callers pass the
         * dialog root view, which must contain a LinearLayout with id R.id.ll, or the cast below
         * fails.
         */
        fun makeMeShake(
            context: Context,
            view: View,
            button: Button,
            textView: TextView,
            listener: View.OnClickListener
        ) {
            // PushDownAnim scales the button to 90 percent while it is pressed and becomes the way
            // the click listener is delivered. It replaces any listener set on the button before.
            PushDownAnim.setPushDownAnimTo(button)
                .setScale(0.9f)
                .setOnClickListener(listener) // Click Event

            // The container that receives the bounce animation; the rate, height and wake-up
            // layouts are all expected to provide this id.
            val ll: LinearLayout = view.findViewById(R.id.ll) as LinearLayout

            val animation: Animation =
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.bounce_animation
                ) // load the animation

            val animationTitle: Animation =
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.slide_down_animation
                ) // load the animation

            // The bounce on the container and the slide-down on the title start together.
            ll.startAnimation(animation) // apply the animation to the linear layout
            textView.startAnimation(animationTitle) // apply the animation to the title
            return
        }
    }
}
