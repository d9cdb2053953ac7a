/*
 * Enables Rust language support for a sync task by placing a rust-project.json symlink at the
 * build top that points to the one Soong generated under out/soong. It first checks the project
 * config. If Rust is not listed, it prints a hyperlink to the config file and marks the tree node
 * skipped. If the generated file is missing, it marks the node failed. Each exit path ends the
 * node through task.content.end, and exceptions are rethrown after they are reported.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.config.OtherLanguage
import com.android.tools.asfp.project.AsfpProjectManager
import com.android.tools.asfp.toolwindow.SoongSyncConsoleView
import com.android.tools.asfp.toolwindow.SoongSyncTaskTreeNode
import com.android.tools.asfp.toolwindow.SoongSyncTaskTreeNode.Status
import com.intellij.execution.ui.ConsoleViewContentType
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.kotlin.idea.run.LocalFileHyperlinkInfo

suspend fun CoroutineScope.setupRust(
    task: SoongSyncTask,
    console: SoongSyncConsoleView,
    node: SoongSyncTaskTreeNode) {
    try {
        // create symlink
        if (!task.asfpConfig.otherLanguages.contains(OtherLanguage.RUST)) {
            val projectConfigFile = AsfpProjectManager.getInstance(task.project).configFile
            // The hyperlink opens the project config file at its very start, offset 0,0.
            val linkInfo = LocalFileHyperlinkInfo(projectConfigFile.path, 0, 0)
            console.console.print("\nRust is not enabled! To do so, please add \"rust\" to the \"other_languages\" field in your ",
                ConsoleViewContentType.NORMAL_OUTPUT)
            console.printHyperlink("project config", linkInfo)
            console.print(".")
            // A disabled language counts as SKIPPED rather than FAILURE, because the user chose
            // not to enable it.
            task.content.end(node, Status.SKIPPED)
            return
        }
        val soongRustProjectJsonFile = task.androidBuildTop.resolve("out/soong/rust-project.json")
        if (!Files.exists(soongRustProjectJsonFile)) {
            console.printErr("\nrust-project.json not found - Rust language support will not be enabled!")
            task.content.end(node, Status.FAILURE)
            return
        }
        val symlinkPath = task.androidBuildTop.resolve("rust-project.json")
        // Any existing file or older link is removed first, because createSymbolicLink throws when
        // the path already exists.
        Files.deleteIfExists(symlinkPath)
        Files.createSymbolicLink(symlinkPath, soongRustProjectJsonFile)
        console.print("Symlink created at: $symlinkPath")
        console.print("\nRust successfully enabled!")
        task.content.end(node, Status.SUCCESS)
    } catch (e: CancellationException) {
        console.printErr("\nCancelled by user!")
        task.content.end(node, Status.CANCELLED)
        // Rethrowing keeps coroutine cancellation propagating to the caller once the node is
        // marked CANCELLED.
        throw e
    } catch (e: Exception) {
        console.printErr(e.stackTraceToString())
        task.content.end(node, Status.FAILURE)
        // After the trace is printed and the node is marked failed, the error still reaches the
        // caller.
        throw e
    }
}
