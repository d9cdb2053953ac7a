package com.android.tools.asfp.projectSystem

import androidx.compose.runtime.internal.StabilityInferred
import com.android.ide.common.rendering.api.ResourceReference
import com.android.tools.asfp.project.getAndroidBuildTopPathOrNull
import com.android.tools.asfp.soong.graph.AndroidProjectType
import com.android.tools.asfp.soong.permodule.PerModuleProjectModel
import com.android.tools.asfp.soong.render.RJarInspector
import com.android.tools.asfp.sync.PerModuleProjectState
import com.android.tools.idea.projectsystem.getModuleSystem
import com.android.tools.idea.res.AndroidFacetResourceIdManagerModelModule
import com.android.tools.idea.res.StudioResourceIdManager
import com.android.tools.res.ids.ResourceIdManager
import com.android.tools.res.ids.ResourceIdManagerBase
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.module.Module
import java.io.InputStream
import java.lang.ref.WeakReference
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.function.Consumer
import java.util.zip.ZipFile
import org.jetbrains.android.uipreview.StudioModuleClassLoaderManager

/**
 * Module-scoped [ResourceIdManager] that delegates to the manager of the render target module
 * resolved through [AsfpPreviewModules].
 */
@StabilityInferred(parameters = 0)
class AsfpResourceIdManager private constructor(
  private val module: Module,
  existing: ResourceIdManager?,
) : ResourceIdManager {

  // Own (non-delegated) ID manager. Reuses the manager that was installed before the swap, if any.
  internal val ownManager: ResourceIdManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    @Suppress("UnstableApiUsage")
    existing ?: ResourceIdManagerBase(AndroidFacetResourceIdManagerModelModule(module))
  }

  /**
   * Weak references keep the cache from holding on to a replaced model or a disposed module.
   */
  private class CachedTarget(model: PerModuleProjectModel, target: Module) {
    val modelRef: WeakReference<PerModuleProjectModel> = WeakReference(model)
    val targetRef: WeakReference<Module> = WeakReference(target)
  }

  @Volatile private var cachedTarget: CachedTarget? = null

  // True once this manager has been reset/seeded with the complete target R closure.
  @Volatile private var hasFullCompiledIds: Boolean = false

  // (Path, mtime, size) of the last seeded rClassJar, so we only re-scan when it changes.
  @Volatile private var lastSeededRJarStamp: Triple<Path, Long, Long>? = null

  /**
   * Falls back to this module when disposed or when no model exists, so delegate() uses
   * ownManager.
   */
  internal fun resolveTargetModule(): Module =
    if (module.isDisposed || module.project.isDisposed) module
    else {
      val model = PerModuleProjectState.getInstance(module.project).result?.model
                    ?: return module
      // Reuse cached target while the model hasn't changed.
      cachedTarget?.let {
        val cached = it.targetRef.get()
        // only return if the model ref hasn't expired AND the module hasn't been disposed.
        if (it.modelRef.get() === model && cached != null && !cached.isDisposed) return cached
      }
      AsfpPreviewModules.renderTargetModule(module).also {
        // Only cache when the resolved module is the effective module.
        if (it.name == AsfpPreviewModules.getInstance(module.project).effectiveModule(module.name)) {
          cachedTarget = CachedTarget(model, it)
        }
      }
    }

  private fun delegate(): ResourceIdManager {
    val target = resolveTargetModule()
    if (target == module) return ownManager
    // Prefer the target's ASFP-aware manager, falling back to its registered service. Use the
    // target's own (non-delegated) manager to avoid nested delegation.
    val targetService = ensureInstalled(target) ?: target.getService(ResourceIdManager::class.java)
                          ?: return ownManager
    return (targetService as? AsfpResourceIdManager)?.ownManager ?: targetService
  }

  override fun getFinalIdsUsed(): Boolean = delegate().finalIdsUsed

  override fun getGeneration(): Long = delegate().generation
  override fun getOrGenerateId(resource: ResourceReference): Int = delegate().getOrGenerateId(resource)

  override fun getCompiledId(resource: ResourceReference): Int? = delegate().getCompiledId(resource)

  override fun findById(id: Int): ResourceReference? = delegate().findById(id)

  override fun resetCompiledIds(rClassProvider: Consumer<ResourceIdManager.RClassParser>) {
    val target = resolveTargetModule()
    if (target == module) {
      resetOwnCompiledIds(rClassProvider, isFullTargetClosure = true)
      return
    }

    // Only a reset from the production module covers the target's full closure; otherwise
    // try to seed the target from its final R jar.
    val isFullClosureDelegate = (module.getModuleSystem().getProductionAndroidModule() ?: module) == target
    val delegate = ensureInstalled(target) ?: target.getService(ResourceIdManager::class.java)
    val targetConcrete = delegate as? AsfpResourceIdManager
    if (targetConcrete == null) {
      // A target without the ASFP wrapper has no partial-reset path, so only the production module
      // may reset it.
      if (isFullClosureDelegate) delegate?.resetCompiledIds(rClassProvider)
      return
    }

    // A non-production module first tries the target's final R jar. It falls back to a partial
    // reset only when that fails and the target has no complete IDs yet, so complete IDs are never
    // overwritten by a partial closure.
    if (isFullClosureDelegate) {
      targetConcrete.resetOwnCompiledIds(rClassProvider, isFullTargetClosure = true)
    } else if (
      !targetConcrete.trySeedTargetFinalRJar(target) &&
        !targetConcrete.hasFullCompiledIds
    ) {
      targetConcrete.resetOwnCompiledIds(rClassProvider, isFullTargetClosure = false)
    }
  }

  private fun resetOwnCompiledIds(
    rClassProvider: Consumer<ResourceIdManager.RClassParser>,
    isFullTargetClosure: Boolean,
  ) {
    // Cleared before parsing so that a reset that throws part-way is never taken as complete or as
    // matching an earlier jar.
    hasFullCompiledIds = false
    lastSeededRJarStamp = null
    var parsedAny = false
    ownManager.resetCompiledIds(Consumer { parser ->
      rClassProvider.accept(object : ResourceIdManager.RClassParser {
        override fun parseUsingReflection(rClass: Class<*>) {
          parsedAny = true
          parser.parseUsingReflection(rClass)
        }

        override fun parseBytecode(rClass: ByteArray, rClassProvider: (String) -> ByteArray) {
          parsedAny = true
          parser.parseBytecode(rClass, rClassProvider)
        }
      })
    })
    // Only a full-closure reset in which the provider actually handed over at least one R class
    // counts as complete. An empty provider leaves this false, so later resets and seeds still
    // run.
    hasFullCompiledIds = isFullTargetClosure && parsedAny
  }

  /**
   * Returns true only when the target now holds IDs from the complete final R jar. Any false
   * return leaves the caller to decide whether a partial reset is needed.
   */
  private fun trySeedTargetFinalRJar(targetModule: Module): Boolean {
    if (targetModule.isDisposed || targetModule.project.isDisposed) return false
    val buildTop = getAndroidBuildTopPathOrNull(targetModule.project) ?: return false
    val model = PerModuleProjectState.getInstance(targetModule.project).result?.model ?: return false
    val spec = model.modules?.get(targetModule.name) ?: return false
    val plan = spec.android?.renderPlan ?: return false
    if (plan.projectType != AndroidProjectType.APP) return false

    val rJarRel = plan.rClassJar ?: return false
    val rJar = (if (rJarRel.isAbsolute) rJarRel else buildTop.resolve(rJarRel)).normalize()
    if (!Files.isRegularFile(rJar) || !RJarInspector.hasFinalFields(rJar)) return false
    val attrs = runCatching { Files.readAttributes(rJar, BasicFileAttributes::class.java) }.getOrNull()
                  ?: return false
    val stamp = Triple(rJar, attrs.lastModifiedTime().toMillis(), attrs.size())
    // The same path, mtime and size as the last successful seed means the jar is unchanged, so the
    // rescan is skipped.
    if (hasFullCompiledIds && lastSeededRJarStamp == stamp) return true

    val seeded = runCatching {
      ZipFile(rJar.toFile()).use { zip ->
        val entries = zip.entries().asSequence().map { it.name }.toSet()
        val namespacedRClass = plan.namespace
          ?.takeIf { it.isNotBlank() }
          ?.replace('.', '/')
          ?.let { "$it/R.class" }
        // Namespace "com.example" gives "com/example/R.class". When that entry is absent, every
        // R.class in the jar is parsed.
        val topLevelRClasses =
          if (namespacedRClass != null && namespacedRClass in entries) {
            listOf(namespacedRClass)
          } else {
            entries.filter { it == "R.class" || it.endsWith("/R.class") }
          }
        // Non-local return: the jar has no R class, so nothing is reset.
        if (topLevelRClasses.isEmpty()) return false

        resetOwnCompiledIds(Consumer { parser ->
          for (rClassEntry in topLevelRClasses) {
            val entry = zip.getEntry(rClassEntry) ?: continue
            val bytes = zip.getInputStream(entry).use { it.readAllBytes() } ?: continue
            // For "com/example/R.class" the prefix is "com/example/". The inner class
            // "com/example/R$string" then resolves to the entry "com/example/R$string.class".
            val packagePrefix = rClassEntry.removeSuffix("R.class")
            parser.parseBytecode(bytes) { internalName ->
              val className = internalName.substringAfterLast('/')
              val classEntry = zip.getEntry(packagePrefix + className + ".class")
              // A missing inner class yields an empty array rather than failing the whole seed.
              classEntry?.let { zip.getInputStream(it).use(InputStream::readAllBytes) } ?: ByteArray(0)
            }
          }
        }, isFullTargetClosure = true)
        // resetOwnCompiledIds sets this flag, so seeding counts as successful only if at least one
        // R class was parsed.
        hasFullCompiledIds
      }
    }.getOrDefault(false)

    // The stamp is recorded only on success, so a failed or empty seed is retried next time.
    if (seeded) lastSeededRJarStamp = stamp
    return seeded
  }

  override fun resetDynamicIds() {
    delegate().resetDynamicIds()
    // Clear the target's cached class loaders so classes are reloaded after resources change.
    val target = resolveTargetModule()
    if (target != module && !target.isDisposed) {
      StudioModuleClassLoaderManager.get().clearCache(target)
    }
  }

  companion object {
    private val installLock = Any()

    /**
     * Replaces this module's [ResourceIdManager] service with an ASFP-aware wrapper. Returns the
     * installed wrapper, or null if the module is disposed, has no service container, or already
     * uses a manager other than the platform default.
     */
    @Suppress("UnstableApiUsage")
    fun ensureInstalled(module: Module): AsfpResourceIdManager? {
      if (module.isDisposed || module.project.isDisposed) return null
      // Fast path: already installed.
      (module.getServiceIfCreated(ResourceIdManager::class.java) as? AsfpResourceIdManager)?.let { return it }
      val container = module as? ComponentManagerEx ?: return null
      return synchronized(installLock) {
        // Checked again under the lock because disposal or another install may have happened since
        // the fast path.
        if (module.isDisposed || module.project.isDisposed) return null
        val existing = module.getServiceIfCreated(ResourceIdManager::class.java)
        if (existing is AsfpResourceIdManager) return@synchronized existing
        // Only the platform default, or no service at all, is replaced. Any other custom manager
        // is left in place.
        if (existing != null && existing !is StudioResourceIdManager) return null
        // The prior manager is handed over so that ownManager keeps its existing IDs.
        AsfpResourceIdManager(module, existing).also {
          container.replaceRegularServiceInstance(ResourceIdManager::class.java, it)
        }
      }
    }

    /**
     * Returns the module's manager only if its service was already created, installing the ASFP
     * wrapper over it when possible.
     */
    @Suppress("UnstableApiUsage")
    fun installedIfCreated(module: Module): ResourceIdManager? {
      // getServiceIfCreated never creates the service, so this returns null for modules whose
      // manager was never requested.
      val base = module.getServiceIfCreated(ResourceIdManager::class.java)
      return base?.let {
        ensureInstalled(module) ?: base
      }
    }
  }
}
