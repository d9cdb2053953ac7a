/*
 * Turns each named module definition of the project's Blueprint files into a
 * BlueprintModuleSummary paired with its file, and answers lookups by file, name or rule type.
 * extractModuleSummary reads the definition's property map, and summaries drops every definition
 * it returns null for. getAllSummaries rebuilds the summaries from every file BlueprintFiles.all
 * gives on each call, and the name and rule-type lookups filter that full list, so their cost
 * grows with the whole project.
 */
package com.android.altlang.soong.psi.index

import com.android.altlang.soong.psi.BlueprintBoolLiteral
import com.android.altlang.soong.psi.BlueprintExpr
import com.android.altlang.soong.psi.BlueprintMapExpr
import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.getValueExpr
import com.android.altlang.soong.psi.ext.list
import com.android.altlang.soong.psi.ext.nameValue
import com.android.altlang.soong.psi.ext.string
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Summaries of the project's module definitions, by file, name and rule type. */
class BlueprintModuleSummaryIndex {
  object Util {
    /** The index of module names, by the Android.bp file declaring them. */
    val INDEX_ID: com.intellij.util.indexing.ID<String, Void> =
      com.intellij.util.indexing.ID("blueprint.module.summary") { project -> getAllSummaries(project).groupBy({ it.file }, { it.summary.name }) }

    /**
     * Files whose virtualFile is null contribute no summaries, since each summary is paired with
     * its file.
     */
    fun getAllSummaries(project: Project): List<IndexedBlueprintModule> =
      BlueprintFiles.all(project).flatMap { file -> file.virtualFile?.let { summaries(it, file.moduleDefs) }.orEmpty() }

    fun getSummariesInFile(project: Project, file: VirtualFile): List<IndexedBlueprintModule> =
      BlueprintFiles.of(project, file)?.let { summaries(file, it.moduleDefs) }.orEmpty()

    fun getSummariesByName(project: Project, name: String): List<IndexedBlueprintModule> =
      getAllSummaries(project).filter { it.summary.name == name }

    fun getSummariesByRuleTypes(project: Project, ruleTypes: Set<String>): List<IndexedBlueprintModule> =
      getAllSummaries(project).filter { it.summary.ruleType in ruleTypes }

    /**
     * A null from extractModuleSummary, a module without a name, is dropped here, so callers never
     * see nameless modules.
     */
    private fun summaries(file: VirtualFile, defs: List<BlueprintModuleDef>) =
      defs.mapNotNull { def -> extractModuleSummary(def)?.let { IndexedBlueprintModule(file, it) } }
  }

  companion object {
    /** The summary of [moduleDef]; null for a module without a name. */
    fun extractModuleSummary(moduleDef: BlueprintModuleDef): BlueprintModuleSummary? {
      val name = moduleDef.nameValue ?: return null
      val map = moduleDef.map
      // Only a literal `true` or `false` counts; a missing key or any other expression, such as a
      // variable reference, gives null, kept as "not set".
      fun bool(expr: BlueprintExpr?) = (expr as? BlueprintBoolLiteral)?.value
      // A list value's string literals in order; non-string entries are skipped, and a missing key
      // or a value whose `list` is null gives an empty list.
      fun strings(key: String) = map.getValueExpr(key)?.list?.exprList.orEmpty().mapNotNull { it.string?.value }
      fun nested(vararg keys: String): BlueprintExpr? {
        var current: BlueprintMapExpr = map
        // Every key but the last must name a nested map: for ("target", "host", "enabled") the
        // walk goes map, target, host, then reads enabled; a missing or non-map step gives null.
        for (key in keys.dropLast(1)) current = current.getValueExpr(key) as? BlueprintMapExpr ?: return null
        return current.getValueExpr(keys.last())
      }
      // The nullable fields stay null when unset, but vendorOrProprietary is true only when
      // `vendor` or `proprietary` is literally true, and productSpecific only when
      // product_specific is, so absent values there become false.
      return BlueprintModuleSummary(
        name = name,
        ruleType = moduleDef.moduleType.text,
        textOffset = moduleDef.textOffset,
        defaults = strings("defaults"),
        configModuleType = map.getValueExpr("module_type")?.string?.value,
        hostSupported = bool(map.getValueExpr("host_supported")),
        deviceSupported = bool(map.getValueExpr("device_supported")),
        enabled = bool(map.getValueExpr("enabled")),
        targetAndroidEnabled = bool(nested("target", "android", "enabled")),
        targetHostEnabled = bool(nested("target", "host", "enabled")),
        testPerSrc = bool(map.getValueExpr("test_per_src")),
        vendorOrProprietary = bool(map.getValueExpr("vendor")) == true || bool(map.getValueExpr("proprietary")) == true,
        productSpecific = bool(map.getValueExpr("product_specific")) == true,
        sharedLibs = strings("shared_libs"),
        symlinks = strings("symlinks"),
        testSuites = strings("test_suites"),
        testConfig = map.getValueExpr("test_config")?.string?.value,
        autoTestConfig = bool(map.getValueExpr("auto_gen_config")),
        unitTest = bool(nested("test_options", "unit_test")),
      )
    }
  }
}
