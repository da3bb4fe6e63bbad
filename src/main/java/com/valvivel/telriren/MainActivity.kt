/*
 * Hosts the activity and passes new intents and permission results to a TileActionController,
 * which is built in onCreate from the shared component.
 */
package com.valvivel.telriren

import android.app.ComponentCaller
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity() {
    private lateinit var controller: TileActionController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // controller is lateinit, so it must be set here before a new intent or a permission
        // result reaches the methods below. Building it also forces AppComponent.component if
        // nothing has read it yet.
        controller = TileActionController(AppComponent.component, this, this)
    }

    // Activity passes this on to onNewIntent(Intent), which every platform version calls.
    override fun onNewIntent(intent: Intent, caller: ComponentCaller) {
        super.onNewIntent(intent, caller)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        controller.handleIntent(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
        deviceId: Int
    ) {
        // The deviceId is not forwarded: Activity passes the rest on to the overload below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, deviceId)
    }

    @Deprecated("Deprecated in ComponentActivity")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // super runs first, and then the controller gets the same request code, permissions and
        // results.
        controller.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
