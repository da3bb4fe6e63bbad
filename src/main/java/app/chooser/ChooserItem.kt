package app.chooser

/**
 * A row of the chooser list: a device or a header.
 */
sealed interface ChooserItem

class ChooserHeaderItem(val title: String) : ChooserItem
