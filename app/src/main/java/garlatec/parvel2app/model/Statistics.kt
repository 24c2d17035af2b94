/*
 * Holds a label and its value text as one statistic entry.
 */
package garlatec.parvel2app.model

class Statistics {
    var label: String? = null
    var valueLabel: String? = null
}
