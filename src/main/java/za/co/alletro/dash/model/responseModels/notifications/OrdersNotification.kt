/*
 * Holds an event name with the order and delivery task IDs as strings.
 */
package za.co.alletro.dash.model.responseModels.notifications

class OrdersNotification {
   var event : String = ""
   var orderID : String = ""
   var deliveryTaskID : String = ""
}
