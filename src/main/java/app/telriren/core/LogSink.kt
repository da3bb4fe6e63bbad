package app.telriren.core

/**
 * Interface for logging any [message] or [throwable]
 */
interface LogSink {
    /**
     * Logs provided [message] or [throwable]
     *
     * Either [message] or [throwable] should be provided
     */
    fun log(message: String?, throwable: Throwable?)

    companion object {
        fun combine(
            vararg environments: LogSink?
        ): LogSink {
            // Sinks are called in argument order, and an exception from one skips the rest. With
            // no arguments the result discards everything.
            return CompositeLogSink(environments)
        }

        /**
         * Log sink that will raise exceptions when called
         *
         * Used by default
         */
        val throwingEnvironment: LogSink
            get() = THROWING

        // The message becomes the AssertionError message and the throwable becomes its cause.
        private val THROWING = object : LogSink {
            override fun log(message: String?, throwable: Throwable?) {
                throw AssertionError(message, throwable)
            }
        }

        private class CompositeLogSink(private val environments: Array<out LogSink?>) : LogSink {
            override fun log(message: String?, throwable: Throwable?) {
                environments.forEach { it?.log(message, throwable) }
            }
        }
    }
}
