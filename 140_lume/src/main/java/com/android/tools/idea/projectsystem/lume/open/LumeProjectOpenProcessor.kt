/*
 * Lets the IDE open either a folder or a project.lightbuild.yaml file as a project, but only while
 * the lightbuild flag is on. canOpenProject accepts a directory that directly contains that file,
 * or the file itself. openProjectAsync resolves the directory, creates .idea inside it under a
 * write action, and then asks the project manager to open it with a task bound to the Lightbuild
 * project system provider.
 */
package com.android.tools.idea.projectsystem.lume.open

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.ProjectSystemService
import com.android.tools.idea.projectsystem.lightbuild.LightbuildProjectSystemProvider
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findOrCreateDirectory
import com.intellij.projectImport.ProjectOpenProcessor

import javax.swing.Icon

class LumeProjectOpenProcessor : ProjectOpenProcessor() {
  override val name = "Android Lightbuild"

  override fun canOpenProject(file: VirtualFile): Boolean {
    if (!StudioFlags.LIGHTBUILD_ENABLE.get()) return false
    // Only the directory's direct children are checked, so a project.lightbuild.yaml nested deeper
    // does not make the folder openable.
    return if (file.isDirectory) file.children.any { it.name == "project.lightbuild.yaml" }
    else file.name == "project.lightbuild.yaml"
  }

  override suspend fun openProjectAsync(
    virtualFile: VirtualFile,
    projectToClose: Project?,
    forceOpenInNewFrame: Boolean,
  ): Project? {
    // When a file is chosen, its parent directory becomes the project root, which matches the file
    // check in canOpenProject.
    val projectFileDir = if (virtualFile.isDirectory) virtualFile else virtualFile.parent

    writeAction {
      // Make sure the project directory has an .idea directory before opening it.
      projectFileDir!!.findOrCreateDirectory(".idea")
    }

    return ProjectManagerEx.getInstanceEx()
      .openProjectAsync(
        projectFileDir!!.toNioPath(),
        ProjectSystemService.projectSystemOpenProjectTask(
          LightbuildProjectSystemProvider.ID,
          forceOpenInNewFrame,
          projectToClose,
        ),
      )
  }

  override val icon: Icon = AllIcons.Actions.IntentionBulb

  /**
   * Every file gets the same icon.
   */
  override fun getIcon(file: VirtualFile): Icon? = icon
}
