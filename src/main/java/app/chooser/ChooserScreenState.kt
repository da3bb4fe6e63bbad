/*
 * Immutable screen snapshot; a non-null emptyItemsReason makes the screen show and rebind its
 * settings button.
 */
package app.chooser

data class ChooserScreenState(
    val title: String,
    val description: String,
    val items: List<ChooserItem>,
    val emptyItemsReason: EmptyItemsReason?,
) {
    enum class EmptyItemsReason {

        BLUETOOTH_DISABLED,

        NO_PERMISSION_GRANTED,

        NO_PAIRED_DEVICES
    }
}
