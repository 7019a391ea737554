package za.co.alletro.dash.model.responseModels.cart

/**
 * Notice shown at checkout when the cart holds alcohol; either part may be missing.
 */
open class AlcoholMessage {
    /**
     * Both are null by default, so check each one before showing it.
     */
    var title: String? = null
    var text: String? = null
}
