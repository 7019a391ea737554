/**
 * Exposes a single compile-time version string through a singleton object, nothing else.
 */
object BuildConfiguration {
    const val version: String = "2.3.1"
}
