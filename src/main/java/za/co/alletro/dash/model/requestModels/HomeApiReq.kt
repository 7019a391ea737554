/*
 * Mutable holder of mall, category, paging and sort values; the strings default to empty and the
 * integers to zero.
 */
package za.co.alletro.dash.model.requestModels

open class HomeApiReq {
    var mallID: String = ""

    var categoryID: String = ""

    var start: Int = 0

    var perpage: Int = 0

    var sort: String = ""

}
