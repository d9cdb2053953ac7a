package com.android.tools.lightbuild.internal.api.skyframe

import com.android.tools.lightbuild.internal.api.dsl.ModuleConfig
import com.android.tools.lightbuild.internal.api.plugin.PluginExtensionContainer
import com.google.devtools.build.skyframe.SkyValue
import java.io.File

/** SkyValue representing the build configuration of a module. */
data class ModuleBuildConfigValue(
  /** Name of the module. */
  val moduleName: String,

  /** Path of the module within the project. */
  val modulePath: String,

  /** File-system directory of the module. */
  val moduleDir: File,

  /** Parsed module configuration. */
  val config: ModuleConfig,

  /** Raw configuration values of the module. */
  val rawConfig: Map<String, Any>,

  /** Resolved module descriptor, if any. */
  val resolvedModule: Any?,

  /** Paths of the module's direct module dependencies. */
  val directModuleDependencies: List<String>,

  /** Per-plugin extension values. */
  val extensions: PluginExtensionContainer = PluginExtensionContainer.EMPTY,
) : SkyValue
