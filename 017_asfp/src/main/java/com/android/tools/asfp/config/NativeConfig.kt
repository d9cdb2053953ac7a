package com.android.tools.asfp.config

/**
 * Configuration for finding C/C++ files to sync with CLion's code model.
 *
 * @param excludePaths Paths to exclude.
 * @param excludeGenPaths Generated paths to exclude.
 */
data class NativeConfig(val excludePaths: List<String>, val excludeGenPaths: List<String>)
