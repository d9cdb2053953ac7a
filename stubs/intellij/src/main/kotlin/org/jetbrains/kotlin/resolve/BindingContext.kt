// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.resolve.BindingContext: what an analysis recorded about the
// declarations, by kind of fact (slice). This host's analysis records only what its resolution (toDescriptor) gives,
// which holds no property facts.
package org.jetbrains.kotlin.resolve

import org.jetbrains.kotlin.descriptors.PropertyDescriptor

class BindingContext(private val recorded: Map<Pair<Slice<*, *>, Any?>, Any?> = emptyMap()) {
  /** A kind of fact, kept per key. */
  class Slice<K, V>(val name: String)

  @Suppress("UNCHECKED_CAST")
  fun <K, V> get(slice: Slice<K, V>, key: K): V? = recorded[slice to key] as V?

  companion object {
    /** Whether a property needs a backing field. */
    @JvmField val BACKING_FIELD_REQUIRED = Slice<PropertyDescriptor, Boolean>("BACKING_FIELD_REQUIRED")
  }
}
