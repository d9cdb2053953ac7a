package com.android.tools.asfp.run.nativetest

import com.intellij.openapi.util.JDOMUtil
import org.jdom.Element

/** A Tradefed module configuration: its target preparers and its tests. */
internal data class TradefedModuleConfiguration(
    val preparers: List<TradefedObject>,
    val tests: List<TradefedObject>,
) {
    companion object {
        /**
         * Reads each element's `class` and its `option` name/value pairs. Elements without a
         * class and options without a name are skipped; a missing value reads as empty.
         */
        fun parse(xml: String): TradefedModuleConfiguration {
            val root: Element = JDOMUtil.load(xml)
            // Only direct children of the root are read, so nested elements are ignored. Document
            // order is kept.
            fun objects(tag: String): List<TradefedObject> = root.getChildren(tag).mapNotNull { element ->
                val className = element.getAttributeValue(CLASS) ?: return@mapNotNull null
                TradefedObject(
                    className,
                    element.getChildren(OPTION).mapNotNull { option ->
                        val name = option.getAttributeValue(NAME) ?: return@mapNotNull null
                        // An absent value and an empty one read the same.
                        name to (option.getAttributeValue(VALUE) ?: "")
                    },
                )
            }
            // Preparers keep file order, which the teardown mirrors.
            return TradefedModuleConfiguration(objects(TARGET_PREPARER), objects(TEST))
        }

        private const val TARGET_PREPARER = "target_preparer"
        private const val TEST = "test"
        private const val OPTION = "option"
        private const val CLASS = "class"
        private const val NAME = "name"
        private const val VALUE = "value"
    }
}
