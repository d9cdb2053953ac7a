package com.android.tools.asfp.soong.permodule

import java.nio.file.Path

/**
 * One IDE source root. Field description:
 * - [path]: the path of the root.
 * - [packagePrefix]: the package prefix for the root. `""` is valid.
 * - [isFile]: `true` iff this root is a file root.
 * - [excludedFiles]: files excluded from this root; empty by default.
 */
data class IdeSourceRoot(
    val path: Path,
    val packagePrefix: String,
    val isFile: Boolean,
    val excludedFiles: List<Path> = emptyList(),
)
