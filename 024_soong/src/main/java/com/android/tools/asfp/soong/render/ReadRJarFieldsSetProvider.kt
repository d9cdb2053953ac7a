package com.android.tools.asfp.soong.render

import java.util.HashSet
import java.util.function.Function

/** Creates an empty unordered set for a missing map key. */
internal object ReadRJarFieldsSetProvider : Function<String, Set<String>> {
    /**
     * Iteration order is unspecified here; a new set is made on each call.
     */
    override fun apply(classesDir: String): Set<String> = HashSet()
}
