/*
 * Image asset reference and type holder; both fields default to empty.
 */
package za.co.alletro.dash.model.responseModels.sanity

 class ImageAssetRef {
     var _ref: String = ""
     var _type: String = ""
 }
