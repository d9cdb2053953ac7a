/*
 * Describes one content root as a serializable value, with every Path encoded through
 * PathSerializer.
 */
package com.android.tools.asfp.soong

import java.nio.file.Path
import kotlinx.serialization.Serializable

/**
 * When decoding, path, isJar and isGenerated must be present, while omitted lists become empty and
 * excludeDepth becomes zero.
 */
@Serializable
data class SoongContentRoot(
    @Serializable(with = PathSerializer::class)
    val path: Path,
    val sourceRoots: List<SoongSourceRoot> = emptyList(),
    val relevantDirs: List<@kotlinx.serialization.Serializable(with = PathSerializer::class) Path> = emptyList(),
    val excludedDirs: List<@kotlinx.serialization.Serializable(with = PathSerializer::class) Path> = emptyList(),
    val isJar: Boolean,
    val isGenerated: Boolean,
    val excludeDepth: Int = 0,
)
