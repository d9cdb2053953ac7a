package com.android.tools.asfp.soong

import java.nio.file.Path
import kotlinx.serialization.Serializable

/**
 * Defines a root path inside of a Soong module from which to look for files that should be
 * imported as a part of the module.
 */
@Serializable
data class SoongSourceRoot(
    @Serializable(with = PathSerializer::class)
    val path: Path,
    /**
     * The specific source files under this root, if any are specified; empty otherwise.
     */
    val sourceFiles: List<@Serializable(with = PathSerializer::class) Path> = emptyList(),
    val type: ModuleType = ModuleType.SOURCE,
    val isJar: Boolean = false,
    val isGenerated: Boolean = false,
    val packagePrefix: String? = null,
    val isNative: Boolean = false,
)
