/*
 * Pairs a reason ID with its reason text, both empty by default.
 */
package za.co.alletro.dash.model.responseModels.orders

class CancelReason {

        var reasonID : String = ""
        var reason : String = ""
}
