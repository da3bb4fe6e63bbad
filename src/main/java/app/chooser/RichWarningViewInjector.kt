/*
 * Mirrors a PermissionWarningController's warning flow onto an overlay view. Each non-null
 * ActionPoints value is drawn into the container's first child, and null releases the container.
 * That child is inflated from R.layout.rich_warning on first use. A ComposeView child is rendered
 * by the composables below; any other ViewGroup child feeds a RecyclerView through an
 * ActionAdapter. Both paths give the child focus and send the back key and backdrop taps to
 * clearWarning.
 */
package app.chooser

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.telriren.core.select
import bluetooth.LayerHost
import com.valvivel.telriren.R
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import ui.permission.ActionPoints
import ui.permission.PermissionEntry
import ui.permission.PermissionWarningController

/**
 * It starts observing as soon as it is constructed, and observation stops only when the owner's
 * lifecycleScope is cancelled on destroy.
 */
internal class RichWarningViewInjector(
    private val context: Context,
    lifecycleOwner: LifecycleOwner,
    rootViewController: LayerHost,
    private val warningModel: PermissionWarningController
) {

    /**
     * Built eagerly, but its view is only obtained in getContentView and dropped in
     * releaseContainer.
     */
    private val container: ChooserContainer = ChooserContainer(context, rootViewController)

    // Shows the current warning, or removes the overlay when there is none
    private inner class WarningCollector : FlowCollector<ActionPoints?> {
        override suspend fun emit(value: ActionPoints?) {
            if (value != null) {
                renderWarnings(value)
            } else {
                releaseContainer()
            }
        }
    }

    private val warningCollector: FlowCollector<ActionPoints?> = WarningCollector()

    init {
        val lifecycleScope = lifecycleOwner.lifecycleScope
        // collect suspends for as long as the flow runs, so this coroutine lives until the
        // lifecycle owner is destroyed.
        lifecycleScope.launch {
            warningModel.warning.collect(warningCollector)
        }
    }

    private fun releaseContainer() {
        container.release()
    }

    private fun renderWarnings(actionPoints: ActionPoints) {
        val child = getContentView()
        // ComposeView is itself a ViewGroup, so it must be tested first or a Compose layout would
        // take the RecyclerView path; a child that is neither draws nothing.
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
        // The adapter is created only on the first bind, and later emissions just replace its
        // items; the cast assumes no other adapter type was installed on warnings_list.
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
        // setContent replaces the previous composition, so each emission redraws the whole list
        // from the new ActionPoints.
        composeView.setContent {
            ComposeRichWarningView(actionPoints) { warningModel.clearWarning() }
        }
    }

    private fun onRootClick(v: View) {
        warningModel.clearWarning()
    }

    private fun setupFocus(child: View) {
        // Being focusable in touch mode lets requestFocus succeed on touch devices; without focus
        // the key listener would never receive the back key.
        child.isFocusable = true
        child.isFocusableInTouchMode = true
        child.requestFocus()
        child.setOnKeyListener { v, keyCode, event ->
            onRootKey(v, keyCode, event)
        }
    }

    // Back key closes the warning while the view is shown
    private fun onRootKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // A view that is no longer attached is ignored. Returning true consumes back so the host
        // does not also handle it, while every other key returns false and keeps its normal
        // handling.
        if (v.isAttachedToWindow && keyCode == KeyEvent.KEYCODE_BACK) {
            warningModel.clearWarning()
            return true
        }
        return false
    }

    private fun inflateLayout(content: ViewGroup) {
        // Passing content as the root attaches the inflated layout to it, so the layout's root
        // becomes content's first child.
        LayoutInflater.from(context).inflate(R.layout.rich_warning, content)
    }

    private fun getContentView(): View {
        val content = container.getOrCreateContainer()
        // Inflating only into an empty container stops repeated emissions from stacking layouts,
        // and getChildAt(0) keeps returning the same view until the container is released.
        if (content.childCount == 0) {
            inflateLayout(content)
        }
        return content.getChildAt(0)
    }
}

/**
 * Dimmed overlay listing the action points of [warning]; tapping the backdrop calls [close].
 */
@Composable
fun ComposeRichWarningView(warning: ActionPoints, close: () -> Unit) {
    // The gradient runs from opaque black at the top to 55% black at the bottom. The clickable
    // covers the whole box, so any tap that no button consumes closes the warning.
    Box(
        modifier = Modifier
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Black,
                        Color(0f, 0f, 0f, 0.55f)
                    )
                )
            )
            .clickable { close() },
        contentAlignment = Alignment.BottomCenter
    ) {
        Column(verticalArrangement = Arrangement.Bottom) {

            // An 8dp border on an 8dp-tall spacer fills it white, and the rounded top corners give
            // the sheet a curved top edge above the list.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(8.dp, Color.White, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                    .height(8.dp)
            )

            LazyColumn {
                // This when has only the Permission branch, so any other kind of entry produces an
                // empty item.
                items(warning.actionPoints.size) { index ->
                    val actionPoint = warning.actionPoints[index]
                    when (actionPoint) {
                        is PermissionEntry.Permission -> {
                            PermissionItem(actionPoint)
                        }
                    }
                }
            }

            // Closes the sheet with an 8dp white strip below the last row.
            Spacer(
                modifier = Modifier
                    .height(8.dp)
                    .background(Color.White)
                    .fillMaxWidth()
            )
        }
    }
}

@Composable
fun PermissionItem(p: PermissionEntry.Permission) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
    ) {
        // The text column takes 70% of the row, and the button box after it fills the rest; a
        // 300dp row gives 210dp of text and 90dp for the button.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.7f)
                .padding(8.dp)
        ) {
            Text(
                text = p.title,
                fontSize = 18.sp,
            )

            Text(
                text = p.description,
                color = Color.Gray
            )
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
        ) {
            // When p.enabled is false, taps do nothing. A click runs the entry's own action and
            // does not close the overlay.
            Button(
                onClick = { p.action() },
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxWidth(),
                enabled = p.enabled,
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = Color(0.949f, 0.816f, 0.267f, 1.0f)
                )
            ) {
                // Label reflects whether the permission is already granted.
                Text(
                    text = select(p.granted, "enabled", "enable"),
                    color = Color.White
                )
            }
        }
    }
}
