// Stand-in for the IDE's com.android.tools.idea.rendering.tokens.BuildSystemFilePreviewServices: a project system's
// part of the file previews (build targets, their build, rendering and live-edit inputs), extension point
// com.android.tools.idea.rendering.tokens.buildSystemFilePreviewServices.
package com.android.tools.idea.rendering.tokens

import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.ClassFileFinder
import com.android.tools.idea.projectsystem.ProjectSystemBuildManager
import com.android.tools.idea.projectsystem.Token
import com.android.tools.idea.rendering.BuildTargetReference
import com.android.tools.idea.run.deployment.liveedit.tokens.ApplicationLiveEditServices
import com.google.common.util.concurrent.ListenableFuture
import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import java.nio.file.Path

interface BuildSystemFilePreviewServices<P : AndroidProjectSystem, R : BuildTargetReference> : Token {
  val buildTargets: BuildTargets

  val buildServices: BuildServices<R>

  fun isApplicable(buildTargetReference: BuildTargetReference): Boolean

  fun getRenderingServices(buildTargetReference: R): RenderingServices

  fun getApplicationLiveEditServices(buildTargetReference: R): ApplicationLiveEditServices

  fun subscribeBuildListener(project: Project, parentDisposable: Disposable, listener: BuildListener)

  interface BuildTargets {
    /** The build target that renders [targetFile] of [module]. */
    fun from(module: Module, targetFile: VirtualFile): BuildTargetReference
  }

  interface BuildServices<R : BuildTargetReference> {
    fun getLastCompileStatus(buildTarget: R): ProjectSystemBuildManager.BuildStatus

    fun buildArtifacts(buildTargets: Collection<R>)
  }

  interface RenderingServices {
    fun getClassFileFinder(): ClassFileFinder?

    fun getExternalLibraries(): Iterable<Path>
  }

  /** Told of each build that the previews' classes come from. */
  interface BuildListener {
    fun buildStarted(buildMode: BuildMode, buildResult: ListenableFuture<BuildResult>)

    enum class BuildMode { COMPILE, CLEAN }

    /** How a build ended and the files it covered. */
    class BuildResult(val status: ProjectSystemBuildManager.BuildStatus, val scope: GlobalSearchScope)
  }

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<BuildSystemFilePreviewServices<*, *>> =
      ExtensionPointName.create("com.android.tools.idea.rendering.tokens.buildSystemFilePreviewServices")

    /** The registered preview services that apply to this project system. */
    fun AndroidProjectSystem.getBuildSystemFilePreviewServices(): BuildSystemFilePreviewServices<*, *> =
      EP_NAME.extensionList.first { it.isApplicable(this) }
  }
}
