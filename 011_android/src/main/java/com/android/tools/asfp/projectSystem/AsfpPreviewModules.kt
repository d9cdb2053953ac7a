package com.android.tools.asfp.projectSystem

import com.android.tools.asfp.soong.graph.AndroidProjectType
import com.android.tools.asfp.soong.permodule.IdeDependency
import com.android.tools.asfp.soong.permodule.IdeModuleSpec
import com.android.tools.asfp.soong.permodule.PerModuleProjectModel
import com.android.tools.asfp.soong.render.EffectivePreviewModules
import com.android.tools.asfp.soong.render.PreviewModuleFacts
import com.android.tools.asfp.sync.PerModuleProjectState
import com.android.tools.idea.projectsystem.getModuleSystem
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicReference

/**
 * Maps preview host modules onto the module IntelliJ uses as the render target.
 *
 * The mapping is captured as flat facts per module and delegated to
 * [EffectivePreviewModules].
 */
@Service(Service.Level.PROJECT)
class AsfpPreviewModules(private val project: Project) {

  /**
   * Snapshot derived from the live per-module model, rebuilt whenever the model
   * instance changes.
   */
  private class Snapshot(
    val model: PerModuleProjectModel,
    val index: EffectivePreviewModules.Index,
    /** Resource-only library names, computed once per model. */
    val resourceOnly: Set<String>,
    /** Resource-only library name -> code modules in its resource scope. */
    val scopeModules: Map<String, List<String>>,
  )

  private val snapshot = AtomicReference<Snapshot?>(null)

  /**
   * The module preview rendering should use for [moduleName]; the name itself
   * when no per-module model is loaded.
   */
  fun effectiveModule(moduleName: String): String {
    val current = current() ?: return moduleName
    // Follow representative links a bounded number of times before asking the index.
    var key = moduleName
    /**
     * Follows representative links at most four hops, so a cycle cannot loop forever. A missing or
     * self link leaves key unchanged, so the remaining iterations change nothing.
     */
    repeat(4) {
      val representative = current.model.modules[key]?.android?.representative ?: return@repeat
      if (representative == key) return@repeat
      key = representative
    }
    return current.index.effective(key)
  }

  fun effectiveModule(module: Module): Module {
    val mapped = effectiveModule(module.name)
    if (mapped == module.name) return module
    // If the mapped name has no module in this project, the original module is kept.
    return ModuleManager.getInstance(module.project).findModuleByName(mapped) ?: module
  }

  /**
   * Modules whose effective module is [effectiveName], including [effectiveName] itself.
   */
  fun modulesRepresentedBy(effectiveName: String): Set<String> {
    val current = current() ?: return setOf(effectiveName)
    val represented = hashSetOf(effectiveName)
    for (member in current.model.modules.keys) {
      if (effectiveModule(member) == effectiveName) represented.add(member)
    }
    return represented
  }

  /**
   * Whether [moduleName] is one of the resource-only libraries.
   */
  fun isResourceOnlyLibrary(moduleName: String): Boolean =
    current()?.resourceOnly?.contains(moduleName) == true

  /**
   * Code modules whose resource scope includes the resource-only library
   * [moduleName]; empty otherwise.
   */
  fun codeModulesForResources(moduleName: String): List<String> =
    current()?.scopeModules?.get(moduleName) ?: emptyList()

  private fun current(): Snapshot? {
    // Without a sync result there is no snapshot, and the public methods fall back to identity or
    // empty answers.
    val result = PerModuleProjectState.getInstance(project).result ?: return null
    val cached = snapshot.get()
    // The cache is keyed on model identity, not equality, so a new model instance always triggers
    // a rebuild. Concurrent callers may each build and set a snapshot for the same model.
    if (cached != null && cached.model === result.model) return cached
    return build(result.model).also { snapshot.set(it) }
  }

  private fun build(model: PerModuleProjectModel): Snapshot {
    val facts = model.modules.values.map(::toFacts)
    val index = EffectivePreviewModules.index(facts)
    val resourceOnly = facts.filter(EffectivePreviewModules::isResourceOnlyLibrary).mapTo(hashSetOf()) { it.name }
    val scopeModules = HashMap<String, MutableList<String>>()
    for (quirk in resourceOnly) {
      val representative = index.effective(quirk)
      // A resource-only library indexed to another module lists that module first in its scope.
      if (representative != quirk) {
        scopeModules.getOrPut(quirk) { ArrayList() }.add(representative)
      }
    }
    for (fact in facts) {
      // Only Android, non-test, non-synthetic modules with code sources count as code modules for
      // a resource scope.
      if (!fact.isAndroid || !fact.hasSources || fact.isTest || fact.isSynthetic) continue
      for (dependency in fact.directDependencies) {
        if (dependency in resourceOnly) {
          val list = scopeModules.getOrPut(dependency) { ArrayList() }
          // Several dependents may share a library; the check keeps each name once, in first-seen
          // order.
          if (fact.name !in list) list.add(fact.name)
        }
      }
    }
    return Snapshot(model, index, resourceOnly, scopeModules)
  }

  private fun toFacts(spec: IdeModuleSpec): PreviewModuleFacts {
    val android = spec.android
    // A module owns its render plan only when it has one and is not delegated to a representative.
    val ownsPlan = android != null && android.representative == null && android.renderPlan != null
    return PreviewModuleFacts(
      spec.name,
      ownsPlan,
      android?.projectType == AndroidProjectType.LIBRARY,
      EffectivePreviewModules.hasCodeSources(
        spec.sources.files, spec.sources.generatedFiles, spec.sources.srcJars),
      android?.resDirs?.isNotEmpty() == true,
      spec.hasTestRoots,
      spec.moduleDir,
      android?.namespace,
      spec.dependencies.mapNotNullTo(hashSetOf()) { (it as? IdeDependency.Module)?.name },
      android?.resourceDependencies?.toSet() ?: emptySet(),
      android?.renderPlan?.classpath?.size ?: 0,
    )
  }

  companion object {
    fun getInstance(project: Project): AsfpPreviewModules = project.service()

    /**
     * The module ASFP preview renders come from: the effective module of the
     * production Android module of [module], or [module] itself when disposed.
     */
    fun renderTargetModule(module: Module): Module {
      if (module.isDisposed || module.project.isDisposed) return module
      val production = module.getModuleSystem().getProductionAndroidModule() ?: module
      val mapped = getInstance(production.project).effectiveModule(production)
      // A disposed mapped module is never returned; the input module is used instead.
      return if (!mapped.isDisposed) mapped else module
    }
  }
}
