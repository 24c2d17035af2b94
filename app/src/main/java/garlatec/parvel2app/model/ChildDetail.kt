/*
 * Name and birth date live in a companion object, so every caller shares one nullable pair for the
 * whole process.
 */
package garlatec.parvel2app.model

class ChildDetail {
    companion object {
        var name : String? = null
        var birthDate : String? = null
    }
}
