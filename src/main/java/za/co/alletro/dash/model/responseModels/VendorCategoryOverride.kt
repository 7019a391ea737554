/*
 * Pairs an original vendor and category ID with replacement IDs, all starting at zero.
 */
package za.co.alletro.dash.model.responseModels

class VendorCategoryOverride {
    var originalVendorID: Int = 0
    var originalCategoryID: Int = 0
    var newVendorID: Int = 0
    var newCategoryID: Int = 0
}
