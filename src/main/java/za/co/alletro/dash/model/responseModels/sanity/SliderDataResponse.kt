/*
 * One slider entry with message, string dates, image reference, general flag, nullable mall list
 * and rank.
 */
package za.co.alletro.dash.model.responseModels.sanity

class SliderDataResponse {

    var name: String = ""

    var message: String = ""

    var startDate: String = ""

    var endDate: String = ""

    var imageURL: SliderImageRefModel = SliderImageRefModel()

    var general: Boolean = false

    var mall: List<SanityMall>? = null

    var rank: Int = 0
}
