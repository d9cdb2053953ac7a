/*
 * Turns a parsed module file into a ResolvedModule by checking its platform and type, naming it
 * from its path, collecting its dependencies through YamlParser with the plugins' extractors, and
 * reading its android block. It then lays out the targets and lists the local modules it refers
 * to. Each problem goes to the reporter, and the module is then dropped (null) rather than
 * half-built.
 */
package com.android.tools.lightbuild.private_.api.plugin

import com.android.tools.lightbuild.internal.api.AppliedPlugin
import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.dsl.ModuleConfig
import com.android.tools.lightbuild.internal.api.dsl.VersionCatalogConfig
import com.android.tools.lightbuild.internal.api.plugin.DependencyExtractor
import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.android.tools.lightbuild.private_.api.ResolvedAndroidConfig
import com.android.tools.lightbuild.private_.api.ResolvedModule
import com.android.tools.lightbuild.private_.api.ResolvedTarget
import com.android.tools.lightbuild.private_.api.YamlParser
import java.nio.file.Path

/**
 * Lays out a module's targets. A module may list its targets (`targets: [main, test]`); otherwise
 * its platform and type give them: an android application builds an apk from "main", an android
 * library an aar, anything else a jar, each with its test source sets. Outputs go to
 * `build/outputs/<target>/`, classes to `build/intermediates/<target>/classes`.
 */
internal object ModuleResolver {
  /**
   * Every null return comes right after an InvalidConfiguration error, so callers need not report
   * again. The location always names moduleDir/lightbuild.yaml.
   */
  fun resolve(
    projectDir: Path,
    moduleDir: Path,
    config: ModuleConfig,
    rawConfig: Map<String, Any>,
    versionCatalog: VersionCatalogConfig?,
    appliedPlugins: List<AppliedPlugin>,
    reporter: ProblemReporter,
  ): ResolvedModule? {
    val location = ProblemLocation(moduleDir.resolve("lightbuild.yaml").toFile())
    // Only a missing platform or type stops here; the value is not checked for blanks or known
    // names.
    val platform = config.platform ?: return null.also { reporter.report("InvalidConfiguration", Severity.ERROR, "Module has no 'platform'", location = location) }
    val type = config.type ?: return null.also { reporter.report("InvalidConfiguration", Severity.ERROR, "Module has no 'type'", location = location) }
    // The module path relative to the project, joined with ':'. For example, /p/libs/core under /p
    // gives "libs:core". When relativize throws or gives empty text (a module at the project
    // root), the folder's own name is used.
    val name = runCatching { projectDir.relativize(moduleDir).joinToString(":") }.getOrNull()?.ifEmpty { null } ?: moduleDir.fileName.toString()
    // Plugins that implement DependencyExtractor add dependencies here and are kept on the
    // ResolvedModule too.
    val extractors = appliedPlugins.mapNotNull { it.plugin as? DependencyExtractor }
    val dependencies = try {
      // Malformed entries, unknown catalog aliases and bad coordinates surface as
      // IllegalStateException, which makes the whole module fail.
      YamlParser.extractAllDependencies(rawConfig, extractors, versionCatalog)
    } catch (e: IllegalStateException) {
      reporter.report("InvalidConfiguration", Severity.ERROR, e.message ?: "Invalid dependencies", e, location)
      return null
    }
    // Only android modules read the android block; a missing namespace drops the module.
    val android = if (platform == "android") androidConfig(rawConfig, reporter, location) ?: return null else null
    val output = when {
      platform == "android" && type == "application" -> "apk"
      platform == "android" && type == "library" -> "aar"
      else -> "jar"
    }
    // An android "test" module builds only main. Other android modules get main, test and
    // androidTest, and the rest get main and test.
    val defaultTargets = when {
      platform == "android" && type == "test" -> listOf("main")
      platform == "android" -> listOf("main", "test", "androidTest")
      else -> listOf("main", "test")
    }
    // An explicit 'targets' list wins, with each element turned to text. Anything that is not a
    // list falls back to the defaults.
    val targetNames = (rawConfig["targets"] as? List<*>)?.map { it.toString() } ?: defaultTargets
    val build = moduleDir.resolve("build")
    val targets = targetNames.map { target ->
      val isTest = target != "main" && target != "testFixtures" || type == "test"
      ResolvedTarget(
        targetName = target,
        config = ResolvedTarget.TargetConfig(isTest),
        intermediates = listOf(ResolvedTarget.Intermediate("classes", listOf(build.resolve("intermediates/$target/classes")))),
        qualifiedArtifactName = "$name:$target",
        absoluteOutputFile = if (target == "main") build.resolve("outputs/$target/${LumePaths.getSafeArtifactName(moduleDir.fileName.toString())}.$output") else null,
        outputName = if (target == "main") output else null,
        packagingProfile = android?.packagingProfiles?.keys?.firstOrNull()?.takeIf { target == "main" },
      )
    }
    // Every dependency id of every source set goes through extractModuleReference. Ids it maps to
    // null are dropped and repeats are removed.
    val localModules = dependencies.values.flatten().mapNotNull { LumePaths.extractModuleReference(it.id) }.distinct()
    return ResolvedModule(name, moduleDir, config, rawConfig, targets, localModules, android, appliedPlugins, extractors)
  }

  private fun androidConfig(raw: Map<String, Any>, reporter: ProblemReporter, location: ProblemLocation): ResolvedAndroidConfig? {
    // A missing or non-map android block leaves namespace null, which gives the same error.
    val android = raw["android"] as? Map<*, *>
    val namespace = android?.get("namespace")?.toString()
    if (namespace == null) {
      reporter.report("InvalidConfiguration", Severity.ERROR, "An android module needs 'android.namespace'", location = location)
      return null
    }
    // The applicationId falls back to the namespace.
    val applicationId = android["applicationId"]?.toString() ?: namespace
    // A profile is signed only when its 'signed' value is the boolean true; text such as "true" or
    // a non-map value gives unsigned, and no suffix is set.
    val profiles = (android["packaging"] as? Map<*, *>).orEmpty().map { (key, value) ->
      val profile = key.toString()
      profile to ResolvedAndroidConfig.PackagingProfile(profile, (value as? Map<*, *>)?.get("signed") == true)
    }.toMap()
    // The defaults are testApplicationId "<applicationId>.test" (com.example.app gives
    // com.example.app.test), compileSdk 34 and minSdk 24. Non-numeric SDK values also fall back.
    return ResolvedAndroidConfig(
      namespace = namespace,
      applicationId = applicationId,
      testApplicationId = android["testApplicationId"]?.toString() ?: "$applicationId.test",
      compileSdk = android["compileSdk"]?.toString()?.toIntOrNull() ?: 34,
      minSdk = android["minSdk"]?.toString()?.toIntOrNull() ?: 24,
      packagingProfiles = profiles,
    )
  }
}
