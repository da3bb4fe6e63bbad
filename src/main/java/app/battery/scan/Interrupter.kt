package app.battery.scan

/**
 * Stops a running battery request.
 */
fun interface Interrupter {
    fun interrupt()

    companion object {
        fun none(): Interrupter = Interrupter { }
    }
}
