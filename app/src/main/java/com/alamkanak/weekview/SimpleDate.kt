/*
 * Holds a calendar day whose month stays zero-based as Calendar stores it, so toString prints
 * January as 0.
 */
package com.alamkanak.weekview

import java.util.Calendar

data class SimpleDate(val year: Int, val month: Int, val dayOfMonth: Int){

    constructor(cal: Calendar) : this(cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH])

    override fun toString() = "$year-$month-$dayOfMonth"
}
