/*
 * An IllegalArgumentException subtype that can be created with or without a message.
 */
package za.co.alletro.dash.custom

class IncompleteBuilderException : IllegalArgumentException {
    constructor() {}
    constructor(msg: String) : super(msg) {}
}
