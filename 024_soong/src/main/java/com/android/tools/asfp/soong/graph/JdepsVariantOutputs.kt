/*
 * Holds one variant's build outputs as read from a JSON object with snake_case keys, each mapped
 * onto a Kotlin property through SerialName.
 */
package com.android.tools.asfp.soong.graph

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key absent from the input yields an empty string, an empty
 * list, or null for the two SDK versions instead of a decoding error.
 */
@Serializable
data class JdepsVariantOutputs(
    @SerialName("variant_type") val variantType: String = "",
    @SerialName("implementation_jars") val implementationJars: List<String> = emptyList(),
    @SerialName("local_implementation_jars") val localImplementationJars: List<String> = emptyList(),
    @SerialName("local_header_jars") val localHeaderJars: List<String> = emptyList(),
    @SerialName("sdk_libs") val sdkLibs: List<String> = emptyList(),
    @SerialName("sdk_jars") val sdkJars: List<String> = emptyList(),
    @SerialName("min_sdk_version") val minSdkVersion: String? = null,
    @SerialName("target_sdk_version") val targetSdkVersion: String? = null,
    @SerialName("kotlin_plugins") val kotlinPlugins: List<String> = emptyList(),
)
