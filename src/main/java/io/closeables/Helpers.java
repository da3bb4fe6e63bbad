/*
 * Empty package-private abstract class with no members; it cannot be instantiated directly.
 */
package io.closeables;

abstract class Helpers {}
