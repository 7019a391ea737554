package za.co.alletro.dash.model.responseModels

/**
 * The mall's stores; null when the mall came back without a store list.
 */
open class MallResponse {
    /**
     * Check for null first: a null list and an empty list are not the same.
     */
    var stores: MutableList<StoreDetail>? = null
}
