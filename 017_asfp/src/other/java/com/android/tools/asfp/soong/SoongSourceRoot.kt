package com.android.tools.asfp.soong

import java.nio.file.Path

/**
 * Information gathered from Soong about a module's source roots.
 */
data class SoongSourceRoot(
    val path: Path,
    val sourceFiles: List<Path> = listOf(),
    val type: ModuleType = ModuleType.SOURCE,
    val isJar: Boolean = false,
    val isGenerated: Boolean = false,
    val packagePrefix: String? = null,
)
