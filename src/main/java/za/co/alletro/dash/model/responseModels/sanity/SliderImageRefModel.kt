/*
 * Typed image reference nesting an ImageAssetRef, created empty by default.
 */
package za.co.alletro.dash.model.responseModels.sanity

class SliderImageRefModel {
    var _type: String = ""
    var asset: ImageAssetRef = ImageAssetRef()
}
