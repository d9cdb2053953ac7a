package com.android.tools.asfp.soong.render

import java.util.LinkedHashSet
import java.util.function.Function

/** Creates an empty insertion-ordered set for a missing map key. */
internal object ParseValuesXmlInnerSetProvider5 : Function<String, Set<String>> {
    /**
     * The key is ignored; each call returns a new set, so keys never share one.
     */
    override fun apply(classesDir: String): Set<String> = LinkedHashSet()
}
