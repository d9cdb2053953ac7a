package com.android.tools.asfp.soong

/**
 * Intermediate data structure holding IntelliJ ".iml" modules and ".idea" libraries.
 */
data class SoongIdeaProject(
    val imls: List<SoongIml>,
    val libs: List<SoongLibrary>
)
