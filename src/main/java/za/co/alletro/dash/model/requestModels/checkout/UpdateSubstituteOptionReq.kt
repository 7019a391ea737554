/*
 * Holds a single substitute option string, which stays empty until it is set.
 */
package za.co.alletro.dash.model.requestModels.checkout

open class UpdateSubstituteOptionReq {
    var substitute_option: String = ""
}
