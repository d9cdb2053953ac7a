package com.android.tools.asfp.soong.graph

import java.nio.file.Path

/**
 * A single Soong build module.
 *
 * It carries the core index fields (`id`, `paths`, `type`, `kind`, `isTest`)
 * together with the Android/Kotlin/Compose classification signals of the module.
 */
data class SoongModule(
    val id: SoongModuleId,
    /** On-disk locations of this module's `.bp` declaration(s). */
    val paths: List<Path>,
    /** Soong module type, e.g. `android_library`. */
    val type: String,
    val kind: ModuleKind,
    val isTest: Boolean,
    /** True for synthesized modules (no on-disk `.bp` definition). */
    val isSynthetic: Boolean,

    // ── Index ───────────────────────────────────────────────────────────────
    val sources: SourceSet,
    val outputs: Outputs,
    val deps: List<Dependency>,
    val staticLibs: List<SoongModuleId>,
    val jarjarRules: List<Path>,
    val plugins: List<SoongModuleId>,
    /** Test-associate peers. */
    val associates: List<SoongModuleId>,
    /** Kotlin compiler flags. */
    val kotlincFlags: List<String> = emptyList(),
    /** Declared java compiler flags (`javacflags`). */
    val javacFlags: List<String> = emptyList(),
    /** Static-lib names Soong couldn't resolve to a known module. */
    val unresolvedStaticLibs: List<String> = emptyList(),
    /** Overrides the module's header jar. */
    val headerJarOverride: SoongModuleId? = null,

    // ── Identity ────────────────────────────────────────────────────────────
    /** `package_name` → the generated `R` class package (only when declared). */
    val packageName: String? = null,
    /** `applicationId` of the module. */
    val applicationId: String? = null,
    /** Declared `r_package_name`. */
    val rPackageName: String? = null,

    // ── Declaration sources ─────────────────────────────────────────────────
    /** The aconfig declaration sources. */
    val aconfig: AconfigInfo? = null,
    /** The aidl declaration sources. */
    val aidl: AidlInfo? = null,

    // ── Library transitivity ────────────────────────────────────────────
    /** Static libs exported to this module's consumers. */
    val exportedStaticLibs: List<SoongModuleId> = emptyList(),

    /** Whether this module exports its static libs; defaults to `true`. */
    val exportsStaticLibs: Boolean = true,

    // ── Android optional build inputs ───────────────────────────────────────
    /** Declared `min_sdk_version`. */
    val minSdkVersion: String? = null,
    /** Declared `target_sdk_version`. */
    val targetSdkVersion: String? = null,

    // ── Classification ──────────────────────────────────────────────────────
    /** Whether this is an Android module. */
    val isAndroid: Boolean? = null,

    /** Android project type, if known. */
    val androidProjectType: AndroidProjectType? = null,
    /** whether this module has Kotlin sources. */
    val hasKotlin: Boolean? = null,
    /** Jars of the Kotlin compiler plugins this module uses. */
    val kotlinPluginJars: List<Path> = emptyList(),
    /** whether this module uses the Compose compiler plugin. */
    val usesCompose: Boolean? = null,

    /** True when ground-truth metadata exists for this module. */
    val hasGroundTruthMetadata: Boolean = false,
) {
    /** First on-disk path, or null for synthetic (no on-disk `.bp`) modules. */
    val path: Path? get() = paths.firstOrNull()

    /**
     * Recomputed from `jarjarRules` on every read rather than stored, so it always agrees with
     * that list, including after `copy`. Being declared in the class body, it is left out of the
     * data class's generated `equals`, `hashCode`, `toString` and `copy`. Any non-empty list
     * counts, even one that repeats the same path, while an empty list gives false. For example,
     * two entries naming the same rules file give true, and a module built with the default empty
     * list gives false.
     */
    val hasJarjarRules: Boolean get() = jarjarRules.isNotEmpty()
}
