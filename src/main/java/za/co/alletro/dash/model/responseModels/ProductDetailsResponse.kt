/*
 * Wraps a single product under details, null when none is set.
 */
package za.co.alletro.dash.model.responseModels

open class ProductDetailsResponse {
    var details: Product? = null
}
