/*
 * Holds one store's identity, images, delivery pricing, vendor service-charge settings, location,
 * independent-store flags and lists of overridden and replaced categories. All fields are mutable.
 */
package za.co.alletro.dash.model.responseModels

open class StoreDetail {
    var ID: Int = 0
    var vendorID: Int = 0
    var name: String = ""
    var subtitle: String = ""
    var imageURL: String = ""
    var slung: String = ""
    var bannerImg: String = ""
    var deliveryFee: Double = 0.0
    var deliveryMethod: String = ""
    var deliveryChargeType: String = ""
    var perKM: Double = 0.0
    var minDeliveryCharge: Double = 0.0
    /**
     * Nullable despite defaulting to 0, so null and 0 are distinct states.
     */
    var requiredVendorID: Int? = 0

    //Vendor Service charge param
    var serviceCharge : Int = 0
    var locationID : Int = 0
    var maxServiceCharge : Double = 0.0
    var latitude : Double = 0.0
    var longitude : Double = 0.0

    //Independent Stores
    var independent: Int = 0
    var independentMallID: Int = 0
    /**
     * Kept as a String rather than a number or Boolean.
     */
    var excludeFromDelivery: String = ""

    //Overridden and replaced category Ids
    var overriddenCategories: List<VendorCategoryOverride>? = null
    /**
     * Both override lists start null, not empty, so callers must check.
     */
    var replacedCategories: List<VendorCategoryOverride>? = null
}
