/*
 * Runs a sync step that builds merged module info from the build tree and maps it into a project
 * model. Libraries and modules are staged through one modifiable models provider and committed in
 * an EDT write action. It then updates git roots from module source roots and saves the project
 * state. Every outcome prints to the console, ends the tree node with a matching status and, on
 * failure, rethrows. A missing-build-graph error also rewrites the config to enable dependency
 * collection.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.soong.BpDepsNotFoundException
import com.android.tools.asfp.soong.BuildArtifactMergedModuleInfo
import com.android.tools.asfp.soong.LibraryEditor
import com.android.tools.asfp.soong.ModuleEditor
import com.android.tools.asfp.soong.SingleImlProjectMapper
import com.android.tools.asfp.soong.VcsEditor
import com.android.tools.asfp.toolwindow.SoongSyncConsoleView
import com.android.tools.asfp.toolwindow.SoongSyncTaskTreeNode
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.project.ProjectUtil
import com.intellij.project.stateStore
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.kotlin.idea.util.getSourceRoots

class ConstructIdeaProjectJob(
  private val task: SoongSyncTask,
  private val console: SoongSyncConsoleView,
  private val node: SoongSyncTaskTreeNode,
) {

  suspend fun run() {
    try {
      // Stored on the task before mapping, because the mapper reads it from there.
      task.mergedModuleInfo = BuildArtifactMergedModuleInfo(task.androidBuildTop, task.androidProductOut)
      val mapper = SingleImlProjectMapper(task.project)
      task.ideaProject = mapper.projectForModules(task.asfpConfig, task.mergedModuleInfo)

      val workspaceModelProvider: IdeModifiableModelsProvider = ProjectDataManager.getInstance().createModifiableModelsProvider(task.project)

      val libEditor = LibraryEditor(task.project, task.androidBuildTop, workspaceModelProvider)
      val moduleEditor = ModuleEditor(task.project, task.androidBuildTop, workspaceModelProvider)

      // Both editors only stage changes into the shared provider, and nothing reaches the project
      // until commit.
      libEditor.setProjectLibraries(task.ideaProject.libs)
      moduleEditor.setModules(task.ideaProject.imls)

      // Orphan XML and IML cleanup runs after the commit, inside the same write action.
      edtWriteAction {
        workspaceModelProvider.commit()
        libEditor.deleteOrphanXmls()
        moduleEditor.deleteOrphanImls()
      }

      // Source roots of all modules, excluding anything under the build output directory
      val projectSourceRoots = ProjectUtil.getModules(task.project)
        .flatMap { module -> getSourceRoots(module).toList() }
        .map { Path.of(it.path).normalize() }
        .filterNot { it.startsWith(task.androidBuildTop.resolve("out")) }


      val vcsEditor = VcsEditor(task.project, task.androidBuildTop)
      vcsEditor.updateGitRoots(projectSourceRoots)

      // Saves to disk before success is reported, so a save failure ends the node as FAILURE.
      task.project.stateStore.save()

      console.print("\nProject updated successfully!")

      task.content.end(node, SoongSyncTaskTreeNode.Status.SUCCESS)

    } catch (e: CancellationException) {
      console.printErr("\nCancelled by user!")
      task.content.end(node, SoongSyncTaskTreeNode.Status.CANCELLED)
      // Rethrowing lets cancellation keep propagating through the coroutine.
      throw e
    } catch (e: BpDepsNotFoundException) {
      // Enable dependency collection so the next sync produces the missing artifacts
      withContext(Dispatchers.EDT) {
        // Runs on the EDT, where it writes the config file and refreshes its virtual file.
        WriteCollectDepsConfig(task).invoke()
      }

      console.printErr("Required build graph artifacts were not found!")
      console.print("\nAttempting to mitigate by automatically adding environment variables: SOONG_COLLECT_JAVA_DEPS and SOONG_COLLECT_CC_DEPS. Please sync again!")
      task.content.end(node, SoongSyncTaskTreeNode.Status.FAILURE)
      throw e
    } catch (e: Exception) {
      // The catch-all prints the full stack trace, since there is no specific message for it.
      console.printErr(e.stackTraceToString())
      task.content.end(node, SoongSyncTaskTreeNode.Status.FAILURE)
      throw e
    }
  }
}
