/*
 * Lets callers choose a packed ARGB text color for each WeekViewEvent.
 */
package com.alamkanak.weekview

import androidx.annotation.ColorInt

interface TextColorPicker{
    @ColorInt
    fun getTextColor(event: WeekViewEvent): Int
}
