package com.android.tools.asfp.run.manifest

import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.findUpNotNull
import com.android.altlang.soong.psi.index.BlueprintModuleDefFieldIndexer
import com.android.tools.asfp.debug.dap.soong.BlueprintDefaults
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import java.io.IOException
import kotlin.text.Regex
import kotlin.text.RegexOption

// Resolves a Blueprint target to its Android package (applicationId), parsed by
// regex from the manifest text on disk.
object ManifestPackage {

    // The Blueprint modules named `moduleName` whose rule type is one of `ruleTypes`.
    fun moduleDefs(
            project: Project,
            moduleName: String,
            ruleTypes: Set<String>): List<BlueprintModuleDef> {
        // Indexes are unavailable in dumb mode.
        if (DumbService.isDumb(project)) return emptyList()
        // Index hits with no enclosing module definition are dropped.
        return BlueprintModuleDefFieldIndexer.Util.getModuleDefByName(project, moduleName)
                .mapNotNull { it.findUpNotNull { el -> el as? BlueprintModuleDef } }
                .filter { it.moduleType.text in ruleTypes }
    }

    // First manifest package among the Blueprint targets of the given rule types.
    fun find(
            project: Project,
            moduleName: String,
            ruleTypes: Set<String>): String? =
            moduleDefs(project, moduleName, ruleTypes).firstNotNullOfOrNull { of(it) }

    // The `package` attribute of the rule's manifest (Android.bp `manifest`,
    // default "AndroidManifest.xml"); the rule's package_name is not used.
    fun of(moduleDef: BlueprintModuleDef): String? =
            manifestText(moduleDef)?.let { parsePackageName(it) }

    // The enclosing Blueprint module's AndroidManifest.xml, read through the VFS
    // (`manifest` DSL, else "AndroidManifest.xml").
    internal fun manifestText(moduleDef: BlueprintModuleDef): String? {
        val manifestPath = BlueprintDefaults.stringOf(moduleDef, "manifest") ?: "AndroidManifest.xml"
        val bpDir = moduleDef.containingFile?.virtualFile?.parent ?: return null
        // The manifest path resolves against the Android.bp file's directory; a missing file
        // yields null rather than an error.
        val file = bpDir.findFileByRelativePath(manifestPath) ?: return null
        if (!file.exists() || file.isDirectory) return null
        return try {
            VfsUtilCore.loadText(file)
        } catch (e: IOException) {
            null
        }
    }

    // The module's applicationId: the `package_name` DSL wins, otherwise the
    // manifest's `package`.
    fun applicationIdOf(moduleDef: BlueprintModuleDef): String? =
            BlueprintDefaults.stringOf(moduleDef, "package_name") ?: of(moduleDef)

    // The distinct custom android:process names in the module's AndroidManifest,
    // cut at the first ':' ("foo:remote" → "foo"); private processes (":xyz")
    // and "system" are skipped. Empty when the manifest declares none.
    fun customProcessNamesOf(moduleDef: BlueprintModuleDef): Set<String> =
            manifestText(moduleDef)?.let { parseCustomProcessNames(it) }.orEmpty()

    /**
     * Comments are stripped first so commented-out declarations don't count. "com.foo:bg" yields
     * "com.foo"; ":remote" cuts to "" and is dropped as empty.
     */
    fun parseCustomProcessNames(content: String): Set<String> =
            PROCESS_ATTRIBUTE.findAll(content.replace(XML_COMMENT, ""))
                    .map { it.groupValues[1].substringBefore(':').trim() }
                    .filter { it.isNotEmpty() && !it.startsWith(':') && it != "system" }
                    .toSet()

    // The package whose process the instrumentation runs in: the
    // `instrumentation_target_package` DSL, else the manifest's <instrumentation>
    // android:targetPackage, when it names a package other than the module's own;
    // otherwise the module's applicationId (explicit package_name DSL, else the
    // manifest package).
    fun instrumentedProcessPackageOf(moduleDef: BlueprintModuleDef): String? {
        // Read once so the own package and the target come from the same text.
        val manifest = manifestText(moduleDef)
        val ownPackage = manifest?.let { parsePackageName(it) }
        val target = BlueprintDefaults.stringOf(moduleDef, "instrumentation_target_package")
                ?: manifest?.let { parseInstrumentationTarget(it) }
        // A target equal to the manifest's own package means the test instruments itself, so fall
        // through; package_name, if set, then still takes precedence.
        if (target != null && target != ownPackage) return target
        return applicationIdOf(moduleDef)
    }

    fun parsePackageName(content: String): String? =
        PACKAGE_ATTRIBUTE.find(content.replace(XML_COMMENT, ""))?.groupValues?.get(1)

    fun parseInstrumentationTarget(content: String): String? =
        TARGET_PACKAGE_ATTRIBUTE.find(content.replace(XML_COMMENT, ""))?.groupValues?.get(1)

    // The package attribute lives on the <manifest> root element; require the
    // attribute to follow the opening `<manifest ` so we never match
    // `<uses-permission package="…">` or similar. Also strip comments first.
    private val XML_COMMENT = Regex("<!--.*?-->", RegexOption.DOT_MATCHES_ALL)
    /**
     * (?<=\s) requires whitespace before `package`, so `android:package=` or `xpackage=` inside
     * <manifest> is not taken; `[^>]*?` keeps the match inside the opening tag.
     */
    private val PACKAGE_ATTRIBUTE = Regex("""<manifest\s+[^>]*?(?<=\s)package\s*=\s*["']([^"']+)["']""")
    /**
     * Not tied to an element: process attributes on <application>, <activity>, <service> and the
     * rest all count.
     */
    private val PROCESS_ATTRIBUTE = Regex("""(?<=\s)android:process\s*=\s*["']([^"']+)["']""")
    /**
     * Only the first <instrumentation> element after comment stripping is read.
     */
    private val TARGET_PACKAGE_ATTRIBUTE =
            Regex("""<instrumentation\s+[^>]*?(?<=\s)android:targetPackage\s*=\s*["']([^"']+)["']""")
}

/**
 * Matched against a module's rule type text in ManifestPackage.moduleDefs.
 */
const val ANDROID_TEST_RULE_TYPE = "android_test"
const val ANDROID_APP_RULE_TYPE = "android_app"
