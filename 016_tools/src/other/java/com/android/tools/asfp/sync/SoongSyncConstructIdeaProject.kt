/*
 * Runs the project-construction step of a sync task. It merges the build artifact module info,
 * maps it to one IDEA project, writes libraries and modules through a shared models provider,
 * commits them on the EDT, then registers Git roots for the modules' source roots. The merged info
 * and the mapped project are stored on task, and node is ended with SUCCESS, CANCELLED or FAILURE.
 * Each caught exception is rethrown after node is ended.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.project.AsfpProjectManager
import com.android.tools.asfp.soong.BpDepsNotFoundException
import com.android.tools.asfp.soong.BuildArtifactMergedModuleInfo
import com.android.tools.asfp.soong.LibraryEditor
import com.android.tools.asfp.soong.ModuleEditor
import com.android.tools.asfp.soong.SingleImlProjectMapper
import com.android.tools.asfp.soong.VcsEditor
import com.android.tools.asfp.toolwindow.SoongSyncConsoleView
import com.android.tools.asfp.toolwindow.SoongSyncTaskTreeNode
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.project.modules
import org.jetbrains.kotlin.idea.util.getSourceRoots
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Path
import java.util.concurrent.CancellationException

/**
 * Builds the IDEA project model of [task] from a [BuildArtifactMergedModuleInfo], updates the project
 * libraries and modules, and registers the Git roots of the resulting source roots.
 */
internal suspend fun constructIdeaProject(task: SoongSyncTask, console: SoongSyncConsoleView, node: SoongSyncTaskTreeNode): Unit = try {
    task.mergedModuleInfo = BuildArtifactMergedModuleInfo(task.androidBuildTop, task.androidProductOut)
    // The mapping reads mergedModuleInfo, so it must follow the assignment above.
    task.ideaProject = SingleImlProjectMapper(task.project).projectForModules(task.asfpConfig, task.mergedModuleInfo)

    // Both editors stage changes in this one provider, so libraries and modules land together in
    // the single commit below.
    val modelsProvider = ProjectDataManager.getInstance().createModifiableModelsProvider(task.project)

    val libraryEditor = LibraryEditor(task.project, task.androidBuildTop, modelsProvider)
    val moduleEditor = ModuleEditor(task.project, task.androidBuildTop, modelsProvider)

    libraryEditor.setProjectLibraries(task.ideaProject.libs)
    moduleEditor.setModules(task.ideaProject.imls)

    // The commit runs inside an EDT write action, and orphan files are deleted only after the
    // commit returns.
    edtWriteAction {
        modelsProvider.commit()
        libraryEditor.deleteOrphanXmls()
        moduleEditor.deleteOrphanImls()
    }

    // Project modules are read after the commit, and normalizing lets startsWith treat
    // "top/a/../out/x" as "top/out/x".
    VcsEditor(task.project, task.androidBuildTop).updateGitRoots(
        task.project.modules
            .flatMap { module -> module.getSourceRoots().toList() }
            .map { path -> Path.of(path.path).normalize() }
            // Skip source roots inside the build output directory.
            .filter { path -> !path.startsWith(task.androidBuildTop.resolve("out")) }
    )

    console.print("\nProject updated successfully!")
    task.content.end(node = node, status = SoongSyncTaskTreeNode.Status.SUCCESS)
} catch (e: CancellationException) {
    console.printErr("\nCancelled by user!")
    task.content.end(node = node, status = SoongSyncTaskTreeNode.Status.CANCELLED)
    throw e
} catch (e: BpDepsNotFoundException) {
    // Map plus keeps existing env entries, and the two keys set to "1" replace any same keys, so
    // the next sync runs with them.
    runInEdt {
        AsfpProjectManager.getInstance(task.project).setAsfpConfig(
            task.asfpConfig.copy(
                buildConfig = task.buildConfig.copy(
                    env = task.buildConfig.env + mapOf("SOONG_COLLECT_JAVA_DEPS" to "1", "SOONG_COLLECT_CC_DEPS" to "1")
                )
            )
        )
    }
    console.printErr("Required build graph artifacts were not found!")
    console.print("\nAttempting to mitigate by automatically adding environment variables: SOONG_COLLECT_JAVA_DEPS and SOONG_COLLECT_CC_DEPS. Please sync again!")
    task.content.end(node = node, status = SoongSyncTaskTreeNode.Status.FAILURE)
    throw e
} catch (e: Exception) {
    console.printErr("${e.stackTraceToString()}")
    task.content.end(node = node, status = SoongSyncTaskTreeNode.Status.FAILURE)
    throw e
}
