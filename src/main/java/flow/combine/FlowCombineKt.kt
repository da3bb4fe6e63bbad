/*
 * Merges two to five flows into one, emitting a transform of the latest value from each flow.
 * combineWith uses the public combine. The other helpers call kotlinx.coroutines' internal
 * combineInternal, which the file-level Suppress makes callable, and pass it the null-returning
 * array factory from getNoopProvider.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package flow.combine

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.internal.combineInternal

/**
 * This combines rather than zips. It emits after both flows have produced a
 * value, then again on every new value from either one, paired with the latest value of the other.
 */
fun <T1, T2, R> combineWith(flow1: Flow<T1>, flow2: Flow<T2>, block: suspend (T1, T2) -> R): Flow<R> {
    return flow1.combine(flow2, block)
}

// Array factory that always returns null
fun <T> getNoopProvider(): () -> Array<T>? {
    return noopInvoker()
}

/**
 * block is crossinline because it runs inside the collect of a new object, not in this function's
 * body, so it cannot make a non-local return from the caller.
 */
inline fun <T1, T2, T3, R> combine3(
    flow1: Flow<T1>,
    flow2: Flow<T2>,
    flow3: Flow<T3>,
    crossinline block: suspend (T1, T2, T3) -> R
): Flow<R> {
    val flows = arrayOf<Flow<*>>(flow1, flow2, flow3)
    return object : Flow<R> {
        override suspend fun collect(collector: FlowCollector<R>) {
            // params holds one latest value per flow in the order of flows, so index 0 is flow1's
            // value. The casts are unchecked, and a wrong type fails only where the value is later
            // used.
            collector.combineInternal(
                flows,
                getNoopProvider()
            ) { params ->
                emit(block(params[0] as T1, params[1] as T2, params[2] as T3))
            }
        }
    }
}

inline fun <T1, T2, T3, T4, R> combine4(
    flow1: Flow<T1>,
    flow2: Flow<T2>,
    flow3: Flow<T3>,
    flow4: Flow<T4>,
    crossinline block: suspend (T1, T2, T3, T4) -> R
): Flow<R> {
    val flows = arrayOf<Flow<*>>(flow1, flow2, flow3, flow4)
    return object : Flow<R> {
        override suspend fun collect(collector: FlowCollector<R>) {
            collector.combineInternal(
                flows,
                getNoopProvider()
            ) { params ->
                emit(
                    block(
                        params[0] as T1,
                        params[1] as T2,
                        params[2] as T3,
                        params[3] as T4
                    )
                )
            }
        }
    }
}

inline fun <T1, T2, T3, T4, T5, R> combine5(
    flow1: Flow<T1>,
    flow2: Flow<T2>,
    flow3: Flow<T3>,
    flow4: Flow<T4>,
    flow5: Flow<T5>,
    crossinline transform: suspend (T1, T2, T3, T4, T5) -> R
): Flow<R> {
    val flows = arrayOf<Flow<*>>(flow1, flow2, flow3, flow4, flow5)
    return object : Flow<R> {
        override suspend fun collect(collector: FlowCollector<R>) {
            // emit is called on collector, the receiver of combineInternal's lambda, so each
            // result goes to whoever collects the returned flow.
            collector.combineInternal(
                flows,
                getNoopProvider()
            ) { params ->
                emit(
                    transform(
                        params[0] as T1,
                        params[1] as T2,
                        params[2] as T3,
                        params[3] as T4,
                        params[4] as T5
                    )
                )
            }
        }
    }
}

/**
 * Same behaviour as combineWith, through the internal path. A new flows array is built on each
 * collect.
 */
fun <T1, T2, R> combineTwo(flow1: Flow<T1>, flow2: Flow<T2>, transform: suspend (T1, T2) -> R): Flow<R> {
    return object : Flow<R> {
        override suspend fun collect(collector: FlowCollector<R>) {
            collector.combineInternal(
                arrayOf<Flow<*>>(flow1, flow2),
                getNoopProvider()
            ) { params ->
                // Emits the transform of the latest value from each flow
                emit(transform(params[0] as T1, params[1] as T2))
            }
        }
    }
}

private fun noopInvoker(): () -> Nothing? = NoopInvoker
