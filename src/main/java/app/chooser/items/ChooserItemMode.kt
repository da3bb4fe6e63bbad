package app.chooser.items

import app.chooser2.LayoutProvider
import com.valvivel.telriren.R

/**
 * Row layouts of the chooser list; Entry is the phone's.
 */
enum class ChooserItemMode : LayoutProvider {
    Entry;

    override fun deviceLayout() = R.layout.chooser_device_item
    override fun selectedDeviceLayout() = R.layout.chooser_device_item_selected
    override fun headerLayout() = R.layout.chooser_header_item
    override fun composeLayout() = R.layout.chooser_compose_item
}
