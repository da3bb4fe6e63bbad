/*
 * Sealed base class whose subclasses each carry one Int value.
 */
package datastore

sealed class IntHolder(val value: Int)
