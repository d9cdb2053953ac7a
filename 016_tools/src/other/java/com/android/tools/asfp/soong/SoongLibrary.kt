package com.android.tools.asfp.soong

/**
 * Represents a Soong library dependency. Libraries do not have any dependencies of their own, rather they represent an external
 * dependency to be included in the context of an IntelliJ project.
 */
data class SoongLibrary(val name: String, val roots: List<SoongLibraryRoot> = listOf())
