package com.android.tools.asfp.soong.render

import java.nio.file.Path

/**
 * Ordered candidate stages for boot-jar dependency resolution.
 */
data class BootJarCandidates(val module: String, val stages: List<List<Path>>, val required: Boolean = true, val allowAndroidJarFallback: Boolean = false)
