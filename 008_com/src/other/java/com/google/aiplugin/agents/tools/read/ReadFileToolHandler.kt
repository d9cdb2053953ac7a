/*
 * Reads one file for an agent tool call, recording progress on the step's payload and ending with
 * a response. run resolves the path, rejects missing files and directories, asks for read
 * permission, and then takes one of two paths. Non-text files of a type the model supports come
 * back as a raw blob. Text and XML files go to readTextFile. readTextFile uses the editor's
 * document, reloads it from disk only when it has no unsaved edits, records a checksum of the full
 * text and returns either all of it or a clamped line range.
 */
package com.google.aiplugin.agents.tools.read

import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.android.tools.idea.studiobot.mimetype.isText
import com.android.tools.idea.studiobot.mimetype.isXml
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.tools.ToolFileInfoFactory
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.permissions.FilePermission
import com.google.studiobot.agentsdk.permissions.FilePermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem

/** Handles filesystem reads. */
class ReadFileToolHandler(
  private val context: ToolContext,
  private val args: ReadFileArgs,
  private val localFileSystem: VirtualFileSystem,
) : ToolHandler {
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    // The payload is set before any check, so even a failed step shows the requested arguments.
    step.updatePayload(ReadFilePayload(args))

    val virtualFile =
      findVirtualFile(
        args.absolutePath,
        localFileSystem,
        true,
      )
    if (virtualFile == null) {
      step.setResponse(
        Response.error("File not found", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
      )
      return
    }
    // A directory is reported with the same not-found status as a missing file.
    if (virtualFile.isDirectory) {
      step.setResponse(
        Response.error(
          "Given path is a directory, not a file",
          ToolExecutionStatus.ERR_FILE_NOT_FOUND,
        )
      )
      return
    }

    if (
      !context.isPermissionApproved(
        step,
        FilePermissionRequest(
          context = PermissionChecker.Context(context.project, context.permissionChecker),
          path = args.absolutePath,
          operation = FilePermission.FileOperation.READ,
          file = virtualFile,
        ),
      )
    ) {
      // On denial this returns without setting a response of its own.
      return
    }

    val fileInfo = ToolFileInfoFactory.fromVirtualFile(virtualFile, context.project)
    step.updatePayload(
      ReadFilePayload(args, fileDisplayName = fileInfo.displayName)
    )

    // A file whose type cannot be determined counts as UNKNOWN, which is neither text nor XML and
    // so takes the binary branch.
    val mimeType = MimeType.forVirtualFile(context.project, virtualFile) ?: MimeType.UNKNOWN
    if (!mimeType.isText && !mimeType.isXml) {
      // Only types listed in the model config's supportedBlobTypes are sent as bytes.
      if (context.modelConfig.supportedBlobTypes.any { it.value == mimeType }) {
        val contents = virtualFile.contentsToByteArray()
        val blob = Blob(contents, mimeType)
        step.updatePayload(
          ReadFilePayload(
            args,
            fileDisplayName = fileInfo.displayName,
            blob = blob,
          )
        )
        step.setResponse(
          Response.success(
            "Read ${contents.size} bytes successfully.",
            listOf(blob),
            ToolExecutionStatus.OK,
          )
        )
      } else {
        // Other binary types still succeed, but the response carries only this message and no
        // content.
        step.setResponse(
          Response.success("Could not serialize ${virtualFile.path} of mime type $mimeType")
        )
      }
      return
    }

    step.setResponse(readTextFile(step, virtualFile))
  }

  private suspend fun readTextFile(step: MutableToolCallStep, virtualFile: VirtualFile): Response {
    val document =
      readAction {
        // See if the file is already open in the editor, we give priority to this content
        FileDocumentManager.getInstance().getDocument(virtualFile)
      }
        ?: return Response.error(
          "Could not get document",
          ToolExecutionStatus.ERR_FILE_NOT_FOUND,
        )

    // Skipping the reload when there are unsaved edits keeps the agent reading what the user sees
    // in the editor.
    if (!FileDocumentManager.getInstance().isDocumentUnsaved(document)) {
      // Ensure we read the latest code from disk. However, we do not override unsaved changes.
      invokeAndWaitIfNeeded {
        FileDocumentManager.getInstance().reloadFromDisk(document)
      }
    }

    val text = readAction { document.text }
    // The checksum covers the whole text, even when only a line range is returned below.
    context.documentTracker.setChecksum(
      args.absolutePath,
      AgentDocumentTracker.calculateChecksum(text),
    )

    // Both bounds at -1 means the whole file.
    if (args.startLine == -1 && args.endLine == -1) {
      return Response.success(text)
    }

    val lineCount = document.lineCount
    // Lines are 1-based, so a start below 1 becomes 1.
    val startLine = args.startLine.coerceAtLeast(1)
    val endLine =
      if (args.endLine != -1 && args.endLine <= lineCount) {
        args.endLine
      } else {
        lineCount
      }

    // For example, with 10 lines, start 12 and end -1 give 12 > 10, so the range is rejected.
    if (startLine > endLine) {
      return Response.error(
        "Line range specified is invalid",
        ToolExecutionStatus.ERR_INVALID_LINE_RANGE,
      )
    }

    return Response.success(
      readAction {
        // The line numbers are converted to 0-based indexes, and the end offset stops before the
        // last line's separator.
        document.getText(
          TextRange.create(
            document.getLineStartOffset(startLine - 1),
            document.getLineEndOffset(endLine - 1),
          )
        )
      }
    )
  }
}
