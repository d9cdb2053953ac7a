package com.android.altlang.rust.analyzer

import java.nio.file.Path

/**
 * Resolved launch state for a rust-analyzer host.
 *
 * Pending: the host has not finished resolving yet.
 * Unavailable: the host cannot resolve a workspace for this project.
 * Ready: a launchable workspace, with the resolved analyzer binary.
 */
sealed interface RustAnalyzerHostState {
    /**
     * As a data class, two Ready states are equal when all five resolved values are equal.
     */
    data class Ready(
        val workspaceRoot: Path,
        val rustAnalyzer: Path,
        val linkedProjects: List<Path>,
        val extraRoots: List<Path>,
        val rustfmtConfig: Path?,
    ) : RustAnalyzerHostState

    /**
     * Pending and Unavailable carry no data and are singletons.
     */
    data object Pending : RustAnalyzerHostState

    data object Unavailable : RustAnalyzerHostState
}
