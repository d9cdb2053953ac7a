package com.android.tools.lightbuild.internal.api.skyframe

import com.android.tools.lightbuild.internal.api.plugin.PluginExtensionContainer
import com.google.devtools.build.skyframe.SkyValue
import java.io.File

/**
 * Represents a configured lightbuild module, including its resolved dependencies.
 *
 * This is the cached result of module configuration. It contains the module's
 * metadata and its dependencies.
 *
 * @property moduleName The name of the module (e.g., "common")
 * @property modulePath The module path (e.g., "libs:common")
 * @property moduleDir The base directory of the module
 * @property group The group ID of the module (e.g., "com.example")
 * @property version The version of the module (e.g., "1.0.0")
 * @property platform The platform of the module (e.g., "jvm")
 * @property type The type of the module (e.g., "module", "binary")
 * @property targets Map of target name to configured target value
 * @property directModuleDependencies List of direct module dependency paths
 * @property transitiveModuleDependencies Set of all transitive dependency module paths
 * @property moduleBuildConfig The raw module configuration data
 * @property extensions Plugin-contributed build extensions from [moduleBuildConfig]
 */
data class ConfiguredModuleValue(
  val moduleName: String,
  val modulePath: String,
  val moduleDir: File,
  val group: String,
  val version: String,
  val platform: String,
  val type: String,
  val targets: Map<String, ConfiguredTargetValue> = emptyMap(),
  val directModuleDependencies: List<String> = moduleBuildConfig.directModuleDependencies,
  val transitiveModuleDependencies: Set<String> = emptySet<String>(),
  val moduleBuildConfig: ModuleBuildConfigValue,
  val extensions: PluginExtensionContainer = moduleBuildConfig.extensions
) : SkyValue
