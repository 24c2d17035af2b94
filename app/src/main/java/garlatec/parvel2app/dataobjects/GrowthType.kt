/*
 * Two growth measures, Length and Weight, as plain enum constants.
 */
package garlatec.parvel2app.dataobjects

enum class GrowthType {
    Length, Weight
}
