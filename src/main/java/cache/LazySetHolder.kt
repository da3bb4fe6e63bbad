/*
 * Exposes a static composition local holding an optional set, defaulting to null.
 */
package cache

import androidx.compose.runtime.staticCompositionLocalOf

abstract class LazySetHolder {
    companion object {
        @JvmStatic
        val lazySet = staticCompositionLocalOf { null as Set<*>? }
    }
}
