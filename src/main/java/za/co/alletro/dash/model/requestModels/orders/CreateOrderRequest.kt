/*
 * Mutable holder for a timeslot, device details, chat and substitution flags, a tip and delivery
 * instructions.
 */
package za.co.alletro.dash.model.requestModels.orders

open class CreateOrderRequest {
    var timeslot: Long = 0
    var userAgent: String = ""
    var deviceOS: String = ""
    var deviceName: String = ""
    var device_Token: String = ""
    var deviceAppVersion: String = ""
    /**
     * The Int flags have different defaults: hasChat starts at 1, while allowExpensiveSubs and tip
     * start at 0.
     */
    var hasChat: Int = 1
    var allowExpensiveSubs: Int = 0
    var tip: Int = 0
    var delivery_instruction: String = ""
}
