/*
 * Outcome of startScan: Success carries a delay in milliseconds, Failure a reason.
 */
package app.scan

sealed interface ScanRequestResult
{
    class Success(val delayMillis: Long) : ScanRequestResult
    class Failure(val reason: String) : ScanRequestResult
}
