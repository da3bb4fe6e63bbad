/*
 * Provides a CompositionLocal for the LifecycleOwner. It reuses the Compose UI local found by
 * reflection when possible. Otherwise it creates a static local that throws when read without a
 * provider.
 */
package app.compose.lifecycle

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.LifecycleOwner

object LifecycleOwnerLocal {
    val localLifecycleOwner: ProvidableCompositionLocal<LifecycleOwner> =
        resolveLifecycleCompositionLocal()
            ?: staticCompositionLocalOf<LifecycleOwner> { error("CompositionLocal LocalLifecycleOwner not present") }

    // Reuses the Compose UI local through reflection, unless its getter is marked deprecated.
    @Suppress("UNCHECKED_CAST")
    private fun resolveLifecycleCompositionLocal(): ProvidableCompositionLocal<LifecycleOwner>? =
        runCatching {
            // Any failure here, such as a missing class, a missing method or a failed cast,
            // becomes null through runCatching and selects the fallback.
            val androidCompositionLocals = LifecycleOwner::class.java.classLoader!!
                .loadClass("androidx.compose.ui.platform.AndroidCompositionLocals_androidKt")
            val getter = androidCompositionLocals.getMethod("getLocalLifecycleOwner")

            // The getter is static on the file class, so it is invoked with a null receiver.
            getter.takeUnless { method ->
                method.annotations.any { annotation ->
                    annotation is Deprecated
                }
            }?.invoke(null) as? ProvidableCompositionLocal<LifecycleOwner>
        }.getOrNull()
}
