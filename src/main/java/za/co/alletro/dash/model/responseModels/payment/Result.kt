/*
 * Holds a result code and description, both empty strings until set.
 */
package za.co.alletro.dash.model.responseModels.payment

open class Result {
    var code = ""
    var description = ""
}
