/*
 * Holds a payment reply: a nested Result that is never null by default, plus identifier strings.
 */
package za.co.alletro.dash.model.responseModels.payment

open class PeachResponse {
    var result: Result = Result()
    var buildNumber = ""
    var timestamp = ""
    var ndc = ""
    var id = ""
}
