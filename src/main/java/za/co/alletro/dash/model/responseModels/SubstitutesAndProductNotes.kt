/*
 * Gathers three mutable product lists, each starting empty but nullable and holding nullable
 * entries.
 */
package za.co.alletro.dash.model.responseModels

class SubstitutesAndProductNotes {
    var productsWithNotes: MutableList<Product?>? = mutableListOf()
    var substituteProducts: MutableList<Product?>? = mutableListOf()
    var originalSubstitutedProducts: MutableList<Product?>? = mutableListOf()
}
