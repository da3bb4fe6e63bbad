package app.telriren.core

import android.content.Context
import com.google.android.gms.common.util.n_2
import com.google.firebase.analytics.FirebaseAnalytics
import M3.f_2

object FirebaseAnalyticsHolder {
    var analytics: FirebaseAnalytics? = null
        private set

    /**
     * Any Throwable leaves analytics null, so readers must null-check it.
     */
    fun init(context: Context) {
        analytics = try {
            val selfMetadata = n_2.a()
            if (!selfMetadata.isNullOrEmpty() && selfMetadata.contains(":")) {
                f_2.q(context)
            }

            FirebaseAnalytics.getInstance(context)
        } catch (t: Throwable) {
            t.printStackTrace()
            // With Logger's default throwing sink, this rethrows as an AssertionError out of init.
            Logger.logError(t)
            null
        }
    }
}
