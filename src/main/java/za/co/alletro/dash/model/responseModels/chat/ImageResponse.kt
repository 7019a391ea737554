/*
 * Pairs a duration and a file, both strings that default to empty.
 */
package za.co.alletro.dash.model.responseModels.chat

class ImageResponse {

    var duration : String= ""
    var file : String= ""

}
