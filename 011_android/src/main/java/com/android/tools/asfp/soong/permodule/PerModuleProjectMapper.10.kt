package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.graph.SoongModuleId
import java.nio.file.Path

object PerModuleProjectMapper {
    private data class FoldedResOwner(
        val resDirs: List<Path>,
        val resZips: List<Path>,
    )

    // Identifies a library by its owning module, its kind and whether it is built for the host.
    private data class LibraryKey(val owner: SoongModuleId, val kind: LibraryKind, val forHost: Boolean)

    /**
     * Zips and folded owners default to empty, so callers without them can omit both.
     */
    private data class ResourceClosure(
        val modules: List<String>,
        val aars: List<IdeAar>,
        val extraResDirs: List<Path>,
        val extraAssetDirs: List<Path>,
        val extraResZips: List<Path> = emptyList(),
        val foldedOwners: List<FoldedResOwner> = emptyList(),
    )

    private sealed interface Target {
        data class Module(val id: SoongModuleId) : Target

        data class Library(val name: String) : Target
    }

    /**
     * Data-class equality covers all four fields, so one target reached with different sdk, export
     * or host flags counts as a separate visit.
     */
    private data class Visit(
        val target: SoongModuleId,
        val sdk: Boolean,
        val export: Boolean,
        val forHost: Boolean,
    )
}
