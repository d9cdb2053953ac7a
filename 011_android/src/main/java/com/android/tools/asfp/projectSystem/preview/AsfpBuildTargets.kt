package com.android.tools.asfp.projectSystem.preview

import com.android.tools.asfp.projectSystem.AsfpPreviewModules
import com.android.tools.asfp.projectSystem.AsfpResourceIdManager
import com.android.tools.idea.rendering.BuildTargetReference
import com.android.tools.idea.rendering.tokens.BuildSystemFilePreviewServices
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

/**
 * Maps a previewed file's module to a build target for the module that actually renders it.
 */
class AsfpBuildTargets : BuildSystemFilePreviewServices.BuildTargets {
    override fun from(
        module: Module,
        targetFile: VirtualFile,
    ): BuildTargetReference {
        // Redirect the render target to the module chosen by renderTargetModule.
        val targetModule = AsfpPreviewModules.renderTargetModule(module)
        // Install the resource id manager on the source module and, when it differs, on the
        // render-target module as well.
        AsfpResourceIdManager.ensureInstalled(module)
        // Identity comparison: the second install runs only when renderTargetModule returned a
        // different Module instance.
        if (targetModule !== module) AsfpResourceIdManager.ensureInstalled(targetModule)
        // The reference names the render-target module, not necessarily the module containing
        // targetFile.
        return AsfpBuildTargetReference(targetModule)
    }
}
