/*
 * Holds the paging values perPage and pageNumber, both 0 by default; unlike the open request
 * classes, it is final.
 */
package za.co.alletro.dash.model.requestModels.orders

class GetCurrentOrdersRequest {
    var perPage = 0
    var pageNumber = 0
}
