/*
 * Wraps a nullable list of product categories under details, null until set.
 */
package za.co.alletro.dash.model.responseModels

open class CategoriesResponse {
    var details: List<ProductCategory>? = null
}
