/*
 * Set variant of MutableCollection, combining Java Set with the Kotlin mapped-type marker.
 */
package collect;

import kotlin.jvm.internal.markers.KMappedMarker;

import java.util.Set;

public interface MutableSet extends Set, MutableCollection, KMappedMarker {
}
