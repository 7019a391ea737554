/*
 * Wraps a nullable list of products under details, null by default.
 */
package za.co.alletro.dash.model.responseModels

open class ProductsListResponse {
    var details: List<Product>? = null
}
