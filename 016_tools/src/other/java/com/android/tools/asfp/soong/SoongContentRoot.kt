/*
 * Immutable value describing one content root, its source roots and directory lists, and flags.
 */
package com.android.tools.asfp.soong

import java.nio.file.Path

/**
 * isJar and isGenerated have no defaults, so every caller must pass them.
 */
data class SoongContentRoot(
    val path: Path,
    val sourceRoots: List<SoongSourceRoot> = emptyList(),
    val relevantDirs: List<Path> = emptyList(),
    val excludedDirs: List<Path> = emptyList(),
    val isJar: Boolean,
    val isGenerated: Boolean,
    val excludeDepth: Int = 0,
)
