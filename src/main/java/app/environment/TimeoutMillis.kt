package app.environment

/**
 * The number of milliseconds tasks can run before timing out.
 */
public class TimeoutMillis(
    val timeoutMillis: Long = 12_000L,
)
