/*
 * Mutable holder of mall, store and category IDs, two separate paging pairs, and sort and
 * sort_type strings.
 */
package za.co.alletro.dash.model.requestModels

open class StoreApiReq {

    var mallID: String = ""

    var storeID: String = ""

    var categoryID: String = ""


    /**
     * The cat_ paging pair is set apart from pageNumber and perpage; all four start at zero.
     */
    var cat_pageNumber: Int = 0

    var cat_perpage: Int = 0

    var pageNumber: Int = 0

    var perpage: Int = 0

    var sort: String = ""


    var sort_type: String = ""

}
