package app.battery.scan

/**
 * Starts a battery request; results arrive through the callback until the returned
 * Interrupter is interrupted.
 */
interface RequestHandler {
    fun handle(payload: Payload, results: (BatteryUpdate) -> Unit): Interrupter
}
