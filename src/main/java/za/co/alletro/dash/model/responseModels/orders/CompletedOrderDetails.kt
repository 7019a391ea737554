/*
 * Splits an order's products into found, out-of-stock, partial and substituted lists, each
 * nullable and paired with its own total defaulting to 0.0, plus a subtotal and vendor credit.
 */
package za.co.alletro.dash.model.responseModels.orders

import za.co.alletro.dash.model.responseModels.Product

class CompletedOrderDetails {

    var foundItems : List<Product>?=null
    var foundTotal : Double = 0.0
    var outOfStockItems : List<Product>?=null
    var outOfStockTotal : Double = 0.0
    var partialItems : List<Product>?=null
    var partialTotal  : Double = 0.0
    var subTotal : Double = 0.0
    var substitutedItems  : List<Product>?= null
    var substitutedTotal : Double = 0.0
    var vendorCredit : Double = 0.0

}
