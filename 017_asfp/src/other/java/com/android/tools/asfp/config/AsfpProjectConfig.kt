/*
 * Maps the YAML project file kept in the project base directory to AsfpProjectConfig and back,
 * using one shared Jackson mapper. Reading passes a VirtualFile's text to the string overload,
 * which wraps mapping errors in a RuntimeException. Writing goes straight to a File. Keys missing
 * from the file take the constructor defaults.
 */
package com.android.tools.asfp.config

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.DatabindException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import com.intellij.project.stateStore
import java.io.File
import java.nio.file.Path

/**
 * A class representing a project configuration for ASfP.
 */
data class AsfpProjectConfig(
  val repo: String,
  val lunch: String,
  val directories: DirectoriesConfig = DirectoriesConfig(),
  val modules: ModulesConfig = ModulesConfig(),
  @JsonProperty("test_sources") val testSources: List<String> = emptyList(),
  @JsonProperty("other_languages") val otherLanguages: List<OtherLanguage> = emptyList(),
  @JsonProperty("build_config") val buildConfig: BuildConfig = BuildConfig()
) {
  /**
   * This value is derived rather than stored, and JsonIgnore on the getter keeps it out of the
   * written YAML.
   */
  @get:JsonIgnore
  val env: Map<String, String> get() {
    val rustEnv = when (OtherLanguage.RUST) {
      in otherLanguages -> mapOf(RUST_ENV to "1")
      else -> emptyMap()
    }
    // Map plus keeps the right-hand value when keys repeat, so a SOONG_GEN_RUST_PROJECT in
    // buildConfig.env overrides the "1" added for Rust.
    return rustEnv + buildConfig.env
  }

  companion object {
    const val RUST_ENV = "SOONG_GEN_RUST_PROJECT"
  }
}

val yamlMapper = ObjectMapper(
  YAMLFactory()
    .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
    .enable(YAMLGenerator.Feature.INDENT_ARRAYS_WITH_INDICATOR)
    .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES)
).apply {
  // KotlinModule lets Jackson call the data class constructor, so absent keys fall back to
  // parameter defaults.
  registerModule(KotlinModule.Builder().build())
  // Extra keys in the file are skipped instead of failing the read.
  disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
}

internal const val PROJECT_CONFIG_FILENAME = ".asfp-project"

internal fun projectConfigPath(project: Project): Path =
  projectConfigPath(project.stateStore.projectBasePath)

fun projectConfigPath(projectBase: Path): Path =
  projectBase.resolve(PROJECT_CONFIG_FILENAME)

// --- Project Config Support ---
fun serializeProjectConfig(config: AsfpProjectConfig, file: File): Unit =
  yamlMapper.writeValue(file, config)

fun deserializeProjectConfig(file: VirtualFile): AsfpProjectConfig =
  deserializeProjectConfig(file.readText())

fun deserializeProjectConfig(text: String): AsfpProjectConfig = try {
  yamlMapper.readValue(text, AsfpProjectConfig::class.java)
} catch (e: DatabindException) {
  // Mapping errors, such as a missing repo or lunch, are wrapped here with the original kept as
  // the cause.
  throw RuntimeException("Could not deserialize malformed ASfP project config", e)
}
