package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.graph.AndroidProjectType
import com.android.tools.asfp.soong.render.RenderPlan
import java.nio.file.Path

/**
 * One source module's IDE-side Android model, ready to render.
 */
data class IdeAndroidModule(
    val projectType: AndroidProjectType,
    /** AGP namespace; may be null. */
    val namespace: String?,
    /** `android_app` applicationId when known; null otherwise. */
    val applicationId: String?,
    /**
     * True when the source actually declares an applicationId. [applicationId]
     * may still be null; this flag only says whether a declaration exists.
     */
    val declaresApplicationId: Boolean = false,
    /**
     * The package R is generated into. Null ⇒ the per-type defaults.
     */
    val rPackageName: String? = null,
    val manifest: Path?,
    /**
     * The project's own res dirs, in priority order. May be more than one dir.
     */
    val resDirs: List<Path>,
    /**
     * Res source sets as extracted `res.zip` files.
     */
    val resZips: List<Path> = emptyList(),
    val assetDirs: List<Path>,
    /**
     * Android libs on the classpath whose res must be staged as compile-only
     * resource archives, named by their resolved id.
     */
    val resourceDependencies: List<String>,
    /** Android libraries for this module, for renderer-side exploding. */
    val aars: List<IdeAar>,
    val representative: String?,
    val usesCompose: Boolean,
    /**
     * Prebuilt non-Android library jars, one group of candidates per library.
     */
    val implJarCandidates: List<List<Path>>,
    /**
     * Bundle model and compile-only classpath for the variant/config layer.
     * Null ⇒ only the android-module projection is rendered.
     */
    val renderPlan: RenderPlan? = null,
    /** From the ground-truth per-root metadata. */
    val minSdk: Int? = null,
    val targetSdk: Int? = null,
    /**
     * True when the module's minSdk/targetSdk come from captured ground-truth
     * metadata rather than from the manifest.
     */
    val hasGroundTruthMetadata: Boolean = false,
    /** Parsed raw `AndroidManifest.xml` minSdk/targetSdk, null when the attribute/manifest is absent. */
    val manifestMinSdk: Int? = null,
    val manifestTargetSdk: Int? = null,
    /**
     * Extra res dirs beyond the primary [resDirs].
     */
    val extraResDirs: List<Path> = emptyList(),
    /**
     * `res.zip` archives for [extraResDirs].
     */
    val extraResZips: List<Path> = emptyList(),
    /**
     * True when [resDirs] is a per-top-level fan-out rather than a single
     * literal root dir.
     */
    val resDirsExpanded: Boolean = false,
    /**
     * Ordered res overlays for this primary root. Empty ⇒ the primary res is unsplit.
     */
    val orderedResOverlays: List<IdeResOverlay> = emptyList(),
)
