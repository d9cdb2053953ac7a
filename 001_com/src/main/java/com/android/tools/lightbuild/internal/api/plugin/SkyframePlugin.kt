package com.android.tools.lightbuild.internal.api.plugin

import com.android.tools.lightbuild.internal.api.skyframe.SkyFunctionRegistry

/**
 * Interface for plugins that contribute Skyframe functions to the build system.
 *
 * Plugins implement this interface to register custom SkyFunctions that extend Lightbuild
 * with domain-specific build logic.
 */
interface SkyframePlugin : Plugin {

  /**
   * Registers Skyframe functions contributed by this plugin.
   *
   * Registers SkyFunctions with the provided registry.
   *
   * @param registry The [SkyFunctionRegistry] to register functions with
   */
  fun registerFunctions(registry: SkyFunctionRegistry)

  /**
   * Loads extensions from configuration for this plugin.
   *
   * The plugin should parse the raw configuration and return extensions to be merged with the module.
   *
   * Returns a map of extension keys to their values. The map can be empty if the plugin
   * has nothing to contribute for this configuration, or contain multiple entries if needed.
   * By default this wraps the result of [loadExtension].
   *
   * @param rawConfig The raw configuration data as a Map
   * @return Map of extension keys to their values (empty if no extensions contributed)
   */
  fun loadExtensions(rawConfig: Map<String, Any?>): Map<String, Any> {
    // A plugin that overrides only loadExtension gets a one-entry map, and a null result becomes
    // an empty map. If a plugin overrides loadExtensions itself, loadExtension is never called by
    // this default, so both hooks need not agree.
    return loadExtension(rawConfig)?.let { mapOf(it) } ?: emptyMap()
  }

  /**
   * Loads a single extension from configuration.
   *
   * This is a convenience method for plugins that only need to contribute one extension.
   *
   * @param rawConfig The raw configuration data as a Map
   * @return Pair of (extensionKey to value) or null if nothing to contribute
   */
  fun loadExtension(rawConfig: Map<String, Any?>): Pair<String, Any>? = null
}
