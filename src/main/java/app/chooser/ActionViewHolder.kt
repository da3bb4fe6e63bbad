/*
 * Fills one permission row with the entry's title and description, and sets the button's enabled
 * flag, tint and label from the entry. A click on the button runs the entry's action.
 */
package app.chooser

import android.content.res.ColorStateList
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.valvivel.telriren.R
import app.telriren.core.checkReceiver
import ui.permission.PermissionEntry

internal class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

  private val titleView = itemView.findViewById<AppCompatTextView>(R.id.action_title)
  private val subtitleView = itemView.findViewById<AppCompatTextView>(R.id.action_description)
  private val actionButton = itemView.findViewById<AppCompatButton>(R.id.action_button)

  fun bind(actionPoint: PermissionEntry) {
    // The when has a single Permission branch, which narrows the entry to the type that carries
    // the title, description and flags.
    val actionPoint = when(actionPoint) {
      is PermissionEntry.Permission -> actionPoint
    }
    titleView.text = actionPoint.title
    subtitleView.text = actionPoint.description
    actionButton.isEnabled = actionPoint.enabled
    // The tag is the title's hash code, so rows with equal titles get equal tags.
    actionButton.tag = actionPoint.title.hashCode()
    actionButton.backgroundTintList =
      ColorStateList.valueOf(
        when(actionPoint.enabled) {
          true -> actionButton.context.getColor(R.color.action_button_enabled)
          false -> actionButton.context.getColor(R.color.action_button_disabled)
        }
      )
    // A granted entry reads "enabled"; every other value reads "enable".
    actionButton.text = when(actionPoint.granted) {
      true -> "enabled"
      else -> "enable"
    }
    // Binding replaces the previous listener, so a recycled row only runs the action of the entry
    // it was last bound to.
    actionButton.setOnClickListener {
      actionPoint.action.invoke()
    }
    actionButton.checkReceiver()
  }
}
