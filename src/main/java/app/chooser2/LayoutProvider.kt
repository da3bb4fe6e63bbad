package app.chooser2

import androidx.annotation.LayoutRes

/**
 * The layouts of the chooser's row types.
 */
interface LayoutProvider {
    @LayoutRes fun deviceLayout(): Int
    @LayoutRes fun selectedDeviceLayout(): Int
    @LayoutRes fun headerLayout(): Int
    @LayoutRes fun composeLayout(): Int
}
