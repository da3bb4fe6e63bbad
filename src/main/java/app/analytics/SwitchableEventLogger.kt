package app.analytics

class SwitchableEventLogger : LabeledBitmap {
    /**
     * Events are dropped until setDelegate installs another logger.
     */
    private var delegate: LabeledBitmap = NoOpEventLogger()

    override fun log(
        event: String,
        params: Map<String, @JvmSuppressWildcards Any>?
    ) {
        delegate.log(event, params)
    }

    fun setDelegate(delegate: LabeledBitmap) {
        this.delegate = delegate
    }
}
