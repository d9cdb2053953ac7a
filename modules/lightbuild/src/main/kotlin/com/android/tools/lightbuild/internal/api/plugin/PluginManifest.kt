package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/**
 * A `META-INF/lightbuild/plugin.yaml`: a platform plugin, or a feature plugin that modules turn on
 * by id in `optional_features`.
 * ```yaml
 * plugin:
 *   id: android
 *   capabilities:
 *     platform: android
 *     types:
 *       - application: { implementationClass: com.example.AppPlugin }
 * ```
 */
@Serializable
data class PluginManifest(val plugin: PluginMetadata? = null, val feature: FeatureMetadata? = null)

@Serializable
data class PluginMetadata(
  val id: String,
  val description: String = "",
  val version: String = "",
  val capabilities: PlatformCapability,
)

/** The platform a plugin serves and, per module type, the class that implements it. */
@Serializable
data class PlatformCapability(val platform: String, val types: List<Map<String, CapabilityType>> = emptyList())

@Serializable
open class CapabilityType(val implementationClass: String, val options: Map<String, String> = emptyMap()) {
  override fun toString() = implementationClass
}

/** A feature plugin's implementations by type; "default" is the one applied. */
@Serializable
data class FeatureCapability(val types: Map<String, FeatureCapabilityType> = emptyMap())

@Serializable
class FeatureCapabilityType(val implementationClass: String, val options: Map<String, String> = emptyMap())

@Serializable
data class PluginDependency(val id: String, val version: String? = null)

/** A source set that a feature adds, and whether it holds tests. */
@Serializable
data class SourceSetType(val name: String, val test: Boolean = false)

typealias VersionConstraint = org.melrator.core.dependencies.model.VersionConstraint
