package com.android.studio.ml.vcs

import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.getDiffInfo
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diff.impl.patch.BinaryFilePatch
import com.intellij.openapi.diff.impl.patch.FilePatch
import com.intellij.openapi.diff.impl.patch.IdeaTextPatchBuilder
import com.intellij.openapi.diff.impl.patch.UnifiedDiffWriter
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.ByteBackedContentRevision
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.CommitContext
import com.intellij.openapi.vcs.changes.ContentRevision
import com.intellij.openapi.vcs.changes.CurrentContentRevision
import com.intellij.openapi.vcs.changes.SimpleContentRevision
import com.intellij.openapi.vcs.changes.patch.BlobIndexUtil
import com.intellij.openapi.vcs.changes.patch.CreatePatchCommitExecutor
import com.intellij.openapi.vcs.changes.patch.GitPatchWriter
import com.intellij.openapi.vcs.changes.patch.PatchWriter
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.findDocument
import com.intellij.openapi.vfs.limits.FileSizeLimit
import com.intellij.openapi.vfs.toNioPathOrNull
import com.intellij.vcs.commit.CommitWorkflowUi
import com.intellij.vcsUtil.VcsUtil
import java.io.StringWriter
import java.nio.file.Paths
import java.util.UUID

/**
 * Project-level service that builds [FileChange]s and diffs from VCS changes.
 */
@Service(Service.Level.PROJECT)
internal class CodeChangeService(private val project: Project) {

    /**
     * The session id for this service instance. This is used to identify the session that created the changes.
     */
    private val sessionId = UUID.randomUUID().toString()

    /**
     * Creates a list of [FileChange]s from a collection of [Change]s.
     */
    fun fromChanges(changes: Collection<Change>): List<FileChange> {
        return changes.mapNotNull {
            // The after revision is preferred so a moved or renamed file is reported under its new
            // path; deleted files fall back to the before revision.
            val revisionFile = (it.afterRevision ?: it.beforeRevision)?.file
            if (revisionFile == null) {
                Logger.getInstance(CodeChangeService::class.java).error("Change has no revision file: $it")
                return@mapNotNull null
            }

            // A deleted file usually has no virtual file, so the path lookup can also return null,
            // and that null is passed on to FileChange.
            val virtualFile = it.virtualFile ?: LocalFileSystem.getInstance().findFileByPath(revisionFile.path)
            val changePath = revisionFile.path
            val path = Paths.get(changePath)
            val originalContent = it.beforeRevision?.content
            val newContent = it.afterRevision?.content

            // The last argument marks a new file and is true exactly when there is no before
            // revision.
            FileChange(
                sessionId,
                path,
                virtualFile,
                getDiffInfo(originalContent, newContent),
                it.beforeRevision == null
            )
        }
    }

    /**
     * Extract a collection of [Change]s from a [CommitWorkflowUi].
     */
    fun getChanges(commitWorkflowUi: CommitWorkflowUi): List<Change> {
        // Unversioned files become changes with no before revision, so later steps treat them as
        // additions.
        return commitWorkflowUi.includedChanges + commitWorkflowUi.includedUnversionedFiles.map { Change(null, CurrentContentRevision(it)) }
    }

    /**
     * Extract a collection of allowed [Change]s from a [CommitWorkflowUi].
     * A [Change] is allowed if it is not excluded by the AI exclude service.
     *
     * @param commitWorkflowUi The [CommitWorkflowUi].
     * @return A list of allowed [Change]s.
     */
    fun getAllowedChanges(commitWorkflowUi: CommitWorkflowUi): List<Change> {
        val allChanges = getChanges(commitWorkflowUi)
        return allChanges.filter { isChangeAllowed(it) }
    }

