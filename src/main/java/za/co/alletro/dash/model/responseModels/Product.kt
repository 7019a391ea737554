/*
 * Describes one product with its store, vendor, pricing, discount and substitution fields. Being
 * Serializable, it can go through Java object serialization. Every field is mutable and non-null
 * with a default, except quantity.
 */
package za.co.alletro.dash.model.responseModels

import java.io.Serializable

open class Product : Serializable {
    var name: String = ""
    var slug: String = ""
    var imageURL: String = ""
    var categoryID: String = ""
    var description:String = ""
    var productID: String = ""
    var ID: Int = 0
    /**
     * Nullable, unlike orderQuantity and suppliedQuantity, so readers must handle null here.
     */
    var quantity: Int? = 0

    var storeID: Int = 0
    var vendor: String = ""
    var vendorID: Int = 0

    var price: Double = 0.0
    var barcode: String = ""
    var discountStartDate: String = ""
    var discountEndDate: String = ""
    var substituteName: String = ""
    var substituteID: Int = 0
    var isDeal: Int = 0
    var regular_price: Double = 0.0
    var note: String = ""
    var originalProductID: String = ""
    var localSubstituteProductID: String = ""
    var orderQuantity: Int = 0
    var queryID: String = ""
    var substitutionPrice: Double = 0.0
    var shopID: String = ""
    var substitutionQuantity: Int = 0
    /**
     * A fixed amount kept as a Double, while percentageDiscount below is an Int.
     */
    var amountDiscount: Double = 0.0
    var percentageDiscount: Int = 0
    var suppliedQuantity: Int = 0
    var total: Double = 0.0
    var substitutionID: String = ""
    var substitutionName: String = ""
    var substitutionImageURL: String = ""
}
