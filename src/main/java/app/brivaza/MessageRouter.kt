/*
 * Turns a path and payload into an AppMessage with the injected parser and passes it to
 * dispatcher; input the parser maps to null is dropped.
 */
package app.brivaza

import app.events.AppMessage

class MessageRouter(
    private val parser: (String, ByteArray) -> AppMessage?,
    private val dispatcher: (AppMessage) -> Unit,
) {
    fun route(path: String, payload: ByteArray) {
        val event = parser(path, payload)
        if (event == null) {
            return
        }
        dispatcher(event)
    }
}
