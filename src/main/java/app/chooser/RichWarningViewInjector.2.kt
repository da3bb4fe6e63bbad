package app.chooser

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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.telriren.core.select
import ui.permission.ActionPoints
import ui.permission.PermissionEntry

/**
 * Dimmed overlay listing the action points of [w]; tapping the backdrop calls [close].
 */
@Composable
fun ComposeRichWarningView(w: ActionPoints, close: () -> Unit) {
    // Only the Button consumes taps, so a tap anywhere else, rows included, reaches this handler
    // and closes the overlay.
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

            // The border width equals the height, so the rounded outline paints a solid white cap
            // above the list.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(8.dp, Color.White, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                    .height(8.dp)
            )

            LazyColumn {
                items(w.actionPoints.size) { index ->
                    val actionPoint = w.actionPoints[index]
                    // Only PermissionEntry.Permission entries produce a row; any other kind of
                    // entry is skipped and takes no space.
                    when (actionPoint) {
                        is PermissionEntry.Permission -> {
                            PermissionItem(actionPoint)
                        }
                    }
                }
            }

            // This strip closes the white sheet under the last row.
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
        // The text column takes 70% of the row width, and the Box below fills the remaining 30%.
        // In a 360dp row that is 252dp and 108dp.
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
            // While p.enabled is false the button ignores taps and p.action is never called.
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
