/*
 * Pairs a value of any type with a long time stamp.
 */
package app.bluetooth2

internal data class TimedEvent<T>(val data: T, val time: Long)
