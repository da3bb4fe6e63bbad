package app.telriren.core

/**
 * Logging tool that forwards messages to the current [LogSink]
 */
object Logger {
    /**
     * Until setEnvironment is called, every log call throws an AssertionError. This includes log
     * calls made inside catch blocks.
     */
    private var environment: LogSink = LogSink.throwingEnvironment

    /**
     * Logs provided message with an optional throwable
     */
    fun log(msg: String, e: Throwable? = null) {
        environment.log(msg, e)
    }

    /**
     * Logs throwable without message
     */
    fun logError(e: Throwable) {
        environment.log(null, e)
    }

    /**
     * Updates [LogSink] instance responsible for log output
     */
    fun setEnvironment(environment: LogSink) {
        // The throwing sink does not override equals, so this is an identity check against the
        // default.
        val wasDefault = this.environment == LogSink.throwingEnvironment
        this.environment = environment

        // The first replacement is silent. Every later one is reported through the sink just
        // installed.
        if (!wasDefault) {
            log("Assertion env overridden more than once!")
        }
    }
}
