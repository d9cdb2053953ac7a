/*
 * Serializable holder for build flags and environment variables, both empty by default.
 */
package com.android.tools.asfp.config

import kotlinx.serialization.Serializable

@Serializable
data class BuildConfig(
    val flags: List<String> = emptyList(),
    val env: Map<String, String> = emptyMap()
)
