/*
 * Models the three forms an IDE dependency can take; since the interface is sealed, a `when` over
 * it needs no else branch.
 */
package com.android.tools.asfp.soong.permodule

sealed interface IdeDependency {
    data class Module(
        val name: String,
        val exported: Boolean,
        val productionOnTest: Boolean,
    ) : IdeDependency

    data class Library(
        val name: String,
        val exported: Boolean,
    ) : IdeDependency

    data object InheritedSdk : IdeDependency
}
