/*
 * Declares an open class with no members, which other classes may extend.
 */
package co.za.alletro.dash.model.responseModels

open class BillingAddressData
