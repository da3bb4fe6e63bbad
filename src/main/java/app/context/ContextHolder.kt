/*
 * Keeps the latest Context and passes it to listeners. A listener added after setContext gets the
 * current context at once, and setContext notifies every registered listener. clearContext drops
 * only the stored context, and listeners stay registered. The copy-on-write set lets listeners be
 * added while setContext iterates.
 */
package app.context

import android.content.Context
import androidx.activity.contextaware.OnContextAvailableListener as ContextListener
import java.util.concurrent.CopyOnWriteArraySet

internal class ContextHolder {
    private val contextListeners = CopyOnWriteArraySet<ContextListener>()
    @Volatile
    private var context: Context? = null

    fun addContextListener(listener: ContextListener) {
        contextListeners.add(listener)
        context?.let(listener::onContextAvailable)
    }

    fun clearContext() {
        this.context = null
    }

    fun setContext(context: Context) {
        this.context = context
        contextListeners.forEach {
            it.onContextAvailable(context)
        }
    }
}
