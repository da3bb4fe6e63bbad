package app.battery

/**
 * JSON cannot hold NaN or infinite levels; such a level is stored as unknown (null).
 */
object FloatCodec {
    fun needsEncoding(v: Float?): Boolean = v != null && !v.isFinite()

    fun encode(v: Float?): Float? = if (needsEncoding(v)) null else v
}