    /**
     * Extract a list of included [FileChange]s from a [CommitWorkflowUi].
     *
     * @param commitWorkflowUi The [CommitWorkflowUi].
     * @return A list of included [FileChange]s.
     */
    suspend fun getIncludedFileChanges(commitWorkflowUi: CommitWorkflowUi): List<FileChange> {
        // Filter excluded changes
        val changes = commitWorkflowUi.includedChanges.filter { isChangeAllowed(it) }
        // The wrapped change has only an after revision, so only the file's own path is checked
        // for exclusion.
        val unversionedFiles =
            commitWorkflowUi.includedUnversionedFiles.filter { isChangeAllowed(Change(null, CurrentContentRevision(it))) }
        return fromChanges(changes) + unversionedFiles.mapNotNull {
            val virtualFile = it.virtualFile
            if (virtualFile == null) {
                Logger.getInstance(CodeChangeService::class.java)
                    .error("Unversioned file has no virtual file: $it")
                return@mapNotNull null
            }

            val path = virtualFile.toNioPathOrNull()
            if (path == null) {
                Logger.getInstance(CodeChangeService::class.java).error("Unversioned file has no NIO path: $virtualFile")
                return@mapNotNull null
            }

            // Content comes from the document inside a read action, so unsaved editor text is
            // included. Files with no document, such as binary ones, are dropped with an error.
            val document = readAction { virtualFile.findDocument() }
            if (document == null) {
                Logger.getInstance(CodeChangeService::class.java).error("Unversioned file has no document: $virtualFile")
                return@mapNotNull null
            }
            FileChange(sessionId, path, virtualFile, getDiffInfo(null, document.text), true)
        }
    }

    /**
     * Checks if a change is allowed based on the AI exclude service.
     * A change is allowed if neither its before nor after revision are excluded.
     *
     * @param change The [Change] to check.
     * @return `true` if the change is allowed, `false` otherwise.
     */
    fun isChangeAllowed(change: Change): Boolean {
        val service = AiExcludeService.getInstance(project)
        // Both sides are checked, so a move into or out of an excluded path is refused.
        return !isRevisionExcluded(service, change.beforeRevision) &&
                !isRevisionExcluded(service, change.afterRevision)
    }

    private fun isRevisionExcluded(
        service: AiExcludeService,
        revision: ContentRevision?
    ): Boolean {
        val file = revision?.file
        // A missing revision, or one without a file, never counts as excluded.
        return file?.let { service.isFileExcluded(Paths.get(it.path)) } ?: false
    }

    /**
     * Builds a diff (in simple diff format) from a list of changes.
     *
     * @param changes The list of [Change]s to include in the diff.
     * @return A diff representation of the [Change]s.
     */
    suspend fun buildDiff(changes: List<Change>): String {
        val commitContext = CommitContext()
        val basePath = PatchWriter.calculateBaseDirForWritingPatch(project, changes)
        val patchBuilder = CreatePatchCommitExecutor.DefaultPatchBuilder(project)
        // Binary after-revisions are capped first, so large binary files are not loaded whole just
        // to build the patch.
        val patches = patchBuilder.buildPatches(
            basePath,
            constrainBinaryChanges(changes),
            /* forceGitStandardPaths = */ false,
            /* honorExcludedFromCommit = */ true
        )
        // This clears the version ids in place and must run before the writer below, so the
        // written headers carry no revision ids.
        sanitizePatches(patches)
        // Do custom writing to exclude some obsolete information
        val writer = FilteringPatchWriter()
        // The "\n" separator is fixed, so the output does not depend on the platform's line
        // endings.
        UnifiedDiffWriter.write(project, basePath, patches, writer, "\n", commitContext, null)
        // Binary patches are appended after all text patches, each as a Git header plus one index
        // line.
        val binaryPatches = patches.filterIsInstance<BinaryFilePatch>()
        for (patch in binaryPatches) {
            // Binary patches are written with a Git header and an index line holding the SHA-1 hashes of both sides.
            GitPatchWriter.writeGitHeader(writer, basePath, patch, "\n")
            // This writes e.g. "index <sha1 of before>..<sha1 of after>". A missing side, as in a
            // created or deleted file, gets BlobIndexUtil.NOT_COMMITTED_HASH.
            writer.write(getIndexHeader(getSha1(patch.beforeContent), getSha1(patch.afterContent)))
            writer.write("\n")
        }
        return writer.toString()
    }

