/*
 * Supplies preview rendering, live edit and build hooks for the Lightbuild project system, each
 * keyed to a build target that wraps one module. Targets are built from the containing Android
 * module. Rendering services use that module to find class files and to list external library
 * jars. The jar list is cached per module until the project sync tracker changes. Build status and
 * builds go to the project's build manager, and build events reach listeners through the project
 * message bus.
 */
package com.android.tools.idea.projectsystem.lume

import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.lightbuild.LightbuildBuildListener
import com.android.tools.idea.projectsystem.lightbuild.LightbuildProjectSystem
import kotlin.jvm.internal.Ref
import com.android.tools.idea.projectsystem.ClassContent
import com.android.tools.idea.projectsystem.ClassFileFinder
import com.android.tools.idea.projectsystem.ProjectSyncModificationTracker
import com.android.tools.idea.projectsystem.ProjectSystemBuildManager
import com.android.tools.idea.projectsystem.ProjectSystemBuildUtil
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.projectsystem.SourceSetModuleClassFileFinder
import com.android.tools.idea.rendering.BuildTargetReference
import com.android.tools.idea.rendering.tokens.BuildSystemFilePreviewServices
import com.android.tools.idea.run.deployment.liveedit.tokens.ApplicationLiveEditServices
import com.android.tools.idea.run.deployment.liveedit.tokens.DesugarConfigs
import com.android.tools.idea.util.findAndroidModule
import com.google.common.util.concurrent.SettableFuture
import com.intellij.openapi.Disposable
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.psi.KtFile
import org.melrator.ide.api.model.schema.DependencyInfo
import java.nio.file.Path

/**
 * Preview services for the Lume project system; they apply only to LightbuildProjectSystem and
 * LumeBuildTargetReference.
 */
class LumeBuildSystemFilePreviewServices : BuildSystemFilePreviewServices<LightbuildProjectSystem, LumeBuildTargetReference> {
  override fun isApplicable(projectSystem: AndroidProjectSystem) = projectSystem is LightbuildProjectSystem

  override fun isApplicable(buildTargetReference: BuildTargetReference) = buildTargetReference is LumeBuildTargetReference

  override val buildTargets: BuildSystemFilePreviewServices.BuildTargets = object : BuildSystemFilePreviewServices.BuildTargets {
    override fun from(module: Module, targetFile: VirtualFile): BuildTargetReference {
      // Falls back to the given module when no Android module is found, so a target is always
      // produced.
      val androidModule = module.findAndroidModule() ?: module

      return LumeBuildTargetReference(androidModule)
    }
  }

  override fun getRenderingServices(buildTargetReference: LumeBuildTargetReference): BuildSystemFilePreviewServices.RenderingServices {
    return object : BuildSystemFilePreviewServices.RenderingServices {
      /**
       * Test sources are left out of class lookup for rendering.
       */
      override fun getClassFileFinder(): ClassFileFinder? = SourceSetModuleClassFileFinder.createWithoutTests(buildTargetReference.module)

      override fun getExternalLibraries(): Iterable<Path> {
        // A disposed module yields an empty list, so its project is never touched.
        val module = buildTargetReference.moduleIfNotDisposed ?: return listOf()
        // The list is cached on the module and recomputed only after the sync tracker changes, for
        // example after a re-sync adds a library.
        return CachedValuesManager.getManager(module.project).getCachedValue(module) {
          CachedValueProvider.Result.create(
            module.project.computeExternalLibraries(module),
            ProjectSyncModificationTracker.getInstance(module.project),
          )
        }
      }
    }
  }

  override fun getApplicationLiveEditServices(buildTargetReference: LumeBuildTargetReference): ApplicationLiveEditServices {
    return object : ApplicationLiveEditServices {
      override fun getCompilationDependencies(file: PsiFile): ApplicationLiveEditServices.CompilationDependencies? {
        return null
      }

      override fun getClassContent(file: VirtualFile, className: String): ClassContent? {
        // TODO: Unsupported by Lume
        return null
      }

      override fun getDesugarConfigs(): DesugarConfigs = DesugarConfigs.NotKnown("Not supported")

      override fun getKotlinCompilerConfiguration(ktFile: KtFile): CompilerConfiguration {
        return CompilerConfiguration()
      }

      override fun getRuntimeVersionString(): String {
        return "1.1.0-alpha02"
      }
    }
  }

  override fun subscribeBuildListener(project: Project, parentDisposable: Disposable, listener: BuildSystemFilePreviewServices.BuildListener) {
    // The connection is tied to parentDisposable, so the subscription ends when that disposable is
    // disposed.
    project.messageBus.connect(parentDisposable)
      .subscribe(ProjectSystemBuildUtil.PROJECT_SYSTEM_BUILD_TOPIC, LightbuildBuildListener(project, Ref.ObjectRef(), listener))
  }

  override val buildServices: BuildSystemFilePreviewServices.BuildServices<LumeBuildTargetReference> = object : BuildSystemFilePreviewServices.BuildServices<LumeBuildTargetReference> {
    override fun getLastCompileStatus(buildTarget: LumeBuildTargetReference): ProjectSystemBuildManager.BuildStatus {
      // Reads the project-wide last build result, so every target in the same project reports the
      // same status.
      return ProjectSystemUtil.getProjectSystem(buildTarget.project).getBuildManager().getLastBuildResult().status
    }

    override fun buildArtifacts(buildTargets: Collection<LumeBuildTargetReference>) {
      // Compile each distinct project of the given targets once.
      buildTargets.map { it.module.project }.distinct().forEach {
        ProjectSystemUtil.getProjectSystem(it)
          .getBuildManager()
          .compileProject()
      }
    }
  }
}

/**
 * Returns the compile jar paths for one module from the Lightbuild sync model. It returns an empty
 * list when the project system is not Lightbuild or no sync info exists yet.
 */
internal fun Project.computeExternalLibraries(module: Module): List<Path> {
  val projectSystem = ProjectSystemUtil.getProjectSystem(this) as? LightbuildProjectSystem ?: return listOf()
  val externalModel = projectSystem.syncInfo ?: return listOf()
  val moduleInfo = projectSystem.getModuleInfo(module)
  // Libraries are indexed by name, so if two share a name the later one in the list wins the
  // lookup.
  val librariesByName = externalModel.libraries.associateBy { it.name }
  val androidLibrariesByName = externalModel.androidLibraries.associateBy { it.name }
  // Only dependency edges whose source is this module are followed. Nothing here walks the graph
  // further.
  val relevantDependencies = externalModel.dependencyInfo.filter { it.fromModuleName == moduleInfo.name }

  return relevantDependencies.flatMap { dependency ->
    when (val target = dependency.toTarget) {
      is DependencyInfo.DependencyTarget.Library -> {
        // A dependency naming a library missing from the model contributes no paths instead of
        // failing the whole list.
        val library = librariesByName[target.name] ?: return@flatMap listOf()
        listOf(library.jarPath.toPath())
      }
      is DependencyInfo.DependencyTarget.AndroidLibrary -> {
        val library = androidLibrariesByName[target.name] ?: return@flatMap listOf()
        // An Android library can add several paths, one per compile jar. Any other target kind
        // adds none.
        library.compileJarFiles.map { it.toPath() }
      }
      else -> listOf()
    }
  }
}
