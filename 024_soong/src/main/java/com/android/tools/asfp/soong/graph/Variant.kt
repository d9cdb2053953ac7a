package com.android.tools.asfp.soong.graph

/**
 * A Soong build variant name.
 */
@JvmInline
value class Variant(val name: String) {
  /** Whether this is a host variant. */
  val isHost: Boolean
    get() = HOST_PREFIXES.any { name.startsWith(it) }

  /** Whether this is an APEX variant. */
  val isApex: Boolean
    get() = name.startsWith("android_common_apex")

  override fun toString(): String = name

  companion object {
    /** The empty variant. */
    val NONE = Variant("")

    /** The common device variant. */
    val DEVICE = Variant("android_common")

    /** The common host variant. */
    val HOST = Variant("linux_glibc_common")

    private val HOST_PREFIXES = listOf("linux_", "darwin_", "windows_")

    /**
     * Selects the most preferred of [variants] for a host or device build, ties broken by name,
     * or null if there are none.
     */
    fun preferred(variants: Collection<Variant>, forHost: Boolean): Variant? {
      // Equal ranks fall back to name order, so the result does not depend on the order of the
      // collection.
      return variants.minWithOrNull(compareBy({ rank(it, forHost) }, { it.name }))
    }

    /** Lower ranks are preferred. */
    private fun rank(variant: Variant, forHost: Boolean): Int {
      if (variant == NONE) return 4
      val device =
        when {
          variant == DEVICE -> 0
          variant.isApex -> 1
          !variant.isHost -> 2
          else -> 10
        }
      // For a device build, HOST ranks 3 and other host variants rank 10, after NONE. For a host
      // build, device variants rank 5 to 7, also after NONE.
      return when {
        !forHost -> if (variant == HOST) 3 else device
        variant == HOST -> 0
        variant.isHost -> 1
        else -> 5 + device
      }
    }
  }
}
