/*
 * Mutable account form data; role starts as Admin, the strings start empty and terms agreement
 * starts false.
 */
package garlatec.parvel2app.model

class AccountModel {
    var role: String = "Admin"
    var email: String = ""
    var password: String = ""
    var agreeTermsAndCondition: Boolean = false
}
