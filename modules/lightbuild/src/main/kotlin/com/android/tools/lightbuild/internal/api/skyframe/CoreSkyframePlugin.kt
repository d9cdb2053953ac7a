package com.android.tools.lightbuild.internal.api.skyframe

import com.android.tools.lightbuild.internal.api.plugin.SkyframePlugin
import com.android.tools.lightbuild.private_.api.plugin.PluginManager
import java.io.File

/** The build tool's own functions for a project: file states, module build configurations and configured modules. */
class CoreSkyframePlugin(private val projectDir: File, private val pluginManager: PluginManager) : SkyframePlugin {
  override fun registerFunctions(registry: SkyFunctionRegistry) {
    registry.register(SkyframeFunctionNames.FILE_STATE, FileStateFunction())
    registry.register(SkyframeFunctionNames.MODULE_BUILD_CONFIG, ModuleBuildConfigFunction(projectDir, pluginManager))
    registry.register(SkyframeFunctionNames.CONFIGURED_MODULE, ConfiguredModuleFunction())
  }
}
