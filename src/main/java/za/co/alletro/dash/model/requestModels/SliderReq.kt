/*
 * Holds a single device_os string, which stays empty unless a caller assigns it.
 */
package za.co.alletro.dash.model.requestModels

open class SliderReq {
    var device_os: String = ""
}
