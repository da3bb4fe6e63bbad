/*
 * Sends events to Firebase Analytics, renaming two event names to the Firebase standard names and
 * storing every parameter value as a string in a Bundle. Parameter keys are passed on as given.
 */
package app.analytics

import android.os.Bundle
import app.telriren.core.FirebaseAnalyticsHolder

class FirebaseEventLogger : EventLogger {
    private fun mapEventName(eventName: String): String {
        // screen_opened becomes screen_view and item_selected becomes select_item; any other name
        // is sent as it is.
        return if (eventName == "screen_opened") {
            "screen_view"
        } else if (eventName == "item_selected") {
            "select_item"
        } else {
            eventName
        }
    }

    private fun mapParamKey(key: String): String {
        when (key) {
            "screen_name" -> return "screen_name"
            "item_category" -> return "item_category"
            "item_id" -> return "item_id"
            "item_name" -> return "item_name"
            else -> return key
        }
    }

    override fun log(
        event: String,
        params: Map<String, @JvmSuppressWildcards Any>?
    ) {
        // A null map sends the event with a null bundle, and an empty map sends an empty bundle.
        var bundle: Bundle? = null
        if (params != null) {
            bundle = Bundle()
            for ((key, value) in params) {
                bundle.putString(mapParamKey(key), value.toString())
            }
        }
        val firebaseAnalytics = FirebaseAnalyticsHolder.analytics
        // Events are dropped while the analytics holder has no instance.
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(mapEventName(event), bundle)
        }
    }
}
