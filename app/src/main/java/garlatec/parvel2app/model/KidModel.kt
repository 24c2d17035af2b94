/*
 * Holds mutable state for one child: name and birth date as strings, notification settings, a list
 * of units, sensor and UI toggles, a timer text and two optional animators, all with defaults.
 */
package garlatec.parvel2app.model

import android.animation.ValueAnimator

class KidModel
{
   var kidName:String? = null
   var kidBirthDate:String? = null

   var kidNotification:KidNotificationModel = KidNotificationModel()
   var kidunitList = ArrayList<KidUnitsModel>()

   var isTemperatureEnable:Boolean = false
   var isMovementsEnable:Boolean=false
   var isSoundsEnable:Boolean=false
   var isExpend:Boolean? = false
   var isStartSessionEnabled:Boolean? = false

   var isFirstTime:Boolean = true

   var timerTimeString:String = "00:00:00"

   var animatorLayer1:ValueAnimator? = null
   var animatorLayer2:ValueAnimator? = null
}
