/*
 * Caches the header search directories that the C/C++ workspace reports for each
 * module/variant/ABI, plus every file named jni.h that sits directly inside them. refresh clears
 * all three collections and rebuilds them by passing each search path to add. add files the
 * directory under its key, records its absolute path and scans its children. Queries read only
 * what the last refresh or add stored.
 */
package com.android.tools.ndk.sync

import com.android.tools.idea.ndk.ModuleVariantAbi
import com.android.tools.idea.ndk.NativeHeaderDir
import com.android.tools.ndk.configuration.moduleVariantAbi
import com.google.common.annotations.VisibleForTesting
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.jetbrains.cidr.lang.OCLanguageUtilsBase
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import java.io.File
import java.nio.file.Path

/**
 * This structure records the header directories available to each module/variant/abi, and the
 * jni.h headers found directly inside those directories.
 */
class NativeHeaderDirCache(
    val project: Project
) {

    private val headerDirsByModule = mutableMapOf<ModuleVariantAbi, MutableSet<NativeHeaderDir>>()
    /**
     * Sorted set of absolute directory paths; lookups match whole paths exactly, never prefixes.
     */
    private val headerDirFiles = sortedSetOf<Path>()
    private val jniHeaderFiles = mutableSetOf<VirtualFile>()

    fun refresh() {
        // Returns before clearing, so data cached earlier stays when C++ support is disabled.
        if (OCLanguageUtilsBase.isCppSupportDisabled(project)) return
        headerDirsByModule.clear()
        headerDirFiles.clear()
        jniHeaderFiles.clear()
        // Configurations whose moduleVariantAbi is null are skipped.
        OCWorkspace.getInstance(project).configurations.forEach { config ->
            val moduleVariantAbi = config.moduleVariantAbi ?: return@forEach
            config.allCompilerSettings
                .flatMap { it.headersSearchPaths.stream() }
                .map {
                    NativeHeaderDir(
                        File(it.path),
                        it.isBuiltInHeaders,
                        it.kind == HeadersSearchPath.Kind.USER
                    )
                }
                .forEach { add(moduleVariantAbi, it) }
        }
    }

    @VisibleForTesting
    fun add(moduleVariantAbi: ModuleVariantAbi, nativeHeaderDir: NativeHeaderDir) {
        headerDirsByModule
            .computeIfAbsent(moduleVariantAbi) { mutableSetOf() }
            .add(nativeHeaderDir)

        val jniHeaderDir = nativeHeaderDir.dir
        val jniHeaderDirAbsolutePath = jniHeaderDir.absoluteFile
        headerDirFiles.add(jniHeaderDirAbsolutePath.toPath())
        // A directory absent from the virtual file system adds no headers; only direct children
        // named exactly jni.h count.
        VirtualFileManager.getInstance().findFileByNioPath(jniHeaderDirAbsolutePath.toPath())
            ?.children?.filter { it.name == "jni.h" }
            ?.forEach { addJniHeader(it) }
    }

    @VisibleForTesting
    fun addJniHeader(virtualFile: VirtualFile) {
        jniHeaderFiles.add(virtualFile)
    }

    fun getNativeHeaderDirs(moduleVariantAbi: ModuleVariantAbi): Set<NativeHeaderDir> =
        headerDirsByModule[moduleVariantAbi].orEmpty()

    /**
     * Merges directories across every variant and ABI whose module name matches; equal entries
     * collapse in the set.
     */
    fun getNativeHeaderDirs(module: String): Set<NativeHeaderDir> =
        headerDirsByModule
            .filterKeys { it.moduleName == module }
            .values
            .flatten()
            .toSet()

    /**
     * Exposes the live backing set, so a later refresh or add changes what holders see.
     */
    val jniHeaders: Set<VirtualFile>
        get() = jniHeaderFiles

    fun isUnderSomeNativeHeaderDir(file: File): Boolean {
        // Check the file and each of its ancestors, so that nested header dirs don't hide an outer one.
        var dir: Path? = file.absoluteFile.toPath()
        // Example: for /a/b/c.h it checks /a/b/c.h, /a/b, /a and then /, and returns true on the
        // first recorded path.
        while (dir != null) {
            if (headerDirFiles.contains(dir)) return true
            dir = dir.parent
        }
        return false
    }

    companion object {
        fun getInstance(project: Project): NativeHeaderDirCache =
            project.getService(NativeHeaderDirCache::class.java)
    }
}
