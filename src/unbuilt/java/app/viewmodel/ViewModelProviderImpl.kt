/*
 * Returns the view model stored under a key, creating one through the factory when the store holds
 * no instance of the requested class. The whole lookup runs under one lock, so concurrent callers
 * get the same instance.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.viewmodel2.ViewModelKeys
import app.viewmodel2.ViewModelLock
import kotlin.reflect.KClass

class ViewModelProviderImpl(
        private val store: ViewModelStore,
        private val factory: ViewModelProvider.Factory,
        private val defaultExtras: CreationExtras
) {

    private val lock = ViewModelLock()

    fun <T : ViewModel> getViewModel(
            modelClass: KClass<T>,
            key: String = ViewModelKeys.keyFor(modelClass)
            ): T = synchronized(lock) {
            var viewModel = store.get(key)
            // An entry of another class under the same key fails this check and is replaced by a
            // new instance.
            if (modelClass.isInstance(viewModel)) {
                if (factory is ViewModelProvider.OnRequeryFactory) {
                    factory.onRequery(viewModel!!)
                }
            } else {
                val extras = MutableCreationExtras(defaultExtras)
                // The extras are a fresh copy of defaultExtras with the key added, so
                // defaultExtras itself never changes.
                extras[ViewModelProvider.VIEW_MODEL_KEY] = key
                viewModel = ViewModelFactories.create(factory, modelClass, extras)
                store.put(key, viewModel)
            }
            viewModel as T
        }
}
