// Stand-in for MPAndroidChart's Entry and BarEntry (com.github.mikephil.charting.data), written for this app's callers.
package com.github.mikephil.charting.data

/** One chart point: x and y, both changeable (the app shifts x when a session's start time moves). */
open class Entry(var x: Float, var y: Float)

/** A point drawn as a bar of height y at x. */
class BarEntry(x: Float, y: Float) : Entry(x, y)
