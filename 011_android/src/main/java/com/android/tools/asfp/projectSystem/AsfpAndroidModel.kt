/*
 * Answers Android model queries (application ids, min and target SDK) for an IDE module. It merges
 * three sources: the effective Android spec from AsfpModuleSystem, manifest facts read live from
 * disk under the build top, and a platform API level from the module SDK, the project SDK or Soong
 * variables. Each getter recomputes on every access.
 */
package com.android.tools.asfp.projectSystem

import com.android.sdklib.AndroidVersion
import com.android.tools.asfp.project.getAndroidBuildTopPathOrNull
import com.android.tools.asfp.project.getAsfpConfig
import com.android.tools.asfp.sdk.SoongVariables
import com.android.tools.asfp.soong.graph.AndroidProjectType
import com.android.tools.asfp.soong.permodule.IdeAndroidModule
import com.android.tools.asfp.sync.PerModuleProjectState
import com.android.tools.idea.model.AndroidModel
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.lint.detector.api.Desugaring
import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ProjectRootManager
import org.jetbrains.android.sdk.AndroidSdkAdditionalData

/** [AndroidModel] for an ASFP [IdeAndroidModule]. */
internal class AsfpAndroidModel(private val module: Module) : AndroidModel {
  override val applicationId: String
    get() {
      val android = AsfpModuleSystem.resolveEffectiveAndroidSpec(module)
      // Non-app modules and unresolved specs report the sentinel id, which allApplicationIds then
      // filters out.
      if (android?.projectType != AndroidProjectType.APP) return "uninitialized.application.id"
      // A blank declared id falls back to the module system's package name, then to the sentinel.
      return android.applicationId?.takeIf { it.isNotBlank() }
        ?: ProjectSystemUtil.getModuleSystem(module).getPackageName()
        ?: "uninitialized.application.id"
    }

  /**
   * Empty when applicationId is the sentinel, otherwise a single-element set.
   */
  override val allApplicationIds: Set<String>
    get() =
      applicationId.takeIf { it != "uninitialized.application.id" }?.let { setOf(it) }.orEmpty()

  override fun overridesManifestPackage(): Boolean {
    // Only app modules that declare their own application id count as overriding the manifest
    // package.
    val android = AsfpModuleSystem.resolveEffectiveAndroidSpec(module) ?: return false
    return android.projectType == AndroidProjectType.APP && android.declaresApplicationId
  }

  override val minSdkVersion: AndroidVersion
    get() {
      val android = AsfpModuleSystem.resolveEffectiveAndroidSpec(module)
      val platformApi = defaultPlatformApiLevel()
      val liveFacts = readLiveManifestFacts(android)
      // With ground-truth metadata the manifest can only raise the minimum: a spec minSdk of 21
      // and a live manifest value of 24 give 24, while a manifest value of 19 keeps 21. Without
      // that metadata, the spec value wins, then the live manifest, then the recorded manifest,
      // then the platform level.
      val min =
        if (android?.hasGroundTruthMetadata == true) {
          val authoritativeMin = android.minSdk ?: platformApi
          val manifestMin = validSdk(liveFacts?.minSdk) ?: validSdk(android.manifestMinSdk)
          maxOf(authoritativeMin, manifestMin ?: authoritativeMin)
        } else {
          android?.minSdk
            ?: validSdk(liveFacts?.minSdk)
            ?: validSdk(android?.manifestMinSdk)
            ?: platformApi
        }
      return AndroidVersion(min, null)
    }

  override val runtimeMinSdkVersion: AndroidVersion
    get() = minSdkVersion

  override val targetSdkVersion: AndroidVersion
    get() {
      val android = AsfpModuleSystem.resolveEffectiveAndroidSpec(module)
      val platformApi = defaultPlatformApiLevel()
      val liveFacts = readLiveManifestFacts(android)
      val target =
        if (android?.hasGroundTruthMetadata == true) {
          validSdk(liveFacts?.targetSdk)
            ?: validSdk(android.manifestTargetSdk)
            ?: android.targetSdk
            ?: platformApi
        } else {
          android?.targetSdk
            ?: validSdk(liveFacts?.targetSdk)
            ?: validSdk(android?.manifestTargetSdk)
            ?: platformApi
        }
      return AndroidVersion(target, null)
    }

  /**
   * Null values and levels outside 1..9998 become null, so such manifest values fall through to
   * the next candidate in the chains above.
   */
  private fun validSdk(level: Int?): Int? = level?.takeIf { it in 1..9998 }

  /**
   * Yields null without a manifest or a build top; the manifest path is resolved against the build
   * top.
   */
  private fun readLiveManifestFacts(android: IdeAndroidModule?) =
    android?.manifest?.let { manifest ->
      val buildTop = module.project.getAndroidBuildTopPathOrNull() ?: return@let null
      AsfpPackageIndex.getInstance(module.project).getOrReadManifestFacts(buildTop.resolve(manifest))
    }

  /**
   * Parses a build target hash such as "android-34.0" into 34; unparsable or non-positive results
   * yield null.
   */
  private fun apiLevelFromSdk(sdk: Sdk?): Int? =
    sdk
      ?.let { AndroidSdkAdditionalData.from(it)?.buildTargetHashString }
      ?.removePrefix("android-")
      ?.substringBefore('.')
      ?.toIntOrNull()
      ?.takeIf { it > 0 }

  /**
   * Tries the module SDK (skipped once the module is disposed), then the project SDK, then Soong
   * variables; with no build top it returns the Soong default level.
   */
  private fun defaultPlatformApiLevel(): Int {
    apiLevelFromSdk(if (!module.isDisposed) ModuleRootManager.getInstance(module).sdk else null)?.let {
      return it
    }
    apiLevelFromSdk(ProjectRootManager.getInstance(module.project).projectSdk)?.let { return it }

    val buildTop = module.project.getAndroidBuildTopPathOrNull() ?: return SoongVariables.DEFAULT_API_LEVEL
    // Failures reading the config become null, so resolution still proceeds.
    val lunch = runCatching { module.project.getAsfpConfig()?.lunch }.getOrNull()
    val analysisOutDir =
      PerModuleProjectState.getInstance(module.project).result?.outDir
        ?: runCatching { module.project.getAsfpConfig()?.resolveOutDir(buildTop) }.getOrNull()
    return SoongVariables.getCachedOrResolveSdkInfo(buildTop, lunch, analysisOutDir).apiLevel
  }

  /**
   * Fixed values: every module reports as debuggable with no desugaring.
   */
  override val isDebuggable: Boolean = true

  override val desugaring: Set<Desugaring> = emptySet()
}
