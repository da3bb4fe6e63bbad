/*
 * Pairs a display label with a check returning a Result.
 */
package app.diagnostics2

class NamedAction(val name: String, val action: () -> Result<Unit>)
