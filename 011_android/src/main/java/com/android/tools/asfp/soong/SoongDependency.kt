/*
 * Models a Soong dependency as a named module or library, serialized polymorphically with the
 * "module" and "library" type names.
 */
package com.android.tools.asfp.soong

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface SoongDependency {
    val isExported: Boolean

    @Serializable
    @SerialName("module")
    data class ModuleDependency(
        val moduleName: String,
        override val isExported: Boolean = false
    ) : SoongDependency

    /**
     * Libraries default to exported, whereas modules default to not exported.
     */
    @Serializable
    @SerialName("library")
    data class LibraryDependency(
        val libraryName: String,
        override val isExported: Boolean = true
    ) : SoongDependency
}
