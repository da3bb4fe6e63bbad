package app.tile.icon

/**
 * How long a battery snapshot stays recent enough to be drawn on the tile; the chooser shows
 * readings up to the same age.
 */
object ActivityTiming {
    const val windowMillis: Long = 30 * 60_000L
}
