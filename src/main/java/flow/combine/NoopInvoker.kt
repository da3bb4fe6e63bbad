/*
 * Supplies one shared function object that takes no arguments and always returns null.
 */
package flow.combine

internal object NoopInvoker : () -> Nothing? {
    override fun invoke(): Nothing? {
        return null
    }
}
