package app.status

import android.content.Context

/**
 * The network status of the platform dependencies.
 */
class NetworkStatus(private val context: Context)