    /**
     * Builds a diff (in simple diff format) from a list of file changes.
     *
     * `originalContent` should be the content of the file before the change, or `null` if the file was created
     * `newContent` should be the content of the file after the change, or `null` if the file was deleted
     *
     * @param fileChanges The list of [FileChange]s to include in the diff.
     * @param beforeRevisionName The name for the before revision.
     * @param afterRevisionName The name for the after revision.
     * @return A diff representation of the [FileChange]s.
     */
    suspend fun buildDiffFromFileChanges(
        fileChanges: List<FileChange>,
        beforeRevisionName: String = "original",
        afterRevisionName: String = "new"
    ): String {
        return buildDiff(toVcsChanges(fileChanges, beforeRevisionName, afterRevisionName))
    }

    private fun toVcsChanges(
        fileChanges: List<FileChange>,
        beforeRevisionName: String = "original",
        afterRevisionName: String = "new"
    ): List<Change> {
        return fileChanges.map {
            // One invalid entry throws and aborts the whole conversion, not just that entry.
            if (it.originalContent == null && it.newContent == null) {
                // If both originalContent and newContent are null, the change is invalid
                throw IllegalArgumentException("Both original and new content are null for ${it.path}")
            }
            val beforeRevision = it.originalContent?.let { originalContent ->
                SimpleContentRevision(originalContent, VcsUtil.getFilePath(it.path.toFile()), beforeRevisionName)
            }
            val afterRevision = it.newContent?.let { newContent ->
                SimpleContentRevision(newContent, VcsUtil.getFilePath(it.path.toFile()), afterRevisionName)
            }
            Change(beforeRevision, afterRevision)
        }
    }

    // Replaces binary after-revisions with ones whose content is capped at the content load limit.
    private fun constrainBinaryChanges(changes: List<Change>): List<Change> {
        // This stays null until the first binary after-revision is found, so the list is copied at
        // most once, and only when needed.
        var result: MutableList<Change>? = null
        for ((i, oldChange) in changes.withIndex()) {
            val afterRev = oldChange.afterRevision
            if (afterRev is ByteBackedContentRevision && IdeaTextPatchBuilder.isBinaryRevision(afterRev)) {
                result = result ?: changes.toMutableList()
                result[i] = Change(
                    oldChange.beforeRevision,
                    ConstrainedBinaryRevision(afterRev),
                    oldChange.fileStatus,
                )
            }
        }
        // With no binary after-revisions, the same list instance is returned.
        return result ?: changes
    }

    private class ConstrainedBinaryRevision(
        private val delegate: ByteBackedContentRevision
    ) : ByteBackedContentRevision by delegate {
        override fun getContentAsBytes(): ByteArray? {
            // Without a virtual file no content is returned at all.
            val inputFile = file.virtualFile ?: return null
            val maxContent = FileSizeLimit.getContentLoadLimit(inputFile.extension)
            // Files within the limit use the delegate's bytes. Larger working-copy ones are read from
            // the file on disk and cut to exactly maxContent bytes; larger ones of other revisions give null.
            if (inputFile.length <= maxContent) {
                return delegate.contentAsBytes
            }
            if (delegate !is CurrentContentRevision) return null
            return inputFile.inputStream.use { it.readNBytes(maxContent) }
        }
    }

    private fun sanitizePatches(patches: List<FilePatch>) {
        for (patch in patches) {
            patch.beforeVersionId = null
            patch.afterVersionId = null
        }
    }

    companion object {
        fun getInstance(project: Project): CodeChangeService {
            return project.service()
        }
    }

    private fun getIndexHeader(beforeHash: String, afterHash: String): String {
        return "index $beforeHash..$afterHash"
    }

    private fun getSha1(content: ByteArray?): String {
        return if (content == null) BlobIndexUtil.NOT_COMMITTED_HASH else BlobIndexUtil.getSha1(content)
    }
}
