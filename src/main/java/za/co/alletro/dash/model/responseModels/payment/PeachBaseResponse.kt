/*
 * Pairs a status string with details of any type T; as a data class it gains equality and copy.
 */
package za.co.alletro.dash.model.responseModels.payment

data class PeachBaseResponse<T>(
    var status: String,
    var details: T
)
