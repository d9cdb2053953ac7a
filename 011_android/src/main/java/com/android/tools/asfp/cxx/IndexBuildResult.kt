/*
 * Carries an index path, its snapshot, and whether it was rebuilt.
 */
package com.android.tools.asfp.cxx

import java.nio.file.Path

data class IndexBuildResult(
    val indexPath: Path,
    val rebuilt: Boolean,
    val snapshot: NinjaIndexSnapshot,
)
