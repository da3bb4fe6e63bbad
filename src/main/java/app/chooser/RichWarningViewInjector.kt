package app.chooser

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import bluetooth.LayerHost
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import ui.permission.ActionPoints
import ui.permission.PermissionWarningController

internal class RichWarningViewInjector(
    private val context: Context,
    lifecycleOwner: LifecycleOwner,
    rootViewController: LayerHost,
    private val warningModel: PermissionWarningController
) {

    private val container: ChooserContainer = ChooserContainer(context, rootViewController)

    // Shows the current warning, or removes the overlay when there is none
    private inner class WarningCollector : FlowCollector<ActionPoints?> {
        override suspend fun emit(value: ActionPoints?) {
            if (value != null) {
                renderWarnings(value)
            } else {
                dismissController()
            }
        }
    }

    private val warningCollector: FlowCollector<ActionPoints?> = WarningCollector()

    init {
        val lifecycleScope = lifecycleOwner.lifecycleScope
        // Collection is tied to the owner's lifecycle scope and stops when that scope is
        // cancelled. A null emission releases the container.
        lifecycleScope.launch {
            warningModel.warningFlow.collect(warningCollector)
        }
    }

    private fun dismissController() {
        container.release()
    }

    private fun renderWarnings(actionPoints: ActionPoints) {
        val child = getContentView()
        // ComposeView is itself a ViewGroup, so this check must come before the ViewGroup branch
        // or Compose content would be bound as a list.
        if (child is ComposeView) {
            bindComposeView(child, actionPoints)
            return
        }
        if (child is ViewGroup) {
            bindRecyclerView(child, actionPoints)
            return
        }
    }

    private fun bindRecyclerView(child: ViewGroup, actionPoints: ActionPoints) {
        setupFocus(child)
        child.setOnClickListener { v -> onRootClick(v) }
        val actionRv = child.findViewById<RecyclerView>(R.id.warnings_list)

        val adapter: ActionAdapter
        // The adapter and layout manager are set once. Later warnings reuse the existing adapter
        // and only replace its items.
        if (actionRv.adapter == null) {
            actionRv.layoutManager = LinearLayoutManager(child.context)
            adapter = ActionAdapter()
            actionRv.adapter = adapter
        } else {
            adapter = actionRv.adapter as ActionAdapter
        }
        adapter.setItems(actionPoints.actionPoints)
    }

    private fun bindComposeView(composeView: ComposeView, actionPoints: ActionPoints) {
        setupFocus(composeView)
        composeView.setContent {
            ComposeRichWarningView(actionPoints) { warningModel.clearWarning() }
        }
    }

    private fun onRootClick(v: View) {
        warningModel.clearWarning()
    }

    private fun setupFocus(child: View) {
        child.isFocusable = true
        child.isFocusableInTouchMode = true
        // The view must hold focus to receive the back key through its key listener.
        child.requestFocus()
        child.setOnKeyListener { v, keyCode, event ->
            onRootKey(v, keyCode, event)
        }
    }

    // Back key closes the warning while the view is shown
    private fun onRootKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes the back key only while the view is attached. Other keys pass
        // through.
        if (v.isAttachedToWindow && keyCode == KeyEvent.KEYCODE_BACK) {
            warningModel.clearWarning()
            return true
        }
        return false
    }

    private fun inflateLayout(content: ViewGroup) {
        LayoutInflater.from(context).inflate(R.layout.rich_warning, content)
    }

    private fun getContentView(): View {
        val content = container.getOrCreateContainer()
        // The layout is inflated only into an empty container, so later warnings reuse the same
        // view instead of stacking copies.
        if (content.childCount == 0) {
            inflateLayout(content)
        }
        return content.getChildAt(0)
    }
}
