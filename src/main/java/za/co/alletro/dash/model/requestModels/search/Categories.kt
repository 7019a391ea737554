package za.co.alletro.dash.model.requestModels.search

/**
 * The categories object of a search hit; no field of it is read.
 */
class Categories
