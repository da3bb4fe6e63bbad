package fontscale

import java.util.Arrays
import kotlin.math.abs

/**
 * A Converter implementation that transforms points from SP to DP scale based on interpolation
 * from an underlying mapping.
 */
class FontScaleConverter(
    private val fromSpValues: FloatArray,
    private val toDpValues: FloatArray
) : Converter {

    /**
     * Both arrays must have the same length and be non-empty. Each array is also binary-searched
     * (fromSpValues for spToDp, toDpValues for dpToSp), so each must be sorted ascending.
     */
    init {
        if (fromSpValues.size != toDpValues.size
            || fromSpValues.isEmpty()
        ) {
            throw IllegalArgumentException("Array lengths must match and be nonzero")
        }
    }

    override fun dpToSp(dp: Float): Float = interpolate(dp, toDpValues, fromSpValues)
    override fun spToDp(sp: Float): Float = interpolate(sp, fromSpValues, toDpValues)

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null) {
            return false
        }
        if (other !is FontScaleConverter) {
            return false
        }
        return fromSpValues.contentEquals(other.fromSpValues) &&
                toDpValues.contentEquals(other.toDpValues)
    }

    /**
     * This is built from array contents to match equals; the arrays' own hashCode is based on
     * identity.
     */
    override fun hashCode(): Int =
        31 * fromSpValues.contentHashCode() + toDpValues.contentHashCode()

    override fun toString(): String {
        return "FontScaleConverter{" +
                "fromSpValues=" + fromSpValues.contentToString() +
                ", toDpValues=" + toDpValues.contentToString() +
                "}"
    }

    companion object {
        /**
         * Interpolate a point on the curve defined by fromArray and toArray.
         */
        private fun interpolate(v: Float, fromArray: FloatArray, toArray: FloatArray): Float {
            // The curve is applied to the magnitude and the sign is restored afterwards, so f(-x)
            // = -f(x). An input of 0 gives a sign of 0, so the result is 0.
            val absoluteVal = abs(v)
            val sign = Math.signum(v)
            var index = Arrays.binarySearch(fromArray, absoluteVal)
            if (index >= 0) {
                // exact match!
                return sign * toArray[index]
            }
            // not an exact match, index actually contains (-(insertion point) - 1)
            index = -(index + 1) // now it contains the insertion point
            // Past the last point, the result follows the line from the origin through that point.
            // For example, with a last point of (2, 4), an input of 3 gives 6. Because v is used
            // here, the sign is kept.
            if (index - 1 >= fromArray.size - 1) {
                // the point is to the right of the curve defined by fromArray;
                // replace interpolation with a simple linear equation of the last point
                val lastFrom = fromArray[fromArray.size - 1]
                val lastTo = toArray[fromArray.size - 1]
                // This guards the division below when the last x is 0.
                if (lastFrom == 0.0f) {
                    return 0.0f
                } else {
                    val ratio = lastTo / lastFrom
                    return v * ratio
                }
            } else {
                var p0x: Float
                var p0y: Float = 0f
                var p1x: Float
                var p1y: Float
                // An insertion point of 0 means the input is below the first x, so the origin (0,
                // 0) stands in as the left point.
                if (index - 1 == -1) {
                    // before the first point: interpolate from the origin
                    p0x = 0f
                    p0y = 0f
                    p1x = fromArray[0]
                    p1y = toArray[0]
                } else {
                    p0x = fromArray[index - 1]
                    p1x = fromArray[index]
                    p0y = toArray[index - 1]
                    p1y = toArray[index]
                }
                val newX: Float = MathUtils.linearlyInterpolate(p0y, p1y, p0x, p1x, absoluteVal)
                return sign * newX
            }
        }
    }
}
