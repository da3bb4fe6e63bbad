/*
 * Prints a fresh RuntimeException's stack to text, and throws IllegalStateException when a name
 * occurs in such text.
 */
package app.diagnostics2

import java.io.PrintWriter
import java.io.StringWriter

fun assertNotInStack(symbol: String, stack: String) {
    checkNotInStack(symbol, stack)
}

fun currentStackTrace(): String = captureStack()

private fun checkNotInStack(symbol: String, stack: String) {
    // This is a plain substring match, so a name inside a longer identifier also fails.
    if (stack.indexOf(symbol) != -1) {
        throw IllegalStateException("Non-obfuscated symbols '$symbol' should not exist in stack: \n$stack")
    }
}

private fun captureStack() : String {
    val sw = StringWriter()
    val pw = PrintWriter(sw)
    val exception = RuntimeException("Stack")
    exception.printStackTrace(pw)
    return sw.toString()
}
