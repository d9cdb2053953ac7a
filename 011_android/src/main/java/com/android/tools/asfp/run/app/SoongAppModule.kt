package com.android.tools.asfp.run.app

import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.tools.asfp.debug.dap.soong.SoongModuleResolver
import com.android.tools.asfp.run.manifest.ManifestPackage
import com.android.tools.asfp.sync.SoongSyncManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.project.Project
import java.nio.file.Path

/**
 * A blueprint app module's blueprint facts together with its build facts
 * (installed device paths and the built APK's manifest).
 */
public data class SoongAppModule(
  val blueprintApplicationId: String?,
  val manifestPackage: String?,
  val installedDevicePaths: List<String>,
  val apk: ApkManifest?,
  val blueprintProcessPackage: String?,
) {
  /** Application id; the built APK's manifest wins, the blueprint value is the fallback. */
  val applicationId: String? get() = apk?.applicationId ?: blueprintApplicationId

  /** Process package: the APK's instrumentation target, then its application id, then the blueprint value. */
  val processPackage: String? get() = apk?.instrumentationTarget ?: apk?.applicationId ?: blueprintProcessPackage

  /** First installed device path ending in `.apk`. */
  val installedApkDevicePath: String? get() = installedDevicePaths.firstOrNull { it.endsWith(".apk") }

  public companion object {
    /** Reads the module's facts inside a smart read action. */
    public suspend fun readSmart(project: Project, moduleName: String, ruleType: String = "android_app"): SoongAppModule =
      withBuildFacts(smartReadAction(project) { readBlueprintFacts(project, moduleName, ruleType) }, project, moduleName)

    /** Reads the module's facts inside a blocking read action. */
    public fun read(project: Project, moduleName: String, ruleType: String = "android_app"): SoongAppModule =
      withBuildFacts(runReadAction { readBlueprintFacts(project, moduleName, ruleType) }, project, moduleName)

    /**
     * Reads blueprint facts only; the build fields stay empty here and are filled by
     * withBuildFacts. With no matching module, every blueprint field is null.
     */
    private fun readBlueprintFacts(project: Project, moduleName: String, ruleType: String): SoongAppModule {
      // When several module defs of the rule type match, only the first one is used.
      val module: BlueprintModuleDef? = ManifestPackage.moduleDefs(project, moduleName, setOf(ruleType)).firstOrNull()
      return SoongAppModule(
        blueprintApplicationId = module?.let(ManifestPackage::applicationIdOf),
        manifestPackage = module?.let(ManifestPackage::of),
        installedDevicePaths = emptyList(),
        apk = null,
        blueprintProcessPackage = module?.let(ManifestPackage::instrumentedProcessPackageOf),
      )
    }

    /**
     * This runs after the read action has returned, so installed paths and the APK manifest are
     * read outside the read lock.
     */
    private fun withBuildFacts(base: SoongAppModule, project: Project, moduleName: String): SoongAppModule {
      val installed = SoongModuleResolver.getInstance(project).moduleInfoSource.installedDevicePaths(moduleName)
      // Without sync state productOut is null, so apk stays null and applicationId falls back to
      // the blueprint value.
      val productOut = SoongSyncManager.getInstance(project).syncState?.androidProductOut
      val topApk = installed.firstOrNull { it.endsWith(".apk") }
      // builtApk drops the leading slash because resolving an absolute path would discard
      // productOut; "/system/app/Foo/Foo.apk" becomes productOut/system/app/Foo/Foo.apk.
      val manifest = topApk?.let { builtApk(productOut, it) }?.let(ApkManifest::read)
      return base.copy(installedDevicePaths = installed, apk = manifest)
    }

    /** Build artifact under the product out directory for an installed device path. */
    public fun builtApk(productOut: Path?, apkDevicePath: String): Path? =
      productOut?.resolve(apkDevicePath.removePrefix("/"))
  }
}
