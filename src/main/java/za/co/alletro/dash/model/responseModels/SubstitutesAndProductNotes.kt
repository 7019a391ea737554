package za.co.alletro.dash.model.responseModels

/**
 * The lists start empty but are nullable, so they can still be set to null later.
 */
class SubstitutesAndProductNotes {
    var productsWithNotes: List<Product>? = mutableListOf()
    var substituteProducts: List<Product>? = mutableListOf()
    var originalSubstitutedProducts: List<Product>? = mutableListOf()
}
