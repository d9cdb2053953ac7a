/*
 * Locates, writes and reads the project config as YAML in a dot-file under the project base
 * directory. One shared Jackson mapper serves both directions, so its settings shape both the
 * written file and what parsing accepts. Jackson parse errors surface as MalformedConfigException.
 */
package com.android.tools.asfp.config

import com.fasterxml.jackson.core.JsonProcessingException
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

const val PROJECT_CONFIG_FILENAME = ".asfp-project"

val yamlMapper: ObjectMapper =
    ObjectMapper(
        YAMLFactory()
            // Disable document start marker
            .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
            // Indent arrays with dash indicator
            .enable(YAMLGenerator.Feature.INDENT_ARRAYS_WITH_INDICATOR)
            // Omit quotes around strings that don't need it
            .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES)
    ).apply {
        // Lets Jackson build Kotlin classes through their constructors, including default
        // parameter values.
        registerModule(KotlinModule.Builder().build())
        // Keys that the config class doesn't declare are skipped instead of failing the read.
        disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    }

fun projectConfigPath(project: Project): Path =
    projectConfigPath(project.stateStore.projectBasePath)

/**
 * Example: base /work/app resolves to /work/app/.asfp-project.
 */
fun projectConfigPath(projectBase: Path): Path = projectBase.resolve(PROJECT_CONFIG_FILENAME)

fun serializeProjectConfig(config: AsfpProjectConfig, file: File) {

    yamlMapper.writeValue(file, config)
}

fun deserializeProjectConfig(file: VirtualFile): AsfpProjectConfig =
    deserializeProjectConfig(file.readText())

fun deserializeProjectConfig(text: String): AsfpProjectConfig = try {
    yamlMapper.readValue(text, AsfpProjectConfig::class.java)
} catch (e: JsonProcessingException) {
    // Only Jackson processing errors are wrapped, and other exceptions propagate unchanged.
    throw MalformedConfigException("Could not deserialize malformed ASfP project config", e)
}
