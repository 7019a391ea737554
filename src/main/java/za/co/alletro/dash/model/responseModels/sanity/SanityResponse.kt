/*
 * Holds query text, ms and a nullable list of slider results.
 */
package za.co.alletro.dash.model.responseModels.sanity

class SanityResponse {
    var ms:String = ""
    var query:String = ""
    var result:List<SliderDataResponse>? = null
}
