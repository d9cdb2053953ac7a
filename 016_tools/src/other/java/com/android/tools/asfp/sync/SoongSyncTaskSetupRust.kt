/*
 * Runs the Rust setup step of a sync by checking that Rust is listed in the project config, then
 * linking the generated rust-project.json from out/soong into the build top. Progress and errors
 * go to the console, and each path ends the tree node with a status before returning or
 * rethrowing.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.config.OtherLanguage
import com.android.tools.asfp.project.AsfpProjectManager
import com.android.tools.asfp.toolwindow.SoongSyncConsoleView
import com.android.tools.asfp.toolwindow.SoongSyncTaskTreeNode
import com.android.tools.asfp.toolwindow.SoongSyncTaskTreeNode.Status
import com.intellij.execution.ui.ConsoleViewContentType
import org.jetbrains.kotlin.idea.run.LocalFileHyperlinkInfo
import java.util.concurrent.CancellationException
import kotlin.io.path.createSymbolicLink
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists

/**
 * Sub-step of [SoongSyncTask] which symlinks `rust-project.json` from the `out` directory to the
 * Android build top. This enables Rust language support in the IDE.
 */
internal class SoongSyncTaskSetupRust(
    private val task: SoongSyncTask,
    private val console: SoongSyncConsoleView,
    private val node: SoongSyncTaskTreeNode,
) {
    /**
     * A config without Rust ends the node as PARTIAL_SUCCESS, while a missing generated JSON file
     * ends it as FAILURE.
     */
    suspend fun setupRust() {
        try {
            if (OtherLanguage.RUST !in task.asfpConfig.otherLanguages) {
                val path = AsfpProjectManager.getInstance(task.project).configFile.path
                val info = LocalFileHyperlinkInfo(path, 0, 0)
                console.console.print(
                    """
                    |
                    |To enable Rust language support, please add "rust" to the "other_languages" field in your """
                        .trimMargin(),
                    ConsoleViewContentType.NORMAL_OUTPUT,
                )
                console.printHyperlink("project config", info)
                console.print(".")
                task.content.end(node, Status.PARTIAL_SUCCESS)
                return
            }

            val rustProjectJson = task.androidBuildTop.resolve("out/soong/rust-project.json")
            if (!rustProjectJson.exists()) {
                console.printErr(
                    "\nrust-project.json not found - Rust language support will not be enabled!"
                )
                task.content.end(node, Status.FAILURE)
                return
            }

            val symlink = task.androidBuildTop.resolve("rust-project.json")
            // Any existing file or link at the target is removed first, because createSymbolicLink
            // fails when the path already exists.
            symlink.deleteIfExists()
            // The link points at the out/soong file, so later regenerations of that file show
            // through the link.
            symlink.createSymbolicLink(rustProjectJson)
            console.print("Symlink created at: $symlink")
            console.print("\nRust successfully enabled!")
            task.content.end(node, Status.SUCCESS)
        } catch (e: CancellationException) {
            console.printErr("\nCancelled by user!")
            task.content.end(node, Status.CANCELLED)
            throw e
        } catch (e: Exception) {
            console.printErr(e.stackTraceToString())
            task.content.end(node, Status.FAILURE)
            throw e
        }
    }
}
