package app.telriren.core

/**
 * Source of the current time in milliseconds.
 */
fun interface Clock {
    fun now(): Long
}
