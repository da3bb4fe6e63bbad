/*
 * Exposes values from o6 as top-level and extension properties, plus two functions that pass their
 * arguments to o6 to build list and map forms. Every property getter reads its o6 member again on
 * each access and ignores its receiver, so the receiver only decides where the name can be called
 * from.
 */
package app.serial

import k6.b_2

val kotlin.jvm.internal.O_2.uByteSerializer: b_2<*>
  get() = o6.w0_2

val z5.y_2.a_2.uShortSerializer: b_2<*>
  get() = o6.C0_2

val z5.A_2.a_2.uIntSerializer: b_2<*>
  get() = o6.F0_2

val z5.C_2.a_2.uLongSerializer: b_2<*>
  get() = o6.I0_2

val z5.F_2.a_2.uLongArraySerializer: b_2<*>
  get() = o6.L0_2

val Unit.unitSerializer: b_2<*>
  get() = o6.M0_2

val booleanSerializer: b_2<*>
  get() = o6.g_2

val byteSerializer: b_2<*>
  get() = o6.j_2

val shortSerializer: b_2<*>
  get() = o6.n_2

val intSerializer: b_2<*>
  get() = o6.s_2

val longSerializer: b_2<*>
  get() = o6.C_2

val floatSerializer: b_2<*>
  get() = o6.I_2

/**
 * Calls o6.e_2 anew on every call; nothing is cached.
 */
fun <T> listSerializer(elementSerializer: b_2<T>): b_2<List<T>> =
    o6.e_2(elementSerializer)

val doubleSerializer: b_2<*>
  get() = o6.P_2

fun <K, V> mapSerializer(keySerializer: b_2<K>, valueSerializer: b_2<V>): b_2<Map<K, V>> {
  return o6.M_2(keySerializer, valueSerializer)
}

val charSerializer: b_2<*>
  get() = o6.X_2

val stringSerializer: b_2<*>
  get() = o6.u0_2

val byteArraySerializer: b_2<*>
  get() = o6.B0_2

val shortArraySerializer: b_2<*>
  get() = o6.E0_2

val intArraySerializer: b_2<*>
  get() = o6.H0_2

val longArraySerializer: b_2<*>
  get() = o6.K0_2


/**
  Returns this serializer if it already supports null values, otherwise wraps it in one that does.*/
@Suppress("UNCHECKED_CAST")
fun <T : Any> b_2<T>.nullableSerializer(): b_2<T?> {
  if (a().c()) {
    // The cast only changes the static type, so the same instance comes back; the unchecked
    // warning is suppressed for it.
    return this as b_2<T?>
  }
  return o6.Y_2(this)
}

val X5.a_2.a_3.uByteArraySerializer: b_2<*>
  get() = o6.u_2

val Y5.b_2.a_2.unitArraySerializer: b_2<*>
  get() = o6.N0_2

val kotlin.jvm.internal.d_2.floatArraySerializer: b_2<*>
  get() = o6.h_2

val kotlin.jvm.internal.e_2.booleanArraySerializer: b_2<*>
  get() = o6.k_2

val kotlin.jvm.internal.g_2.doubleArraySerializer: b_2<*>
  get() = o6.o_2

val kotlin.jvm.internal.l_2.charArraySerializer: b_2<*>
  get() = o6.t_2

val kotlin.jvm.internal.m_2.intArrayJvmSerializer: b_2<*>
  get() = o6.D_2

val kotlin.jvm.internal.s_2.stringArraySerializer: b_2<*>
  get() = o6.J_2

val kotlin.jvm.internal.v_2.uCharSerializer: b_2<*>
  get() = o6.Q_2

/**
 * Like the other extension properties, the value is the same for any receiver of
 * kotlin.jvm.internal.M_2.
 */
val kotlin.jvm.internal.M_2.uLongArrayJvmSerializer: b_2<*>
  get() = o6.v0_2
