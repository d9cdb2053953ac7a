package com.android.tools.asfp.soong.permodule

import java.nio.file.Path

/**
 * IDE-side resource overlay: resource dirs and resource zips.
 *
 * Field description:
 * - resDirs: the resource dirs.
 * - resZips: the resource zips.
 */
data class IdeResOverlay(val resDirs: List<Path> = emptyList(), val resZips: List<Path> = emptyList())
