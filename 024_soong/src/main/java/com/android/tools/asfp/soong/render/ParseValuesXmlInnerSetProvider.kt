package com.android.tools.asfp.soong.render

import java.util.LinkedHashSet
import java.util.function.Function

/** Creates an empty insertion-ordered set for a missing map key. */
internal object ParseValuesXmlInnerSetProvider : Function<String, Set<String>> {
    /**
     * The key is ignored; each call returns a new set, so keys never share one.
     * Re-adding an element keeps its first position, since the set keeps insertion order.
     */
    override fun apply(classesDir: String): Set<String> = LinkedHashSet()
}
