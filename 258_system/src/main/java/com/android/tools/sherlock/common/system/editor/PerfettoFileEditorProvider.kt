package com.android.tools.sherlock.common.system.editor

import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import kotlin.io.path.extension
import org.jdom.Element
import org.jetbrains.annotations.NonNls

/**
 * Provider for the Perfetto Trace editor.
 *
 * This class is responsible for determining if a given file can be opened in the
 * Perfetto trace editor and for creating the editor instance. It also delegates
 * the persistence and restoration of the editor's state to the
 * [PerfettoEditorStateManager] service.
 */
class PerfettoFileEditorProvider : FileEditorProvider, DumbAware {

    /**
     * Accepts a file if it has a supported Perfetto trace extension.
     */
    override fun accept(project: Project, file: VirtualFile): Boolean = isPerfettoFile(file)

    /**
     * Creates a new [PerfettoFileEditor] instance for the given file.
     */
    override fun createEditor(project: Project, file: VirtualFile): PerfettoFileEditor {
        return PerfettoFileEditor(project, file)
    }

    /**
     * Files this provider accepts open only in this editor, with no default editor alongside it.
     */
    override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_DEFAULT_EDITOR

    /**
     * Saved editor state is matched to this provider by this id. Changing it leaves earlier saved
     * state unmatched.
     */
    override fun getEditorTypeId(): String = TYPE_ID

    /**
     * Writes the editor state to the workspace file by delegating to the
     * [PerfettoEditorStateManager] service.
     */
    override fun writeState(state: FileEditorState, project: Project, targetElement: Element) {
        // The service is per project, so each project keeps its own state cache.
        val stateManager = project.getService(PerfettoEditorStateManager::class.java)
        stateManager.writeState(state, targetElement)
    }

    /**
     * Reads the editor state from the workspace file by delegating to the
     * [PerfettoEditorStateManager] service.
     */
    override fun readState(sourceElement: Element, project: Project, file: VirtualFile): FileEditorState {
        val stateManager = project.getService(PerfettoEditorStateManager::class.java)
        return stateManager.readState(sourceElement, file)
    }

    companion object {
        @NonNls
        private const val TYPE_ID: String = "perfetto"

        /**
         * Extensions are compared after lowercasing, so entries here must stay lower case. For
         * example, "TRACE" matches, while "x.trace.gz" has extension "gz" and does not.
         */
        private val PERFETTO_FILE_EXTENSIONS = listOf("perfetto", "trace", "pftrace", "perfetto-trace")

        /**
         * Checks if a [VirtualFile] is a recognized Perfetto file based on its extension.
         *
         * @param file The virtual file to check.
         * @return `true` if the file is a Perfetto file, `false` otherwise.
         */
        fun isPerfettoFile(file: VirtualFile): Boolean = isPerfettoExtension(file.extension)

        /**
         * Checks if a [Path] points to a recognized Perfetto file based on its extension.
         *
         * @param path The path to check.
         * @return `true` if the file is a Perfetto file, `false` otherwise.
         */
        fun isPerfettoFile(path: Path): Boolean = isPerfettoExtension(path.extension)

        private fun isPerfettoExtension(extension: String?): Boolean {
            // A file with no extension yields null, which is never in the list, so the result is
            // false.
            return extension?.lowercase() in PERFETTO_FILE_EXTENSIONS
        }
    }
}
