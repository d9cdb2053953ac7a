/*
 * Holds the project config without a repo, so it can be saved and reused across checkouts.
 * toConfig turns it into a full AsfpProjectConfig once the repo is known. DEFAULT_TEMPLATE is YAML
 * starter text whose %s must be filled with a lunch value before it is parsed.
 */
package com.android.tools.asfp.config

import com.fasterxml.jackson.annotation.JsonProperty

data class AsfpProjectTemplate (
    val lunch: String,
    val directories: DirectoriesConfig = DirectoriesConfig(),
    val modules: ModulesConfig = ModulesConfig(),
    @JsonProperty("test_sources") val testSources: List<String> = emptyList(),
    @JsonProperty("other_languages") val otherLanguages: List<OtherLanguage> = emptyList(),
    @JsonProperty("build_config") val buildConfig: BuildConfig = BuildConfig(),
) {
    /**
     * Every field is carried over as the same reference; repo is the only value added.
     */
    fun toConfig(repo: String) : AsfpProjectConfig {
        return AsfpProjectConfig(
                repo = repo,
                lunch = lunch,
                directories = directories,
                modules = modules,
                testSources = testSources,
                otherLanguages = otherLanguages,
                buildConfig = buildConfig,
        )
    }

    companion object {
        /**
         * trimIndent strips the shared indentation, and the appended newline ends the text with a
         * line break.
         */
        val DEFAULT_TEMPLATE = """
            lunch: %s
            directories:
              include: []
              exclude: []
            modules:
              include: []
              exclude: []
            test_sources: []
            other_languages:
              - cpp
            build_config:
              flags: []
              env: {}
            """.trimIndent() + "\n"
    }
}
