/*
 * Supplies native debugger settings for contexts built by the Asfp provider, pointing symbol
 * lookup at the symbols folder under the Soong product output directory. getSymDirs reads the sync
 * state on each call, so it follows the latest sync and returns no directories while no sync state
 * exists. Other context types get null.
 */
package com.android.tools.asfp.debug

import com.android.sdklib.devices.Abi
import com.android.tools.asfp.sync.SoongSyncManager
import com.android.tools.idea.projectsystem.ApplicationProjectContext
import com.android.tools.ndk.run.NativeDebuggerAppContext
import com.android.tools.ndk.run.NativeDebuggerAppContextProvider
import com.android.tools.ndk.run.SymbolDir
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import java.io.File

/**
 * A getter, so the logger is looked up on every access rather than stored.
 */
private val LOG: Logger
    get() = Logger.getInstance(
        AsfpNativeDebuggerAppContextProvider::class.java
    )

/**
 * Find symbols for debugging
 */
class AsfpNativeDebuggerAppContextProvider(val project : Project) :
    NativeDebuggerAppContextProvider {
    override fun getNativeDebuggerAppContext(applicationProjectContext: ApplicationProjectContext): NativeDebuggerAppContext? {
        // Returning null indicates the app context is not applicable.
        val context = applicationProjectContext as? AsfpApplicationProjectContext ?: return null
        return object : NativeDebuggerAppContext {
            override val project = this@AsfpNativeDebuggerAppContextProvider.project
            override val applicationId: String
                get() = context.applicationId
            /**
             * No modules are verified, no source paths are remapped and no explicit symbol files
             * are given; only the symbol directory is supplied.
             */
            override val modulesToVerify = emptyList<Module>()

            /**
             * Return ${ANDROID_PRODUCT_OUT}/symbols folder
             */
            override fun getSymDirs(abis: List<Abi>) : List<SymbolDir> {
                val syncState = SoongSyncManager.getInstance(project).syncState ?: return emptyList()
                val symbols = syncState.androidProductOut.toFile().resolve("symbols")
                LOG.info("Using Soong symbol folder: $symbols")
                return listOf(SymbolDir.WithSubdirectories(symbols))
            }

            override val sourceMap = emptyMap<String, String>()
            override fun getExplicitModuleSymbolMap(abi: Abi) = emptyMap<File, File>()
        }
    }
}
