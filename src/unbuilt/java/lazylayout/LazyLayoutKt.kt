/*
 * Builds a lazy layout on top of SubcomposeLayout. An item content factory is tied to the saveable
 * state holder and always reads the latest item provider. A reuse policy built from that factory
 * governs subcomposition slots. When a prefetch state is supplied, it is given a handle provider
 * for as long as the composition lives. The caller's measure policy runs on a
 * LazyLayoutMeasureScopeImpl that wraps the subcompose scope and the factory.
 */
package lazylayout

import androidx.compose.foundation.lazy.layout.LazyLayoutPrefetchState
import androidx.compose.foundation.lazy.layout.PrefetchHandleProvider
import androidx.compose.foundation.lazy.layout.traversablePrefetchState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeLayoutState
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints

@Composable
internal fun LazyLayout(
    itemProvider: () -> LazyLayoutItemProvider,
    modifier: Modifier = Modifier,
    prefetchState: LazyLayoutPrefetchState? = null,
    measurePolicy: LazyLayoutMeasureScope.(Constraints) -> MeasureResult
) {
    // The factory is remembered only once, so it reads itemProvider through this state to see the
    // newest lambda rather than the first one.
    val itemProviderState = rememberUpdatedState(itemProvider)

    LazySaveableStateHolderProvider { saveableStateHolder ->
        val itemContentFactory = remember {
            LazyLayoutItemContentFactory(saveableStateHolder) { itemProviderState.value() }
        }
        val state = remember {
            // Created once per composition, so the slots and their reuse pool survive
            // recomposition.
            SubcomposeLayoutState(LazyLayoutItemReusePolicy(itemContentFactory))
        }

        if (prefetchState != null) {
            // the prefetch state's own scheduler wins over the default one
            val prefetchScheduler =
                prefetchState.prefetchScheduler ?: rememberDefaultPrefetchScheduler()
            // When any key changes, the old provider is disposed and a new one is installed, and
            // onDispose clears it so the prefetch state keeps no stale factory or layout state.
            DisposableEffect(prefetchState, itemContentFactory, state, prefetchScheduler) {
                prefetchState.prefetchHandleProvider =
                    PrefetchHandleProvider(itemContentFactory, state, prefetchScheduler)
                onDispose {
                    prefetchState.prefetchHandleProvider = null
                }
            }
        }

        val layoutModifier = modifier.traversablePrefetchState(prefetchState)
        // Remembered against the factory and the measure policy so SubcomposeLayout receives the
        // same lambda across recompositions unless either one changes.
        val subcomposeMeasurePolicy: SubcomposeMeasureScope.(Constraints) -> MeasureResult =
            remember(itemContentFactory, measurePolicy) {
                { constraints ->
                    measurePolicy(LazyLayoutMeasureScopeImpl(itemContentFactory, this), constraints)
                }
            }
        SubcomposeLayout(state, layoutModifier, subcomposeMeasurePolicy)
    }
}
