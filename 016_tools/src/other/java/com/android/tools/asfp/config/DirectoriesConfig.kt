package com.android.tools.asfp.config

/** [Configuration file](ProjectConfig) parameters for paths in the project to be included and excluded */
data class DirectoriesConfig(
    /** Relative paths that will be included fully in the final [Project](com.android.tools.asfp.project.Project) representation */
    val include: List<String> = emptyList(),
    /** Paths that are excluded from [Project](com.android.tools.asfp.project.Project) representation */
    val exclude: List<String> = emptyList(),
    ) {
    override fun toString(): String {
        // The postfix makes the exclude entries start on a new line. An empty include list yields
        // just "\n", which is blank and so collapses to "".
        val includeStr = include.joinToString(
            "\n",
            postfix = "\n",
            transform = { "\t+ $it" }
        ).takeUnless(String::isBlank) ?: ""
        val excludeStr = exclude.joinToString(
            "\n",
            transform = { "\t- $it" }
        ).takeUnless(String::isBlank) ?: ""
        // For example, include ["a"] and exclude ["b"] give "Directories =\n\t+ a\n\t- b", with no
        // trailing newline.
        return "Directories =\n$includeStr$excludeStr"
    }
}
