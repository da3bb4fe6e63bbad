package app.reflection

/**
 * Calls a public (possibly hidden) method by name on an object, choosing the overload whose
 * parameters accept the arguments.
 */
object ReflectiveCall {
    class ReflectiveCallException(message: String, cause: Throwable) : Exception(message, cause)

    class Result(private val value: Any?) {
        fun value(): Any? = value
    }

    fun call(target: Any, method: String, vararg args: Any): Result {
        val candidate = target.javaClass.methods.firstOrNull { m ->
            m.name == method && m.parameterTypes.size == args.size &&
                m.parameterTypes.indices.all { m.parameterTypes[it].isInstance(args[it]) }
        }
        try {
            val found = candidate ?: throw NoSuchMethodException("${target.javaClass.name}.$method")
            return Result(found.invoke(target, *args))
        } catch (e: ReflectiveOperationException) {
            throw ReflectiveCallException("$method on ${target.javaClass.name} failed", e)
        }
    }
}
