/*
 * These fields hold colour resource ids rather than colour values. A caller must resolve them
 * through a Context before painting the snackbar.
 */
package app.theme

import com.valvivel.telriren.R

/**
 * Snackbar colours.
 */
object Colors {
    val snackbarBackground = R.color.snackbar_background
    val iconWarning = R.color.snackbar_icon_warning
    val iconInfo = R.color.snackbar_icon_info
    val textWarning = R.color.snackbar_text_warning
    val textInfo = R.color.snackbar_text_info
    val textCritical = R.color.snackbar_text_critical
}
