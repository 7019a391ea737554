/*
 * Holds a tax invoice result as one details string, empty by default.
 */
package za.co.alletro.dash.model.responseModels.orders

open class TaxInvoiceResponse {
    var details: String = ""
}
