/*
 * Dependencies here are identified by name, and each one carries an export flag.
 */
package com.android.tools.asfp.soong

interface SoongDependency {
    val isExported: Boolean

    /**
     * Defaults to not exported, unlike LibraryDependency, which defaults to exported.
     */
    data class ModuleDependency(
        val moduleName: String,
        override val isExported: Boolean = false,
    ): SoongDependency

    data class LibraryDependency(
        val libraryName: String,
        override val isExported: Boolean = true,
    ): SoongDependency
}
