package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.graph.SoongModuleId
import java.nio.file.Path

/**
 * Identity and build-catalog record for one IDE module.
 *
 * Field description:
 * - name: the IDE module name.
 * - kind: the [IdeModuleKind] of the module.
 * - soongModule: the Soong module it comes from, if any.
 * - holders: the Soong modules that hold this module.
 * - sources: the module's [IdeSources].
 * - sourceRoots: the module's source roots.
 * - forHost: host vs device.
 * - hasTestRoots: whether the module has test roots.
 * - dependencies: the module's dependencies.
 * - kotlinFriends: friend module names for the Kotlin compiler.
 * - kotlinCompilerFlags / kotlinCompilerPlugins: Kotlin compiler options and compiler-plugin
 *   classpath entries.
 * - moduleDir: the module directory, if any.
 * - resourceDirs: the module's resource dirs.
 * - javaLanguageLevel: the Java language level name, if any.
 * - android: Android-only model state; null for non-Android modules. See [IdeAndroidModule].
 */
data class IdeModuleSpec(
    val name: String,
    val kind: IdeModuleKind,
    val soongModule: SoongModuleId?,
    val holders: List<SoongModuleId>,
    val sources: IdeSources,
    val sourceRoots: List<IdeSourceRoot> = emptyList(),
    val forHost: Boolean,
    val hasTestRoots: Boolean,
    val dependencies: List<IdeDependency>,
    val kotlinFriends: List<String> = emptyList(),
    val kotlinCompilerFlags: List<String> = emptyList(),
    val kotlinCompilerPlugins: List<Path> = emptyList(),
    val moduleDir: Path? = null,
    /** Resource dirs of the module. */
    val resourceDirs: List<Path> = emptyList(),
    /** The Java language level name; null when not set. */
    val javaLanguageLevel: String? = null,
    /** Android-only model state; null for every non-Android module. */
    val android: IdeAndroidModule? = null,
)
