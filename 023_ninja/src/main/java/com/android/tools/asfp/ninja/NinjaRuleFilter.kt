package com.android.tools.asfp.ninja

import kotlin.jvm.JvmField

/**
 * Only the two rule predicates must be implemented; every extract method falls back to the Soong
 * encoding unless overridden.
 */
interface NinjaRuleFilter {
    fun isCompileRule(ruleName: String): Boolean
    fun isRawFileCopyRule(ruleName: String): Boolean

    // extractModule derives the Soong module name from the build-edge output path
    // (typically the value of `$out`). The default delegates to the Soong encoding.
    fun extractModule(output: String, localBindings: Map<String, String>): String =
        SoongNinjaRuleFilter.extractModule(output, localBindings)

    // extractModuleType derives the module type from the build-edge output.
    // The default delegates to the Soong encoding.
    fun extractModuleType(output: String, localBindings: Map<String, String>): String =
        SoongNinjaRuleFilter.extractModuleType(output, localBindings)

    // extractVariant derives the build variant from the build-edge output.
    // The default delegates to the Soong encoding.
    fun extractVariant(output: String, localBindings: Map<String, String>): String =
        SoongNinjaRuleFilter.extractVariant(output, localBindings)

    // extractModuleDir returns the directory of a Soong module.
    // The default delegates to the Soong encoding.
    fun extractModuleDir(output: String, localBindings: Map<String, String>): String =
        SoongNinjaRuleFilter.extractModuleDir(output, localBindings)

    companion object {
        // JvmField exposes this as a static field, so Java reads NinjaRuleFilter.SOONG_DEFAULT
        // without going through Companion.
        @JvmField val SOONG_DEFAULT: NinjaRuleFilter = SoongNinjaRuleFilter
    }
}
