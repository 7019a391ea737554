/*
 * Builds each string of the given length by drawing a SecureRandom index into SYMBOLS for every
 * character. Each character is one of its 62 letters and digits, with equal chance, and a length
 * of 0 gives an empty string.
 */
package za.co.alletro.dash.helper

import java.security.SecureRandom

/**
 * Makes random alphanumeric strings, used as a guest's session id.
 */
class RandomString(private val length: Int = 21) {

    private val random = SecureRandom()

    fun nextString(): String {
        val builder = StringBuilder(length)
        for (i in 0 until length) {
            builder.append(SYMBOLS[random.nextInt(SYMBOLS.length)])
        }
        return builder.toString()
    }

    companion object {
        private const val SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}
