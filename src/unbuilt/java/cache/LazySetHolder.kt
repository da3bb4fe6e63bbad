package cache

import J.x_2

abstract class LazySetHolder {
    companion object {
        @JvmStatic
        val lazySet = x_2.f { null as Set<*>? }
    }
}
