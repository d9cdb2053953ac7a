package com.android.tools.asfp.projectSystem.preview

import com.android.tools.asfp.projectSystem.AsfpModuleSystem
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.rendering.tokens.BuildSystemFilePreviewServices
import com.intellij.openapi.application.runReadAction
import java.nio.file.Path

/**
 * Rendering services for [buildTargetReference]'s module, backed by the state held in
 * [AsfpPreviewStateCache].
 *
 * [getClassFileFinder] — returns [AsfpClassFileFinder.forRenderInputs] over the cached render
 * inputs and the module's overlay jar.
 *
 * [getExternalLibraries] — returns the external libraries for the cached render inputs.
 *
 * Both return nothing when the module or its project is disposed or no state is cached.
 */
internal class AsfpRenderingServices(private val buildTargetReference: AsfpBuildTargetReference) :
    BuildSystemFilePreviewServices.RenderingServices {
    override fun getClassFileFinder(): AsfpClassFileFinder? {
        // A disposed module or project, or no cached state under this module name, yields no
        // finder at all.
        val module = buildTargetReference.moduleIfNotDisposed ?: return null
        if (module.project.isDisposed) return null
        val cache = AsfpPreviewStateCache.getInstance(module.project)
        val state = cache.getState(module.name) ?: return null
        // Read whether the application R class uses constant ids from the module system.
        val moduleSystem = runReadAction {
            // Disposal is checked again inside the read action because the module can be disposed
            // after the earlier check.
            if (module.isDisposed) null else ProjectSystemUtil.getModuleSystem(module) as? AsfpModuleSystem
        }
        // A missing or non-Asfp module system counts as false, so isFinalR is false and the
        // compiled-id table gets seeded.
        val removeMainRJar = moduleSystem?.applicationRClassConstantIds == true
        // Seed the compiled-id table on demand when the R class ids are not constants.
        if (!removeMainRJar) {
            cache.ensureCompiledIdsSeededIfNeeded(module)
        }
        // Null when the module system is unavailable; it is passed through unchanged as
        // appPackage.
        val consumerCompiledAppPackage = moduleSystem?.getPackageName()
        // The third parameter keeps its default value.
        return AsfpClassFileFinder.forRenderInputs(
            state.inputs,
            cache.overlayJarFor(module.name),
            project = module.project,
            isFinalR = removeMainRJar,
            appPackage = consumerCompiledAppPackage,
        )
    }

    override fun getExternalLibraries(): Iterable<Path> {
        // Same guards as getClassFileFinder, but an empty list stands in for null here.
        val module = buildTargetReference.moduleIfNotDisposed ?: return emptyList()
        if (module.project.isDisposed) return emptyList()
        val cache = AsfpPreviewStateCache.getInstance(module.project)
        val state = cache.getState(module.name) ?: return emptyList()
        // Pass the consumer's package and whether its R class uses constant ids.
        val moduleSystem = runReadAction {
            if (module.isDisposed) null else ProjectSystemUtil.getModuleSystem(module) as? AsfpModuleSystem
        }
        // An unavailable module system counts as non-constant ids, the same default
        // getClassFileFinder uses.
        val consumerCompiledAppRClassConstantIds = moduleSystem?.applicationRClassConstantIds ?: false
        val consumerCompiledAppPackage = moduleSystem?.getPackageName()
        return AsfpClassFileFinder.externalLibrariesForRenderInputs(
            state.inputs,
            consumerCompiledAppRClassConstantIds,
            consumerCompiledAppPackage,
            module.project
        )
    }
}
