/*
 * Pushes icon, label and state changes onto a quick settings tile, fetched anew from the provider
 * on each call, then commits them with updateTile. Once stopUpdates clears the listening flag,
 * later setters do nothing; a null tile is skipped.
 */
package tile2

import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import androidx.annotation.RequiresApi
import app.telriren.core.Logger
import tile.TileTarget
import tile.TileState
import java.util.concurrent.atomic.AtomicBoolean

internal class QsTileTarget(
    private val tileProvider: () -> Tile?,
    private val tileService: TileService
) : TileTarget {
    private val listening = AtomicBoolean(true)

    @RequiresApi(Build.VERSION_CODES.N)
    private fun toTileState(state: TileState) = when(state) {
        // IN_PROGRESS has no tile equivalent, so the tile keeps its current state.
        TileState.IN_PROGRESS -> null
        TileState.INACTIVE -> Tile.STATE_INACTIVE
        TileState.ACTIVE -> Tile.STATE_ACTIVE
    }
    /**
     * Any other tile state, such as unavailable, maps to null.
     */
    private fun fromTileState(state: Int) = when(state) {
        Tile.STATE_INACTIVE -> TileState.INACTIVE
        Tile.STATE_ACTIVE -> TileState.ACTIVE
        else -> null
    }

    /**
     * One-way: nothing here sets the flag back to true.
     */
    override fun stopUpdates() = listening.set(false)

    override fun setIconResource(id: Int) {
        if (listening.get()) {
            tileProvider()?.apply {
                icon = Icon.createWithResource(tileService, id)
                updateTile()
            }
        }
    }

    override fun setIconBitmap(bitmap: Bitmap) {
        if (listening.get()) {
            tileProvider()?.apply {
                icon = Icon.createWithBitmap(bitmap)
                updateTile()
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun setText(text1: String, text2: String?, newState: TileState?) {
        if (listening.get()) {
            tileProvider()?.apply {
                label = text1
                // From Android Q the tile has a subtitle, so text2 goes there; on earlier versions
                // a non-null text2 replaces text1 as the label.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    label = text1
                    subtitle = text2
                } else if (text2 != null) {
                    label = text2
                }

                newState?.let { toTileState(it)?.let { state = it } }
                // An IllegalStateException from updateTile is logged rather than thrown; the icon
                // setters have no such guard.
                try {
                    updateTile()
                } catch (e: IllegalStateException) {
                    Logger.log("Tile update failed!", e)
                }
            }
        }
    }

    override fun toString(): String {
        val tile = tileProvider()
        return "qsTile: $tile label: ${tile?.label} state: ${tile?.let { fromTileState(it.state) }}"
    }
}
