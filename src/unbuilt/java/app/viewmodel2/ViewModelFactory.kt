package app.viewmodel2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

/**
 * Default [androidx.lifecycle.ViewModelProvider.Factory] that creates a [ViewModel] of the
 * requested class through [ViewModelCreator].
 */
@Suppress("UNCHECKED_CAST")
internal object ViewModelFactory : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        // extras are ignored. The result is cast unchecked to T, on the basis that the creator
        // returns the class it was asked for.
        return ViewModelCreator.create(modelClass.java) as T
    }
}
