/*
 * Names a mall by id and name, each defaulting to empty.
 */
package za.co.alletro.dash.model.responseModels.sanity

class SanityMall {
    var id: String = ""
    var name: String = ""
}
