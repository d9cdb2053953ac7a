package com.android.tools.asfp.config

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import com.intellij.project.stateStore
import java.nio.file.Path

/**
 * A class representing a legacy project configuration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class LegacyProjectConfig(
  val repoRoot: String,
  val modulePaths: List<String>,
  val lunchTarget: String?,
  val nativeConfig: NativeConfig?,
  val syncConfig: SyncConfig?
)

/**
 * The legacy config file sits directly in the project base directory under this name.
 */
const val LEGACY_CONFIG_FILENAME = "asfp-config.json"

/**
 * INDENT_OUTPUT affects only writing; reading through this shared mapper is unchanged.
 */
private val jsonParser = jacksonObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)

fun legacyConfigPath(project: Project): Path =
  project.stateStore.projectBasePath.resolve(LEGACY_CONFIG_FILENAME)

fun deserializeLegacyConfig(file: VirtualFile): LegacyProjectConfig =
  deserializeLegacyConfig(file.readText())

/**
 * Attempts to deserialize the JSON text to a [LegacyProjectConfig].
 *
 * @throws RuntimeException if the JSON is invalid.
 */
fun deserializeLegacyConfig(text: String): LegacyProjectConfig =
  try {
    jsonParser.readValue(text, LegacyProjectConfig::class.java)
  } catch (e: JsonProcessingException) {
    // Jackson parse and mapping errors are rethrown as a RuntimeException, keeping the original as the
    // cause.
    throw RuntimeException("Could not deserialize malformed legacy ASfP config", e)
  }
