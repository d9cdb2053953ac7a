/*
 * Holds the full project config that is read from and written to the project file. toTemplate
 * drops the repo to make a reusable template. env builds the build environment from the selected
 * languages and build_config.
 */
package com.android.tools.asfp.config

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

data class AsfpProjectConfig (
    val repo: String,
    val lunch: String,
    val directories: DirectoriesConfig = DirectoriesConfig(),
    val modules: ModulesConfig = ModulesConfig(),
    @JsonProperty("test_sources") val testSources: List<String> = emptyList(),
    @JsonProperty("other_languages") val otherLanguages: List<OtherLanguage> = emptyList(),
    @JsonProperty("build_config") val buildConfig: BuildConfig = BuildConfig(),
) {
    /**
     * JsonIgnore keeps this computed map out of serialized YAML.
     */
    @get:JsonIgnore
    val env : Map<String, String> get() {
        val rustEnv = if (otherLanguages.contains(OtherLanguage.RUST)) {
            mapOf(RUST_ENV to "1")
        } else {
            emptyMap()
        }

        // Keys in buildConfig.env win on conflict. For example, with RUST selected and env
        // {SOONG_GEN_RUST_PROJECT: "0"}, the result is "0".
        return rustEnv + buildConfig.env
    }

    fun toTemplate() : AsfpProjectTemplate {
        return AsfpProjectTemplate(
                lunch = lunch,
                directories = directories,
                modules = modules,
                testSources = testSources,
                otherLanguages = otherLanguages,
                buildConfig = buildConfig,
        )
    }

    companion object {
        const val RUST_ENV = "SOONG_GEN_RUST_PROJECT"
    }
}
