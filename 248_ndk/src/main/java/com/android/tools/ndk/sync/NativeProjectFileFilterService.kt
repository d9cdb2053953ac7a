package com.android.tools.ndk.sync

import com.android.tools.idea.gradle.project.model.NdkModuleModel
import com.android.tools.idea.util.toIoFile
import com.android.tools.ndk.AndroidNdkProjectSettings
import com.google.common.annotations.VisibleForTesting
import com.google.common.hash.BloomFilter
import com.google.common.hash.Funnels
import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.components.Service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Path

/**
 * This service tracks which files belong to the native project, so that the project view can hide
 * files unknown to CMake unless [AndroidNdkProjectSettings.showFilesUnknownToCMake] is set.
 */
@Service
class NativeProjectFileFilterService @VisibleForTesting constructor(
    private val project: Project,
    private val settings: AndroidNdkProjectSettings,
    private val headerDirCache: NativeHeaderDirCache,
    private val isModuleUsingCMake: (Module) -> Boolean
) {
    private var bloomFilter: BloomFilter<String>? = null
    private var dirty = false

    init {
        // Starting dirty makes the first refreshProjectViewIfNeeded() refresh the view.
        dirty = true

        project.messageBus.connect().subscribe(
            VirtualFileManager.VFS_CHANGES,
            object : BulkFileListener {
                override fun before(events: MutableList<out VFileEvent>) {
                    // Saves before the first clear() are ignored, since markProjectFile() throws
                    // without a filter.
                    bloomFilter ?: return
                    events.asSequence()
                        .filter { it.isFromSave }
                        .mapNotNull { it.file?.toIoFile() }
                        .forEach(::markProjectFile)
                }
            })
    }

    constructor(project: Project) : this(
        project,
        AndroidNdkProjectSettings.getInstance(project),
        project.getService(NativeHeaderDirCache::class.java),
        {
            val model = NdkModuleModel.get(it)
            // A module with no model counts as not using CMake, so all its files are shown.
            model?.buildSystems?.contains("cmake") ?: false
        }
    )

    fun clear(approximateProjectFileCount: Int) {
        dirty = true
        // Parent directories are inserted too, hence the 1000 extra slots. For example, 5000 files
        // give a filter sized for 6000 at a 0.001 false-positive rate.
        bloomFilter = BloomFilter.create(
            Funnels.stringFunnel(StandardCharsets.UTF_8),
            approximateProjectFileCount + 1000,
            0.001
        )
    }

    fun markProjectFile(file: File) {
        markProjectFile(file.fileToPath())
    }

    private fun File.fileToPath(): Path {
        var path = absoluteFile.toPath()
        // Under TEST_SRCDIR, paths are kept relative to it. Marking and lookup both go through
        // this, so they agree.
        val bazelTestRoot = System.getenv("TEST_SRCDIR")?.let { File(it).toPath() }
        if (bazelTestRoot != null && path.startsWith(bazelTestRoot)) {
            path = bazelTestRoot.relativize(path)
        }
        return path
    }

    /**
     * Records [path] and its parent directories in the bloom filter of project file paths, and marks
     * the filter as dirty.
     */
    private fun markProjectFile(path: Path) {
        // Set even when the path is already present.
        dirty = true
        val filter =
            bloomFilter ?: throw IllegalStateException("You must call clear() first.")

        val pathString = path.toString()
        // A hit means its ancestors were most likely added with it, so repeated marks do not walk
        // to the root again.
        if (filter.mightContain(pathString)) {
            return // checked this already, probably.
        }
        filter.put(pathString)

        // Marking /a/b/c.cpp also adds /a/b, /a and /.
        val parent = path.parent ?: return // stop at root
        markProjectFile(parent)
    }

    /**
     * If the filter is dirty, refresh the project view.
     */
    fun refreshProjectViewIfNeeded() {
        if (dirty) {
            // Cleared before refreshing, so marks made during the refresh set it again.
            dirty = false
            ProjectView.getInstance(project).refresh()
        }
    }

    /**
     * Return true if the project view should treat the [file] as a project file and show it.
     */
    fun shouldShowInProjectView(
        module: Module,
        file: File
    ): Boolean = when {
        // Order matters: the setting and non-CMake modules show everything, and header dirs are
        // always shown. With no filter yet, everything else is hidden.
        settings.showFilesUnknownToCMake -> true
        !isModuleUsingCMake(module) -> true
        headerDirCache.isUnderSomeNativeHeaderDir(file) -> true
        else -> bloomFilter?.mightContain(file.fileToPath().toString()) ?: false
    }

    companion object {
        fun getInstance(project: Project): NativeProjectFileFilterService {
            return project.getService(NativeProjectFileFilterService::class.java)
        }
    }
}
