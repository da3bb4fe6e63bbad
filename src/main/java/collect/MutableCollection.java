/*
 * Marks a raw Java Collection as a Kotlin mutable collection through KMappedMarker.
 */
package collect;

import kotlin.jvm.internal.markers.KMappedMarker;

import java.util.Collection;

public interface MutableCollection extends Collection, KMappedMarker {}
