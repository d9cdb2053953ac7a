package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.AppliedPlugin
import com.android.tools.lightbuild.internal.api.dsl.ModuleConfig
import com.android.tools.lightbuild.internal.api.plugin.DependencyExtractor
import java.nio.file.Path

/** A module read from its `lightbuild.yaml`, with its plugins applied and its targets laid out. */
data class ResolvedModule(
  val name: String,
  val modulePath: Path,
  val config: ModuleConfig,
  val rawConfig: Map<String, Any>,
  val resolvedTargets: List<ResolvedTarget>,
  val localModuleDependencies: List<String>,
  val androidConfig: ResolvedAndroidConfig? = null,
  val appliedPlugins: List<AppliedPlugin> = emptyList(),
  val dependencyExtractors: List<DependencyExtractor> = emptyList(),
)

/** A target of a module: a source set and what building it produces. */
data class ResolvedTarget(
  val targetName: String,
  val config: TargetConfig,
  val intermediates: List<Intermediate>,
  val qualifiedArtifactName: String,
  val absoluteOutputFile: Path?,
  val outputName: String?,
  val packagingProfile: String? = null,
) {
  data class TargetConfig(val isTest: Boolean)

  /** Files a target makes on the way, such as its "classes" folders. */
  data class Intermediate(val name: String, val paths: List<Path>)
}

/** The `android` block of a module, with its defaults filled in. */
data class ResolvedAndroidConfig(
  val namespace: String,
  val applicationId: String,
  val testApplicationId: String,
  val compileSdk: Int,
  val minSdk: Int,
  val packagingProfiles: Map<String, PackagingProfile> = emptyMap(),
) {
  /** The platform the module compiles against, as the SDK names it ("android-34"). */
  val sdkTargetHashString: String get() = "android-$compileSdk"

  data class PackagingProfile(val name: String, val isSigned: Boolean, val applicationIdSuffix: String? = null)
}
