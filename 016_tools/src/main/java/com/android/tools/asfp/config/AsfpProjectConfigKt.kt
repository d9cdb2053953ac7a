/*
 * Reads and writes the project config and the project template as YAML, and finds where a
 * project's config file lives. Every read and write goes through the one shared yamlMapper, which
 * is configured once when it is created. projectConfigPath resolves the config file under the
 * project's base directory. The deserialize functions then parse text into data classes and turn
 * Jackson parse errors into MalformedConfigException. The serialize functions write a data class
 * back out to a file.
 */
@file:JvmName("AsfpProjectConfigKt")

package com.android.tools.asfp.config

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.core.JsonProcessingException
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
const val PROJECT_TEMPLATE_FILENAME = ".asfp-template"

/**
 * Output has no leading document marker, puts a dash before each indented list item, and quotes
 * strings only when YAML needs it.
 */
val yamlMapper: ObjectMapper =
        ObjectMapper(
                YAMLFactory()
                        .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
                        .enable(YAMLGenerator.Feature.INDENT_ARRAYS_WITH_INDICATOR)
                        .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES),
        ).also {
            // The Kotlin module lets Jackson build the data classes through their constructors, so
            // keys missing from the YAML fall back to the constructor defaults.
            it.registerModule(KotlinModule.Builder().build())
            // Unknown keys are ignored rather than rejected, so files that carry extra fields
            // still load.
            it.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        }

fun projectConfigPath(project: Project) : Path {
    return projectConfigPath(project.stateStore.projectBasePath)
}

fun projectConfigPath(projectBase: Path) : Path {
    return projectBase.resolve(PROJECT_CONFIG_FILENAME)
}

fun serializeProjectConfig(config: AsfpProjectConfig, file: File) {
    // writeValue replaces the file's whole content with the serialized config.
    yamlMapper.writeValue(file, config)
}

fun deserializeProjectConfig(file: VirtualFile) : AsfpProjectConfig {
    return deserializeProjectConfig(file.readText())
}

fun deserializeProjectConfig(text: String): AsfpProjectConfig {
    return try {
        yamlMapper.readValue(text, AsfpProjectConfig::class.java)
    } catch (ex: JsonProcessingException) {
        // Only JsonProcessingException is wrapped; the cause is kept, and other exceptions
        // propagate unchanged.
        throw MalformedConfigException("Could not deserialize malformed ASfP project config", ex)
    }
}

fun deserializeProjectTemplate(text: String): AsfpProjectTemplate {
    return try {
        yamlMapper.readValue(text, AsfpProjectTemplate::class.java)
    } catch (ex: JsonProcessingException) {
        throw MalformedConfigException("Could not deserialize malformed ASfP project template", ex)
    }
}

fun serializeProjectTemplate(template: AsfpProjectTemplate, file: File) {
    yamlMapper.writeValue(file, template)
}

/** [projectConfigPath] of this project, in the call form `project.projectConfigPath()`. */
@JvmName("projectConfigPathOfThis")
fun Project.projectConfigPath(): Path = projectConfigPath(this)

/** [deserializeProjectConfig] in the call form `file.deserializeProjectConfig()`. */
@JvmName("deserializeProjectConfigOfThis")
fun VirtualFile.deserializeProjectConfig(): AsfpProjectConfig = deserializeProjectConfig(this)
