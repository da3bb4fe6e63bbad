/*
 * Holds the FirebaseAnalytics instance created by init, or null if creating it threw, so callers
 * must handle null.
 */
package app.telriren.core

import android.content.Context
import com.google.android.gms.common.util.ProcessUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.FirebaseApp

object FirebaseAnalyticsHolder {
    var analytics: FirebaseAnalytics? = null
        private set

    fun init(context: Context) {
        analytics = try {
            val processName = ProcessUtils.getMyProcessName()
            // A process name containing a colon marks a secondary app process, where FirebaseApp
            // is initialized explicitly before the instance is fetched.
            if (!processName.isNullOrEmpty() && processName.contains(":")) {
                FirebaseApp.initializeApp(context)
            }

            FirebaseAnalytics.getInstance(context)
        } catch (t: Throwable) {
            t.printStackTrace()
            Logger.logError(t)
            null
        }
    }
}
