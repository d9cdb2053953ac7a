package com.android.tools.asfp.soong.render

import java.util.ArrayList
import java.util.function.Function

/** Creates an empty list for a missing map key. */
internal object ParseValuesXmlInnerListProvider : Function<String, List<String>> {
    /**
     * The key is ignored; unlike the set providers, this list keeps duplicates.
     */
    override fun apply(classesDir: String): List<String> = ArrayList()
}
