/*
 * Holds what defines one IDE library: its name, kind, owning module and class artifacts, plus
 * optional path lists that default to empty.
 */
package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.graph.Artifact
import com.android.tools.asfp.soong.graph.SoongModuleId
import java.nio.file.Path

data class IdeLibrarySpec(
    val name: String,
    val kind: LibraryKind,
    val owner: SoongModuleId,
    val classes: List<Artifact>,
    val sources: List<Path> = emptyList(),
    val prebuiltClasses: List<Path> = emptyList(),
    val importedAars: List<Path> = emptyList(),
)
