package app.chooser

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.asLiveData
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import app.telriren.core.Logger
import app.snackbar.SnackbarData
import app.snackbar.SnackbarData.Level
import app.snackbar.SnackbarHolder
import app.theme.Colors
import bluetooth.LayerHost

class SnackbarPresenter(
    private val snackbarHolder: SnackbarHolder,
    lifecycleOwner: LifecycleOwner,
    rootViewController: LayerHost,
) {

    companion object {
        /**
         * Kept in the companion object, so it takes the presenter explicitly to read and replace
         * its currentSnackbar and reach its holder.
         */
        private fun showSnackbar(
            presenter: SnackbarPresenter,
            layerHost: LayerHost,
            data: SnackbarData?,
        ) {
            // A null emission shows nothing and leaves currentSnackbar as it was.
            if (data == null) return

            // A snackbar still on screen is not dismissed here; it is only logged before the new
            // one is built.
            presenter.currentSnackbar?.let { previous ->
                if (previous.isShown) {
                    Logger.log("")
                }
            }

            val root = layerHost.getContainer()

            val snackbar = Snackbar.make(
                root,
                data.message,
                data.duration,
            )

            snackbar.setBackgroundTint(
                root.context.getColor(Colors.snackbarBackground)
            )
            // Message text takes the level's icon colour and the action button its text colour.
            snackbar.setTextColor(
                root.context.getColor(data.level.iconColor())
            )
            snackbar.setActionTextColor(
                root.context.getColor(data.level.textColor())
            )

            snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    // Every dismissal event, whether timeout, swipe or action, removes this same
                    // data from the holder.
                    presenter.snackbarHolder.remove(data)
                }
            })

            // The action button is added only when both actionText and action are non-null.
            data.actionText?.let { actionText ->
                data.action?.let { action ->
                    snackbar.setAction(actionText) {
                        action()
                    }
                }
            }

            snackbar.show()
            // Stored after show so the next emission can check isShown on it.
            presenter.currentSnackbar = snackbar
        }

    }
    private var currentSnackbar: Snackbar? = null
    init {
        // The observer runs only while lifecycleOwner is at least started, so emissions are shown
        // only then.
        snackbarHolder.snackbarFlow.asLiveData().observe(lifecycleOwner) { data ->
            showSnackbar(this, rootViewController, data)
        }
    }}

private fun Level.iconColor(): Int =
    when (this) {
        Level.WARNING -> Colors.iconWarning
        Level.INFO -> Colors.iconInfo
        // Critical warnings share the warning icon colour and differ only in text colour.
        Level.CRITICAL_WARNING -> Colors.iconWarning
    }

private fun Level.textColor(): Int =
    when (this) {
        Level.WARNING -> Colors.textWarning
        Level.INFO -> Colors.textInfo
        Level.CRITICAL_WARNING -> Colors.textCritical
    }
