package com.android.tools.asfp.soong.render

import java.util.LinkedHashSet
import java.util.function.Function

/** Creates an empty insertion-ordered set for a missing map key. */
internal object ParseValuesXmlInnerSetProvider4 : Function<String, Set<String>> {
    /**
     * Re-adding an element keeps its first position, since the set keeps insertion order.
     */
    override fun apply(classesDir: String): Set<String> = LinkedHashSet()
}
