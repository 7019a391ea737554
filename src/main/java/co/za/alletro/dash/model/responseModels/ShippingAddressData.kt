package co.za.alletro.dash.model.responseModels

/**
 * current_location is empty when the user has no delivery address yet.
 */
open class ShippingAddressData {
    /**
     * Declared non-null in Kotlin, and starts as empty text before any assignment.
     */
    var current_location: String = ""
}
