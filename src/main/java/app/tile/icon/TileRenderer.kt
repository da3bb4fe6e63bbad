/*
 * Paints square tile icons that are iconSize pixels on a side: an app icon cached per drawable
 * resource, a two-bar battery gauge, a spinning progress arc, and two transitions that blend a
 * source frame into a destination frame. Every frame() except the app icon one creates a fresh
 * ARGB_8888 bitmap, draws into it and returns it with a text label describing what was drawn. The
 * renderers read the current value of the tile and battery StateFlows each time a frame is
 * requested, and do not collect them. A transition draws nothing until setFrames has supplied both
 * frames, and callers drive its progress through setProgress.
 */
package app.tile.icon

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import app.battery.FusedBatteryInfo
import app.battery.scan.BatteryInfo
import app.telriren.core.Logger
import app.telriren.core.dpToPxFromResources
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import com.valvivel.telriren.R
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.absoluteValue
import tile.TileData

/**
 * The renderers share the resources and the iconSize derived from them, so all frames come out the
 * same pixel size and can be drawn over one another.
 */
class TileRenderer(
    private val tileDataFlow: StateFlow<TileData?>,
    private val resources: Resources,
    private val batteryData: StateFlow<FusedBatteryInfo?>,
) {
    /**
     * getDimension already converts the dimension to pixels as a float, and toInt truncates any
     * fraction.
     */
    private val iconSize =
        resources.getDimension(R.dimen.tileIconSize).toInt()

    /**
     * Slides the source frame upward and out while the destination frame rises from below to take
     * its place.
     */
    fun createSlideAnimation(): Transition =
        object : Transition {

            private var frameA: LabeledBitmap? = null
            private var frameB: LabeledBitmap? = null

            // With iconSize 100 and progress 0.25, aOffset is -25 and bOffset is 75, so the bottom
            // three quarters of the source and the top quarter of the destination are visible;
            // progress 0 shows only the source and progress 1 only the destination.
            override fun frame(): LabeledBitmap {
                val out = Canvas()
                val bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
                out.setBitmap(bitmap)

                // Until setFrames has run, the frame is a fully transparent bitmap that carries
                // only a label.
                if (frameA == null) {
                    return LabeledBitmap("fade_in:${(progress*100).toInt()}% ${frameA?.id} -> ${frameB?.id}", bitmap)
                }
                if (frameB == null) {
                    return LabeledBitmap("fade_in:${(progress*100).toInt()}% ${frameA?.id} -> ${frameB?.id}", bitmap)
                }

                val aOffset = -iconSize.toFloat() * progress
                val bOffset = iconSize.toFloat() - (iconSize.toFloat() * progress)
                out.drawBitmap(frameA!!.bitmap, 0f, aOffset, null)
                out.drawBitmap(frameB!!.bitmap, 0f, bOffset, null)

                return LabeledBitmap("fade_in:${(progress*100).toInt()}% ${frameA?.id} -> ${frameB?.id}", bitmap)
            }

            // Only the references are kept, and they stay in use until the next call replaces
            // them.
            override fun setFrames(src: LabeledBitmap, dst: LabeledBitmap) {
                frameA = src
                frameB = dst
            }

            // progress is not clamped, so values outside 0..1 push both frames partly or fully off
            // the canvas.
            private var progress = 0f
            override fun setProgress(p: Float) {
                progress = p
            }

            fun getProgress() = progress
        }

    /**
     * Zooms between frames rather than changing alpha: the source and destination rectangles are
     * resized around the centre of the icon.
     */
    fun createFadeAnimation(): Transition =
        object : Transition {
            private val aBounds = RectF()
            private val bBounds = RectF()

            private var frameA: LabeledBitmap? = null
            private var frameB: LabeledBitmap? = null

            override fun frame(): LabeledBitmap {
                val out = Canvas()
                val bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
                out.setBitmap(bitmap)

                if (frameA == null) {
                    return LabeledBitmap("fade_in:${(progress*100).toInt()}% ${frameA?.id} -> ${frameB?.id}", bitmap)
                }
                if (frameB == null) {
                    return LabeledBitmap("fade_in:${(progress*100).toInt()}% ${frameA?.id} -> ${frameB?.id}", bitmap)
                }

                aBounds.set(0f, 0f, iconSize.toFloat(), iconSize.toFloat())
                bBounds.set(aBounds)
                // Insetting each side by half the width collapses the rectangle to the centre
                // point, so a factor of 0 to 1 on aInset spans the range from full size to
                // nothing.
                val aInset = aBounds.width() / 2

                // The source shrinks towards the centre while the destination grows out of it.
                aBounds.inset(aInset * progress, aInset * progress)
                // With iconSize 100 and progress 0.25, aInset is 50; aBounds shrinks to
                // 12.5..87.5, while bBounds is inset by 37.5 to 37.5..62.5. At progress 1, bBounds
                // is full size and aBounds is empty.
                bBounds.inset(-aInset * (progress - 1f), -aInset * (progress - 1f))

                // A null source rect scales the whole bitmap into the target rect, and the
                // destination is drawn second so it sits on top of the source.
                out.drawBitmap(frameA!!.bitmap, null, aBounds, null)
                out.drawBitmap(frameB!!.bitmap, null, bBounds, null)

                return LabeledBitmap("fade_in:${(progress*100).toInt()}% ${frameA?.id} -> ${frameB?.id}", bitmap)
            }

            override fun setFrames(src: LabeledBitmap, dst: LabeledBitmap) {
                frameA = src
                frameB = dst
            }

            private var progress = 0f
            override fun setProgress(p: Float) {
                progress = p
            }

            fun getProgress() = progress
        }

    /**
     * This 1x1 fallback is the same instance each time it is returned, whenever no icon bitmap
     * could be produced.
     */
    private val blankBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565)
    val appIconRenderer: FrameProvider =
        object : FrameProvider {
            // The id 0 is never a valid Android resource id, so the first frame() always loads a
            // bitmap.
            private var cachedIcon = CachedIcon(0, null)
            override fun frame(): LabeledBitmap {
                // Falls back to the default tile icon when there is no tile data or the tile has
                // no icon set.
                val tileResource =
                    tileDataFlow.value?.icon ?: R.drawable.tile_icon

                // Reload the bitmap only when the icon resource changes.
                if (cachedIcon.getIconId() != tileResource) {
                    val drawable = ResourcesCompat.getDrawable(resources, tileResource, null)
                    val icon =
                        if (drawable != null) {
                            drawable.toBitmap(
                                iconSize,
                                iconSize,
                                Bitmap.Config.ARGB_8888,
                            )
                        } else {
                            null
                        }

                    // A failed load is cached as a null bitmap, so it is not retried until the
                    // resource id changes.
                    cachedIcon = CachedIcon(tileResource, icon)
                }

                return LabeledBitmap(
                    id = "app_icon",
                    bitmap =
                        cachedIcon.getBitmap()
                            ?: blankBitmap,
                )
            }
        }

    /**
     * Draws two vertical bars side by side for the left and right battery levels, each with an
     * outline, a fill rising from the bottom and a small marker above it.
     */
    val batteryRenderer: FrameProvider =
        object : FrameProvider {
            private val aBounds = RectF()

            private val bgPaint = Paint(Color.BLACK)

            private val fgPaint =
                Paint(Color.BLACK).apply {
                    // The stroke is 4dp converted to pixels and is used for the outlines and the
                    // markers.
                    strokeWidth = dpToPxFromResources(4f, resources).toFloat()
                    style = Paint.Style.STROKE
                }

            private val markerTop = dpToPxFromResources(8f, resources).toFloat()
            private val markerSpacing = dpToPxFromResources(8f, resources).toFloat()
            // bulletHeight is the horizontal width of each bar, equal to 35% of the icon.
            private val bulletHeight = iconSize * 0.35f
            private val size = iconSize.toFloat()
            private val markerHeight = dpToPxFromResources(3f, resources).toFloat()
            private val cornerRadius = dpToPxFromResources(3f, resources).toFloat()

            // The marker spans markerTop - markerHeight down to markerTop, so it sits directly
            // against the top edge of the bar.
            private fun drawMarker(
                out: Canvas,
                centerX: Float,
                width: Float,
            ) {
                aBounds.set(
                    centerX - (width / 2),
                    markerTop - markerHeight,
                    centerX + (width / 2),
                    markerTop - markerHeight + markerHeight)
                out.drawRect(aBounds, fgPaint)
            }

            private fun drawBatteryBar(
                out: Canvas,
                left: Boolean,
                level: Float,
            ) {
                // Each bar starts half of markerSpacing away from the centre and grows outward
                // from there, leaving a gap of markerSpacing between the two bars; for example,
                // with a 100px icon and 8px spacing, the bars cover 11..46 and 54..89.
                val cx = out.width / 2f + if (left) -(markerSpacing / 2f) else (markerSpacing / 2f)

                val xMin = if (left) cx - bulletHeight else cx
                val xMax = if (left) cx else cx + bulletHeight

                val yMin = markerTop
                // The top and bottom margins are both markerTop, which centres the bars
                // vertically.
                val yMax = size - markerTop

                // Outline.
                aBounds.set(xMin, yMin, xMax, yMax)
                out.drawRoundRect(aBounds, cornerRadius, cornerRadius, fgPaint)

                // Fill.
                aBounds.set(
                    aBounds.left,
                    aBounds.top + (aBounds.height() * (1f - level)),
                    aBounds.right,
                    aBounds.bottom)
                out.drawRoundRect(aBounds, cornerRadius, cornerRadius, bgPaint)

                // Marker.
                drawMarker(out, aBounds.centerX(), bulletHeight / 3f)
            }

            override fun frame(): LabeledBitmap {
                val out = Canvas()
                val bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
                out.setBitmap(bitmap)

                val battery = batteryData.value?.battery
                // An is-check is false for null, so both a missing battery and a non-BatteryInfo
                // value produce a labelled blank frame.
                if (battery !is BatteryInfo) {
                    Logger.log("Trying to draw battery status without one! Got: $battery")
                    return LabeledBitmap("no_battery_info", bitmap)
                }

                val left = battery.left
                // A missing level is drawn as an empty bar.
                drawBatteryBar(out, true, left ?: 0f)

                val right = battery.right
                drawBatteryBar(out, false, right ?: 0f)

                // For example, with a left level of 0.5 and no right level, the label is
                // "battery_info: 50/0".
                return LabeledBitmap("battery_info: ${((battery.left ?: 0f) * 100).toInt()}/${((battery.right ?: 0f) * 100).toInt()}", bitmap)
            }
        }

    /**
     * Draws an open arc whose start angle sweeps around the full circle as progress goes from 0 to
     * 1.
     */
    val progressRenderer: ProgressFrameProvider =
        object : ProgressFrameProvider {
            private val aBounds = RectF()

            private val paint =
                Paint(Color.BLACK).apply {
                    style = Paint.Style.STROKE
                    isAntiAlias = true
                }

            private var progress: Float = 0f

            private var cx = 0f
            private var cy = 0f

            override fun frame(): LabeledBitmap {
                val out = Canvas()
                val bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
                out.setBitmap(bitmap)

                // The stroke is 10% of the icon width, and the bounds are inset by half of it so
                // the stroke stays inside the bitmap.
                val strokeWidth = out.width * 0.1f
                paint.strokeWidth = strokeWidth
                aBounds.set(
                    strokeWidth / 2,
                    strokeWidth / 2,
                    out.width - (strokeWidth / 2),
                    out.height - (strokeWidth / 2),
                )

                if (aBounds.centerX() != cx || aBounds.centerY() != cy) {
                    cx = aBounds.centerX()
                    cy = aBounds.centerY()
                }

                // The sweep is shortest at half progress and longest at both ends.
                val a = ((progress - 0.5f).absoluteValue * 2f * 140f)

                // The arc starts at progress × 360 degrees: progress 0 draws 140 degrees from 0,
                // progress 0.5 draws nothing from 180, and progress 0.75 draws 70 degrees from
                // 270.
                out.drawArc(
                    aBounds,
                    (progress) * 360f,
                    /*degrees */
                    a,
                    false,
                    paint,
                )

                return LabeledBitmap("progress:${(progress*100).toInt()}%", bitmap)
            }

            override fun setProgress(p: Float) {
                progress = p
            }

            fun getProgress() = progress
        }

    /**
     * Pairs a resource id with the bitmap loaded from it; the pair is replaced as a whole, so the
     * id and the bitmap cannot drift apart.
     */
    private class CachedIcon(private val iconId: Int, private val iconBitmap: Bitmap?) {
        fun getIconId() = iconId

        fun getBitmap() = iconBitmap
    }
}
