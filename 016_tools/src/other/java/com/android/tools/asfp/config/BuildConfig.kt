/*
 * Extra build flags and environment variables, both empty by default.
 */
package com.android.tools.asfp.config

data class BuildConfig(
        val flags: List<String> = emptyList(),
        val env: Map<String, String> = emptyMap(),
)
