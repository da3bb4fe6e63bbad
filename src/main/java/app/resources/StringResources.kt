package app.resources

import com.valvivel.telriren.R

/**
 * Texts of the rate-us feedback snackbar.
 */
object StringResources {
    val feedbackTitle = R.string.feedback_title
    val feedbackAction = R.string.feedback_action
}
