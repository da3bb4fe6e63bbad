package app.reflection

import java.lang.reflect.Method

/**
 * Looks up a public (possibly hidden) method, to be invoked on the object it was found on.
 */
object ReflectionHelper {
    class BoundMethod(private val target: Any, private val method: Method) {
        fun invoke(vararg args: Any?): Any? = method.invoke(target, *args)
    }

    fun method(target: Any, name: String, vararg parameterTypes: Class<*>): BoundMethod =
        BoundMethod(target, target.javaClass.getMethod(name, *parameterTypes))
}
