/*
 * Holds one order's summary: its total, status and timing strings, and the shopper contact and
 * delivery links, all defaulting to zero or empty.
 */
package za.co.alletro.dash.model.responseModels.orders

open class Order {
    var total: Double = 0.0
    var ID: String = ""
    var status: String = ""
    var date: String = ""
    var startTime: String = ""
    var endTime: String = ""
    var deliveryTime: String = ""

    var whatsAppLink: String = ""
    var enrouteLink: String = ""
    var deliveryTaskID: String = ""
    var shopperName: String = ""
    var shopperPhone: String = ""
}
