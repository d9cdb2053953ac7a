/*
 * Counts edits to Blueprint files from three sources into one shared counter: PSI tree changes,
 * editor document changes and VFS events on disk. The count is exposed as modificationCount, so
 * cached values that depend on it become stale whenever any source fires. All three listeners are
 * registered in init with the service as their parent disposable, so they detach together when the
 * project service is disposed. Callers can also bump the counter directly through
 * incModificationCount.
 */
package com.android.tools.asfp.debug.dap.soong

import com.android.altlang.soong.BlueprintFileType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiTreeChangeAdapter
import com.intellij.psi.PsiTreeChangeEvent
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicLong

/**
 * Project-level stock [ModificationTracker] for all Blueprint PSI 
 * structural changes, Editor keystrokes, and Virtual File System disk changes.
 */
@Service(Service.Level.PROJECT)
class BlueprintModificationTracker(val project: Project) : ModificationTracker, Disposable {
    /**
     * Shared by all three listeners and incModificationCount; incrementAndGet keeps increments
     * from different threads from being lost.
     */
    private val count = AtomicLong()

    init {
        // 1. PsiListener (Structural/Keyboard changes under Psi hierarchy)
        PsiManager.getInstance(project).addPsiTreeChangeListener(object : PsiTreeChangeAdapter() {
            override fun beforeChildrenChange(event: PsiTreeChangeEvent) = handle(event)
            override fun childAdded(event: PsiTreeChangeEvent) = handle(event)
            override fun childRemoved(event: PsiTreeChangeEvent) = handle(event)
            override fun childReplaced(event: PsiTreeChangeEvent) = handle(event)
            override fun childrenChanged(event: PsiTreeChangeEvent) = handle(event)
            override fun childMoved(event: PsiTreeChangeEvent) = handle(event)
            override fun propertyChanged(event: PsiTreeChangeEvent) = handle(event)

            // Resolves the affected file by trying, in order, the event's file, the parent if it
            // is itself a PsiFile, then the containing file of the parent or child; if all are
            // null the event is ignored.
            private fun handle(event: PsiTreeChangeEvent) {
                val psiFile = event.file 
                    ?: (event.parent as? PsiFile)
                    ?: event.parent?.containingFile
                    ?: event.child?.containingFile
                if (psiFile != null) {
                    val name = psiFile.name
                    // The BlueprintFileType check also catches Blueprint files with other names,
                    // while the name checks match .bp files whatever type they were assigned; a
                    // name ending in ".bp" already covers "Android.bp".
                    if (psiFile.fileType is BlueprintFileType || 
                        name == "Android.bp" || name.endsWith(".bp")) {
                        count.incrementAndGet()
                    }
                }
            }
        }, this)

        // 2. EditorListener (Catches document changes to open Blueprint editor documents instantly)
        EditorFactory.getInstance().eventMulticaster.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                // Documents with no backing virtual file give null here and are skipped.
                val vFile = FileDocumentManager.getInstance().getFile(event.document)
                if (vFile != null) {
                    val name = vFile.name
                    if (vFile.fileType is BlueprintFileType || 
                        name == "Android.bp" || name.endsWith(".bp")) {
                        count.incrementAndGet()
                    }
                }
            }
        }, this)

        // 3. VFSListener (Catches raw disk saves, build system edits, or version control operations)
        ApplicationManager.getApplication().messageBus.connect(this).subscribe(
            VirtualFileManager.VFS_CHANGES,
            object : BulkFileListener {
                override fun after(events: List<VFileEvent>) {
                    for (event in events) {
                        val file = event.file
                        // When the event has no VirtualFile (for example a deleted file), the name
                        // is taken from the last segment of the event path; a path with no file
                        // name gives null and does not match.
                        val name = file?.name ?: Path.of(event.path).fileName?.toString()
                        if (name == "Android.bp" || name?.endsWith(".bp") == true) {
                            count.incrementAndGet()
                            // Stops scanning after the first match, so a batch with many .bp
                            // changes still adds exactly 1.
                            break // One increment is sufficient for the entire batch
                        }
                    }
                }
            }
        )
    }

    /**
     * Manual bump for callers that know Blueprint data changed without any of the listeners seeing
     * it.
     */
    fun incModificationCount() {
        count.incrementAndGet()
    }

    override val modificationCount: Long get() = count.get()

    /**
     * Nothing to release here, because every listener was registered with this service as its
     * parent disposable.
     */
    override fun dispose() {}

    companion object {
        fun getInstance(project: Project): BlueprintModificationTracker {
            return project.service<BlueprintModificationTracker>()
        }
    }
}
