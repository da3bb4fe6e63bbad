/*
 * Defines a tagged log output. The companion's getSilent returns an implementation that discards
 * everything, and a private one prints "tag: message" to standard output.
 */
package app.telriren.core

/**
 * Debug log that outputs tagged messages
 */
interface DebugLog {
    fun log(tag: String, message: String)

    companion object {
        fun getSilent(): DebugLog = NO_OP

        private val STDOUT: DebugLog = object : DebugLog {
            override fun log(tag: String, message: String) {
                println("$tag: $message")
            }
        }

        private val NO_OP: DebugLog = object : DebugLog {
            override fun log(tag: String, message: String) = Unit
        }
    }
}
