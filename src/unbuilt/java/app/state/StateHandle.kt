/*
 * Holds a key-value state map and builds a Bundle from it on demand through the provider exposed
 * as savedStateProvider. Before the Bundle is built, current values from pending and liveInputs
 * entries are copied in through set. Each call to set also pushes the written value to any
 * liveOutputs or pending holder under the same key.
 */
package app.state

import U1.f_2
import U1.j_2
import android.os.Bundle
import androidx.core.os.bundleOf
import flow.combine.z_2

class StateHandle(initialState: Map<String, Any?> = emptyMap())
{
    private val values = initialState.toMutableMap()

    private val liveInputs = mutableMapOf<String, f_2.b_2>()
    private val liveOutputs = mutableMapOf<String, z_2<Any?>>()
    private val pending = mutableMapOf<String, z_2<Any?>>()

    private val bundle: f_2.b_2 = f_2.b_2(
        { buildBundle() }
    )

    val savedStateProvider: f_2.b_2 get() = bundle

    private fun buildBundle(): Bundle
    {
        pending.toMap().forEach { (k, liveData) ->
            set(k, liveData.value)
        }

        liveInputs.toMap().forEach { (k, liveData) ->
            set(k, liveData.a())
        }

        val args = values.map { (k, v) -> (k to v)}.toTypedArray()
        val bundle = bundleOf(*args)
        j_2.a(bundle)
        return bundle
    }

    fun set(key: String, value: Any?)
    {
        values[key] = value

        liveOutputs[key]?.value = value

        pending[key]?.value = value
    }
}
