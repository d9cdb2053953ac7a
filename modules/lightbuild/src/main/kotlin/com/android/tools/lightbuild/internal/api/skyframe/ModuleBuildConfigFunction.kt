/*
 * Skyframe function that reads a module's lightbuild.yaml, resolves its plugins with PluginManager
 * and folds the extensions of the applied SkyframePlugins into one container. The file is
 * requested through a FileStateKey, so the value depends on that file's state. Every failure is
 * thrown as a persistent LightbuildSkyFunctionException that carries a message for the user.
 */
package com.android.tools.lightbuild.internal.api.skyframe

import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.android.tools.lightbuild.internal.api.plugin.PluginExtensionContainer
import com.android.tools.lightbuild.internal.api.plugin.SkyframePlugin
import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.android.tools.lightbuild.private_.api.YamlParser
import com.android.tools.lightbuild.private_.api.plugin.PluginManager
import com.google.devtools.build.skyframe.SkyFunction
import com.google.devtools.build.skyframe.SkyKey
import com.google.devtools.build.skyframe.SkyValue
import java.io.File

/**
 * Reads a module's `lightbuild.yaml` (tracked through its file state), applies its plugins and
 * collects the extensions they load from it.
 */
class ModuleBuildConfigFunction(private val projectDir: File, private val pluginManager: PluginManager) : SkyFunction {
  override fun compute(key: SkyKey, env: SkyFunction.Environment): SkyValue? {
    val configKey = key as ModuleBuildConfigKey
    // A module path such as ":libs:common" maps to projectDir/libs/common.
    val moduleDir = File(projectDir, LumePaths.toFileSystemPath(configKey.modulePath))
    val file = File(moduleDir, "lightbuild.yaml")
    // Null means the file state has not been computed yet, and Skyframe calls compute again once
    // it has.
    val state = env.getValue(FileStateKey(file.absolutePath)) as? FileStateValue ?: return null
    if (!state.exists) fail("Module ${configKey.modulePath} has no ${file.path}")
    val reporter = DefaultProblemReporter()
    // A null parse result fails the module, with the reporter's collected problems joined by "; "
    // as the message.
    val (config, raw) = YamlParser.parseModule(file, reporter) ?: fail(reporter.problems.joinToString("; ") { it.second })
    val resolved = pluginManager.resolveModule(moduleDir.toPath(), config, raw)
    // An error reported while parsing fails the module even when parsing still returned a config,
    // and so does a null resolution.
    if (resolved == null || reporter.hasErrors) fail("Cannot configure module ${configKey.modulePath}: ${reporter.problems.joinToString("; ") { it.second }}")
    // Only applied plugins that are SkyframePlugins contribute, and each one loads its extensions
    // from the raw map. Maps are combined with +, so on a repeated key the later plugin's entry
    // wins.
    val extensions = resolved.appliedPlugins.mapNotNull { it.plugin as? SkyframePlugin }.fold(PluginExtensionContainer.EMPTY) { acc, plugin ->
      acc + plugin.loadExtensions(raw)
    }
    // moduleName is the folder's own name ("common"), while modulePath keeps the full name without
    // a leading ':' ("libs:common").
    return ModuleBuildConfigValue(
      moduleName = moduleDir.name,
      modulePath = LumePaths.normalizeModuleName(configKey.modulePath),
      moduleDir = moduleDir,
      config = config,
      rawConfig = raw,
      resolvedModule = resolved,
      directModuleDependencies = resolved.localModuleDependencies,
      extensions = extensions,
    )
  }

  /**
   * Returns Nothing, so the elvis and if branches above end here.
   */
  private fun fail(message: String): Nothing = throw LightbuildSkyFunctionException(LightbuildEvaluationException(message))
}
