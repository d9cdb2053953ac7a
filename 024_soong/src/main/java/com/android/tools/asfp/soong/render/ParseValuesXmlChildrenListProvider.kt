package com.android.tools.asfp.soong.render

import java.util.ArrayList
import java.util.function.Function

/** Creates an empty list for a missing map key. */
internal object ParseValuesXmlChildrenListProvider : Function<String, List<String>> {
    /**
     * The key is ignored; this list keeps duplicates and insertion order.
     */
    override fun apply(classesDir: String): List<String> = ArrayList()
}
