package mocks

/**
 * Which parts of the platform are replaced by mocks.
 */
data class Mocks(
    private val bluetooth: Boolean,
    private val wear: Boolean,
    private val dataLayer: Boolean
) {
    fun bluetooth() = bluetooth
    fun wear() = wear
    fun dataLayer() = dataLayer
    fun isEnabled() = bluetooth || wear || dataLayer
}
