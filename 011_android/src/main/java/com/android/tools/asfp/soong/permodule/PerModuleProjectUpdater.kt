package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.OUT_PATH
import com.android.tools.asfp.soong.project.SoongEntitySource
import com.intellij.java.workspace.entities.JavaModuleSettingsEntity
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.RootsChangeRescanningInfo
import com.intellij.openapi.roots.ex.ProjectRootManagerEx
import com.intellij.openapi.util.EmptyRunnable
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.FacetEntity
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.jetbrains.kotlin.idea.workspaceModel.CompilerArgumentsSerializer
import org.jetbrains.kotlin.idea.workspaceModel.KotlinSettingsEntity
import java.nio.file.Path

/**
 * Replaces the project's modules with a freshly generated slice identified by [entitySource].
 *
 * Module entities from any other source are removed, this source's entities are replaced by the
 * new slice, and the generated entities are applied, all in a single write.
 */
internal class PerModuleProjectUpdater(
    private val project: Project,
    private val entitySource: EntitySource = SoongEntitySource,
) {
    /** The replacement slice with everything it declares resolved, ready to apply. */
    class Prepared(internal val storage: MutableEntityStorage, internal val generated: GeneratedEntities)

    /**
     * Generates the replacement slice on a background dispatcher. Building checks for
     * cancellation, so the sync can abandon it by cancelling.
     */
    suspend fun prepare(
        model: PerModuleProjectModel,
        buildTop: Path,
        requested: RequestedModules = RequestedModules.ALL,
        outDir: Path = buildTop.resolve(OUT_PATH),
    ): Prepared =
        withContext(Dispatchers.Default) {
            val next = MutableEntityStorage.create()
            val urls = project.workspaceModel.getVirtualFileUrlManager()
            PerModuleWorkspaceBuilder(model, buildTop, next, entitySource, urls, outDir).build {
                // ensureActive throws once the sync is cancelled, and the half-built storage is
                // discarded.
                ensureActive()
            }
            Prepared(next, GeneratedEntities(model, buildTop, urls, requested))
        }

    /** Applies a prepared slice in one write action, running [beforeApply] first inside it. */
    suspend fun commit(prepared: Prepared, beforeApply: () -> Unit = {}) {
        edtWriteAction {
            // This runs inside the same write action as the apply, so no one sees the state
            // between the two.
            beforeApply()
            applyNow(prepared.storage, prepared.generated)
        }
    }

    /**
     * Applies a prepared slice. Facets and module settings are compared by what the compiler
     * reads from them, not by the entities that carry them.
     *
     * @return whether those settings changed, in which case a roots change is reported.
     */
    fun applyNow(next: MutableEntityStorage, generated: GeneratedEntities): Boolean {
        val workspaceModel = project.workspaceModel
        // This snapshot is taken before the update so the settings can be compared afterwards.
        val before = facets(workspaceModel.currentSnapshot)
        // The removal of modules from other sources, the replacement of this source's entities and
        // the generated entities all go in one update, so no snapshot shows a partial result.
        workspaceModel.updateProjectModel("Soong Sync (per module)") { builder ->
            builder
                .entities(ModuleEntity::class.java)
                .filterNot { it.entitySource == entitySource }
                .toList()
                .forEach { builder.removeEntity(it) }
            // Any entity of this source that is absent from next is dropped here.
            builder.replaceBySource({ it == entitySource }, next)
            generated.applyTo(builder)
        }
        // Only signal a roots change when the compiler-relevant settings actually differ.
        val changed = facets(workspaceModel.currentSnapshot) != before
        if (changed) {
            ProjectRootManagerEx.getInstanceEx(project)
                .makeRootsChange(EmptyRunnable.getInstance(), RootsChangeRescanningInfo.NO_RESCAN_NEEDED)
        }
        return changed
    }

    /** Applies generated entities in their own write action. */
    suspend fun applyGenerated(generated: GeneratedEntities): Int =
        edtWriteAction { applyGeneratedNow(generated) }

    /**
     * Regenerates the entities for what a build produced, declaring again the srcjar roots among
     * [built] that the index lost, and applies them.
     */
    suspend fun applyGenerated(
        model: PerModuleProjectModel,
        buildTop: Path,
        requested: RequestedModules,
        built: Collection<String> = emptyList(),
    ): Int {
        val urls = project.workspaceModel.getVirtualFileUrlManager()
        val redeclare = rootsMissingFromIndex(buildTop, built)
        val generated = withContext(Dispatchers.IO) {
            GeneratedEntities(model, buildTop, urls, requested, redeclare = redeclare)
        }
        return applyGenerated(generated)
    }

    /** Which built srcjar roots the index no longer has in content, and so have to be declared again. */
    internal suspend fun rootsMissingFromIndex(buildTop: Path, targets: Collection<String>): Set<Path> {
        // This suspends on the IO dispatcher and in readAction, so it must not be called while
        // holding read access.
        ThreadingAssertions.assertNoReadAccess()
        // Only targets ending in ".srcjar" are checked; with none, the index is not consulted.
        val srcJars = targets.filter { it.endsWith(SRCJAR_SUFFIX) }
        if (srcJars.isEmpty()) return emptySet()
        val index = WorkspaceFileIndex.getInstance(project)
        val jarFileSystem = JarFileSystem.getInstance()
        val roots =
            withContext(Dispatchers.IO) {
                srcJars.associateWith { relPath ->
                    VfsUtil.findFile(buildTop.resolve(relPath), true)?.let(jarFileSystem::getJarRootForLocalFile)
                }
            }
        // isInContent needs read access. Files not found and non-jars map to null and are never
        // reported as missing.
        val missing = readAction { roots.filterValues { it != null && !index.isInContent(it) }.keys }
        if (missing.isNotEmpty())
            // At most five paths are logged, so a large batch stays readable.
            LOG.info(
                "Declaring ${missing.size} srcjar roots again, which the index lost: ${missing.take(5)}"
            )
        // The keys are the target strings as given, so the returned paths are relative in the same
        // way as the targets.
        return missing.mapTo(HashSet(), Path::of)
    }

    /**
     * The count is set inside the update block and read after it returns.
     */
    fun applyGeneratedNow(generated: GeneratedEntities): Int {
        var changed = 0
        project.workspaceModel.updateProjectModel("Soong artifacts (per module)") {
            changed = generated.applyTo(it)
        }
        return changed
    }

    /**
     * What the compiler actually reads, and nothing of the entities that carry it.
     *
     * Compiler arguments are stored as a string and parsed; the parsed plugin classpaths are
     * cached per distinct arguments string.
     */
    private fun facets(storage: EntityStorage): Set<List<Any?>> {
        // Kotlin's getOrPut treats a null value as absent, so arguments that fail to parse are
        // parsed again each time they occur.
        val plugins = HashMap<String, List<String>?>()
        // A set ignores order and collapses identical entries, so reordered entities do not count
        // as a change.
        val result = HashSet<List<Any?>>()
        storage.entities(KotlinSettingsEntity::class.java).forEach {
            val classpaths =
                it.compilerArguments?.let { arguments ->
                    plugins.getOrPut(arguments) {
                        CompilerArgumentsSerializer.deserializeFromString(arguments)
                            ?.pluginClasspaths
                            ?.toList()
                    }
                }
            result +=
                listOf(
                    it.module.name,
                    it.additionalVisibleModuleNames,
                    it.compilerSettings?.additionalArguments,
                    classpaths,
                )
        }
        storage.entities(FacetEntity::class.java).forEach {
            // The facet configuration is compared as XML text.
            result += listOf(it.module.name, it.typeId, it.configurationXmlTag)
        }
        storage.entities(JavaModuleSettingsEntity::class.java).forEach {
            result += listOf(it.module.name, it.languageLevelId)
        }
        return result
    }

    private companion object {
        val LOG = Logger.getInstance(PerModuleProjectUpdater::class.java)
        const val SRCJAR_SUFFIX = ".srcjar"
    }
}
