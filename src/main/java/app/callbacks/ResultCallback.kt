package app.callbacks

/**
 * Receives the outcome of an asynchronous call.
 */
typealias ResultCallback<T> = (T) -> Unit
