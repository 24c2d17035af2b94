/*
 * Callback that receives a chosen date as separate year, month and day integers.
 */
package garlatec.parvel2app.listener

interface OnDateSelectListner {
    fun onDateSelect(year:Int,month:Int,day:Int)
}
