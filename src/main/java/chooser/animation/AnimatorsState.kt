package chooser.animation

/**
 * Current states of animators
 */
data class AnimatorsState(
    var errorFraction:Float = 0f,
    var connectingFraction:Float? = null,
    var locatorFraction:Float? = null,
    var isChecked:Boolean = false,
)
