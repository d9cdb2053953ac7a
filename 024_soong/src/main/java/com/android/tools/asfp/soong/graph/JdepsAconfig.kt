package com.android.tools.asfp.soong.graph

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Soong jdep metadata. Contains aconfig info.
 */
@Serializable
data class JdepsAconfig(
    val srcs: List<String> = listOf(),
    val mode: String? = null,
    @SerialName("package")
    val packageName: String? = null,
    val container: String? = null,
)
