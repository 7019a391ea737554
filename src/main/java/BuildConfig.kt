/**
 * Holds one compile-time version string in a singleton, readable without an instance.
 */
object BuildConfig {
    const val version: String = "1.3.1"
}
