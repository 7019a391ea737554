/*
 * Final class, not open, holding filename, channelID, contentType and content, all typed String
 * from their empty defaults.
 */
package za.co.alletro.dash.model.requestModels

class UploadFileReq {
    var filename = ""

    var channelID = ""

    var contentType = ""

    var content = ""
}
