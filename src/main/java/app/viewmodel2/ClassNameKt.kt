/*
 * Gives a KClass's fully qualified name, which is null for local and anonymous classes.
 */
package app.viewmodel2

import kotlin.reflect.KClass

internal val <T : Any> KClass<T>.className: String?
    get() = qualifiedName
