/*
 * Describes one slider entry with an image, link and link_mobile, two text lines and start and end
 * dates, all kept as strings.
 */
package za.co.alletro.dash.model.responseModels

open class SliderResponse {
    var ID: Int = 0
    var device_os: String = ""
    var end_date: String = ""
    var imageURL: String = ""
    var link: String = ""
    var link_mobile: String = ""
    var sort_order: String = ""
    var start_date: String = ""
    var status: String = ""
    var text1: String = ""
    var text2: String = ""
}
