/*
 * Defines the two gender values, MALE and FEMALE, as an enum.
 */
package garlatec.parvel2app.dataobjects

enum class Gender {
    MALE, FEMALE
}
