/*
 * Describes a feature plugin as a serializable record of identity, version constraint, plugin
 * dependencies, capabilities and string-keyed source set types.
 */
package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing dependencies or source_set_types fields decode as empty collections, while every other
 * field must be present.
 */
@Serializable
data class FeatureMetadata(
  val id: String,
  val description: String,
  val version: String,
  val lumeVersion: VersionConstraint,
  val dependencies: List<PluginDependency> = emptyList(),
  @SerialName("source_set_types") val sourceSetTypes: Map<String, List<SourceSetType>> = emptyMap(),
  val capabilities: FeatureCapability,
)
