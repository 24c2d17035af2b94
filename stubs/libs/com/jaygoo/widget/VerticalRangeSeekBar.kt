// Stand-in for com.jaygoo.widget.VerticalRangeSeekBar (Jay-Goo RangeSeekBar): a RangeSeekBar laid out bottom (min) to top
// (max), as the RangeSeekBar stand-in is.
package com.jaygoo.widget

import android.content.Context
import android.util.AttributeSet

class VerticalRangeSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RangeSeekBar(context, attrs)
