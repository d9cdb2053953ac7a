package com.android.tools.lightbuild.internal.api.dsl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The typed part of a module's `lightbuild.yaml`: what it is (platform and type) and the optional
 * features it turns on. The rest of the file (dependencies, targets, plugin blocks) is read from
 * the raw map that [com.android.tools.lightbuild.private_.api.YamlParser.parseModule] returns beside it.
 */
@Serializable
data class ModuleConfig(
  val platform: String? = null,
  val type: String? = null,
  val group: String? = null,
  val version: String? = null,
  @SerialName("optional_features") val optionalFeatures: List<String> = emptyList(),
)
