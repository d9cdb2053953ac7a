/*
 * Turns the files handed over by the Changes Drawer into FileChange records and opens a change
 * review session with them. launchReview asks the project's ChangeReviewSessionManager to create a
 * session. That session's intent is built by mapping each file through toFileChange, which reads
 * the live document text inside a read action and pairs it with the original contents through
 * getDiffInfo. Added files are diffed from null and deleted files are diffed to null. isEnabled
 * gates the launcher on a StudioBot flag.
 */
package com.google.tools.aiplugin.editor.changereview.actions

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.ChangesDrawerReviewLauncher
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.getDiffInfo
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewSessionManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.findDocument
import com.intellij.openapi.vfs.toNioPathOrNull
import java.nio.file.Paths

/**
 * Agentic code review launcher for the Changes Drawer.
 *
 * Launches the agentic code review experience when triggered from the Changes Drawer.
 */
@StabilityInferred(parameters = 1)
class AgentDrawerLauncher : ChangesDrawerReviewLauncher {
    /**
     * The files are converted inside the lambda passed to createSession, so the suspending
     * document reads run whenever the manager invokes that block, not when launchReview is called.
     */
    override fun launchReview(
        sessionId: String,
        project: Project,
        files: List<ChangesDrawerReviewLauncher.FileToReview>,
    ) {
        val sessionManager = ChangeReviewSessionManager.getInstance(project)
        sessionManager.createSession {
            // Each file maps to exactly one entry, in the same order, and a file whose document
            // cannot be found yields a null entry rather than being dropped.
            val intent =
                ChangeReviewSessionManager.Intent.StartSessionWithFiles(
                    files = files.map { it.toFileChange(sessionId) }
                )
            intent
        }
    }

    /**
     * Yields null only for added or modified files with no document; deleted files always produce
     * a FileChange.
     */
    private suspend fun ChangesDrawerReviewLauncher.FileToReview.toFileChange(
        sessionId: String,
    ): FileChange? {
        val review = this
        return when (review) {
            is ChangesDrawerReviewLauncher.AddedFile -> {
                // The document text is read inside the read action.
                val currentText =
                    readAction { review.virtualFile.findDocument()?.text }
                        ?: return null.also {
                            // The error is logged first, then `return null` leaves toFileChange
                            // for this file alone, and the other files are still converted.
                            Logger.getInstance(ChangesDrawerReviewLauncher.AddedFile::class.java)
                                .error("Added file should not have missing document")
                        }
                // When the virtual file has no NIO path, the path is built from its path string
                // instead; getDiffInfo(null, currentText) treats the whole current text as new
                // content.
                FileChange(
                    sessionId = sessionId,
                    filePath = review.virtualFile.toNioPathOrNull()
                        ?: Paths.get((review.virtualFile.path)),
                    virtualFile = review.virtualFile,
                    diffInfo = getDiffInfo(null, currentText),
                    isNewFile = true,
                )
            }
            is ChangesDrawerReviewLauncher.ModifiedFile -> {
                // Same document lookup as for an added file, with its own logger category.
                val currentText =
                    readAction { review.virtualFile.findDocument()?.text }
                        ?: return null.also {
                            Logger.getInstance(ChangesDrawerReviewLauncher.ModifiedFile::class.java)
                                .error("Modified file should not have missing document")
                        }
                // originalContents supplies the left side of the diff and the live document text
                // supplies the right side.
                val originalText = review.originalContents
                FileChange(
                    sessionId = sessionId,
                    filePath = review.virtualFile.toNioPathOrNull()
                        ?: Paths.get((review.virtualFile.path)),
                    virtualFile = review.virtualFile,
                    diffInfo = getDiffInfo(originalText, currentText),
                    isNewFile = false,
                )
            }
            is ChangesDrawerReviewLauncher.DeletedFile -> {
                // No document read is needed here: the diff runs from originalContents to null,
                // and isNewFile stays false.
                val originalText = review.originalContents
                FileChange(
                    sessionId = sessionId,
                    filePath = review.virtualFile.toNioPathOrNull()
                        ?: Paths.get((review.virtualFile.path)),
                    virtualFile = review.virtualFile,
                    diffInfo = getDiffInfo(originalText, null),
                    isNewFile = false,
                )
            }
        }
    }

    /**
     * The flag is read on every call, so a change to it applies without re-creating the launcher.
     */
    override fun isEnabled(): Boolean {
        return StudioBotFlags.getInstance().isChangeReviewAgentEnabled()
    }
}
