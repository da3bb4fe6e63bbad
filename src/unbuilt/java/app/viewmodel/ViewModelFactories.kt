package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

object ViewModelFactories {
    // Falls back to the older create overloads when the factory does not implement the newer ones.
    fun <T : ViewModel> create(
            factory: ViewModelProvider.Factory,
            modelClass: KClass<T>,
            extras: CreationExtras
    ): T {
        // AbstractMethodError means the factory has no body for that overload. The next overload
        // is then tried, ending with the Class-only one.
        return try {
            factory.create(modelClass, extras)
        } catch (e: AbstractMethodError) {
            try {
                factory.create(modelClass.java, extras)
            } catch (e: AbstractMethodError) {
                // This last step passes no extras, so the factory does not receive VIEW_MODEL_KEY.
                factory.create(modelClass.java)
            }
        }
    }
}
