package com.android.tools.asfp.config

/** [Configuration file](ProjectConfig) parameters for modules to be included and excluded */
data class ModulesConfig(
    /** Names of modules that will be fully included in the final [Project](com.android.tools.asfp.project.Project) representation */
    val include: List<String> = emptyList(),
    /** Names of modules that are excluded from [Project](com.android.tools.asfp.project.Project) representation */
    val exclude: List<String> = emptyList(),
    ) {
    override fun toString(): String {
        // The postfix separates include entries from exclude entries. An empty include list
        // collapses to "" instead of a blank line.
        val includeStr = include.joinToString(
            "\n",
            postfix = "\n",
            transform = { "\t+ $it" }
        ).takeUnless(String::isBlank) ?: ""
        val excludeStr = exclude.joinToString(
            "\n",
            transform = { "\t- $it" }
        ).takeUnless(String::isBlank) ?: ""
        // The leading newline lets this text follow output that ends without one, like
        // DirectoriesConfig's.
        return "\nModules =\n$includeStr$excludeStr"
    }
}
