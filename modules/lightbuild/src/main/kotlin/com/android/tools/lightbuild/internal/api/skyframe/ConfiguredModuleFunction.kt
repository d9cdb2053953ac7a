/*
 * Skyframe function that turns a module's build configuration into a ConfiguredModuleValue, after
 * first evaluating its module dependencies through this same function. It returns null whenever an
 * input is not computed yet, and it posts Requested and Computed trace events.
 */
package com.android.tools.lightbuild.internal.api.skyframe

import com.google.devtools.build.skyframe.SkyFunction
import com.google.devtools.build.skyframe.SkyKey
import com.google.devtools.build.skyframe.SkyValue

/** Configures a module from its build configuration and its module dependencies, which are configured first. */
class ConfiguredModuleFunction : SkyFunction {
  override fun compute(key: SkyKey, env: SkyFunction.Environment): SkyValue? {
    val moduleKey = key as ConfiguredModuleKey
    env.listener.post(SkyframeTraceEvent.Requested(moduleKey))
    val buildConfig = env.getValue(ModuleBuildConfigKey(moduleKey.modulePath)) as? ModuleBuildConfigValue ?: return null
    val dependencyKeys = buildConfig.directModuleDependencies.map { ConfiguredModuleKey(it) }
    val dependencies = env.getValuesAndExceptions(dependencyKeys)
    // Returning null lets Skyframe compute the missing values and call compute again, and the cast
    // below needs every value to be present.
    if (env.valuesMissing()) return null
    // Each dependency adds its own path followed by its transitive paths. The LinkedHashSet drops
    // repeats and keeps first-seen order, so dependency a (which depends on c) and dependency b
    // (which also depends on c) give [a, c, b].
    val transitive = dependencyKeys.flatMapTo(LinkedHashSet()) { depKey ->
      val dep = dependencies.get(depKey) as ConfiguredModuleValue
      listOf(dep.modulePath) + dep.transitiveModuleDependencies
    }
    val config = buildConfig.config
    // A missing group, version, platform or type becomes an empty string.
    return ConfiguredModuleValue(
      moduleName = buildConfig.moduleName,
      modulePath = buildConfig.modulePath,
      moduleDir = buildConfig.moduleDir,
      group = config.group ?: "",
      version = config.version ?: "",
      platform = config.platform ?: "",
      type = config.type ?: "",
      transitiveModuleDependencies = transitive,
      moduleBuildConfig = buildConfig,
    ).also { env.listener.post(SkyframeTraceEvent.Computed(moduleKey, 0, "${it.platform}/${it.type}")) }
  }
}
