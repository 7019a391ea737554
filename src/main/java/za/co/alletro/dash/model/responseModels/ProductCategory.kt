/*
 * Forms a tree, since each category can hold a nullable list of sub-categories.
 */
package za.co.alletro.dash.model.responseModels

open class ProductCategory {
    var ID: Int = 0
    var name: String = ""
    var requiredVendorID: Int? = 0
    var imageURL: String = ""
    var productCount: Int = 0
    var storeID: Int = 0

    var subCategories: List<ProductCategory>? = null
}
