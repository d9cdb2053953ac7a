/*
 * Builds the approval prompt for an agent's request to read, write or otherwise act on one local
 * file. The companion factories classify the file's type for the operation. getApprovalOptions
 * then offers project-scoped choices when the file is inside the project and folder-based choices
 * when it is outside. Each lasting choice writes one suggested permission into context.permissions
 * before it returns a decision. createRequestRationale explains why the user is being asked by
 * trying three checks in order (outside-project escalation, file-type escalation, then earlier
 * denials) and returns the first message found.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.StandardFileSystems
import com.intellij.openapi.vfs.VfsUtilCore
import java.io.File

/**
 * File permission requests.
 */
class FilePermissionRequest(
  val context: ToolContext,
  val file: File,
  val operation: FilePermission.FileOperation,
  val type: FilePermission.FileType,
) : PermissionRequest() {
  companion object {
    fun requestRead(context: ToolContext, file: File): FilePermissionRequest =
        request(context, file, FilePermission.FileOperation.READ)

    fun requestWrite(context: ToolContext, file: File): FilePermissionRequest =
        request(context, file, FilePermission.FileOperation.WRITE)

    fun request(
      context: ToolContext,
      file: File,
      operation: FilePermission.FileOperation,
    ): FilePermissionRequest {
      // The type is computed once from both the file and the operation and stored on the request;
      // suggestFileTypes recomputes it separately.
      val fileType = FilePermission.FileType.getFileType(file, operation)
      return FilePermissionRequest(context, file, operation, fileType)
    }

    /**
     * Returns the path relative to the project base path when the file lies under it, otherwise
     * the location relative to the user home, e.g. base "/home/u/proj" and path
     * "/home/u/proj/src/A.kt" give "src/A.kt".
     */
    fun getDisplayPath(context: ToolContext, file: File): String {
      val path = file.path
      val projectPath = context.project.basePath
      // The length check guarantees the index read below exists and sends a path equal to the base
      // path to the fallback.
      if (projectPath != null && path.startsWith(projectPath) && path.length > projectPath.length) {
        val separator = path[projectPath.length]
        // Requiring a separator right after the prefix keeps "/home/u/proj2/x" from being treated
        // as inside "/home/u/proj".
        if (separator == '/' || separator == '\\') {
          return path.substring(projectPath.length + 1)
        }
      }
      return FileUtil.getLocationRelativeToUserHome(path)
    }
  }

  override fun displayName(): String {
    return buildString { append("The agent wants permission to ${operation.verb} ${displayPath()}") }
  }

  fun displayPath(): String {
    return getDisplayPath(context, file)
  }

  /**
   * Returns the same shared list whatever the context or this request's file and operation.
   */
  override fun associatedPermissions(context: ToolContext): List<Permission> {
    return SharedPermissions.ALL_FILE_PERMISSIONS
  }

  /**
   * Chooses between two option sets based on whether the file is in the project; both share the
   * one-off allow and deny options, the same icon and the same suggested permission.
   */
  override fun getApprovalOptions(context: ToolContext): ApprovalOptions {
    val inProject = ProjectFilePermission.isInProject(file, context.project)
    val displayType = suggestFileTypes()
    val icon = if (operation == FilePermission.FileOperation.WRITE) BasicToolIcon.EDIT else BasicToolIcon.READ

    // The one-off options change no stored state; they only return a decision, so the next request
    // prompts again.
    val allowOnce = ApprovalOption("Only this time", "Allow ${operation.gerund} ${file.name} once, but ask again next time") {
      PermissionDecision.APPROVED
    }
    val denyOnce = ApprovalOption("Don't allow", "Don't allow this time, but ask again next time") {
      PermissionDecision.DENIED
    }

    // Sensitive files are described as "read and write" whatever the operation; otherwise a write
    // reads as "make changes to" and other operations use their own verb.
    val runOperationTypeText = when (type) {
      FilePermission.FileType.SENSITIVE -> "read and write"
      else -> when (operation) {
        FilePermission.FileOperation.WRITE -> "make changes to"
        else -> operation.verb
      }
    }

    val permissionTypeText = if (type == FilePermission.FileType.NORMAL) "files" else type.displayName
    // This permission is computed once and is both passed to ApprovalOptions and updated by every
    // lasting option below.
    val suggestedPermission = suggestFilePermission(displayType, inProject)

    if (inProject) {
      val approvalOptions = listOf(
        ApprovalOption("Always allow", "Always allow ${operation.gerund} ${displayType.displayName()} in this project") {
          // Overwrites the stored state of the suggested project permission with approved, so
          // matching later requests in this project stop prompting.
          context.permissions.updateState(suggestedPermission) { PermissionState.STATE_APPROVED }
          PermissionDecision.APPROVED
        },
        allowOnce,
        denyOnce,
        ApprovalOption("Never allow", "Never allow ${operation.gerund} ${displayType.displayName()} in this project, so don't ask again") {
          context.permissions.updateState(suggestedPermission) { PermissionState.STATE_DENIED }
          PermissionDecision.DENIED
        },
      )

      val message = buildString {
        // The path is shown as a markdown link whose target is the file URL from
        // VfsUtilCore.fileToUrl.
        append("The agent needs your permission to $runOperationTypeText [${displayPath()}](${VfsUtilCore.fileToUrl(file)}).")
        appendRationale(this, context)
        append('\n')
        append("Allow agents and tools to ${operation.verb} $permissionTypeText in this project?")
      }

      return ApprovalOptions(
        context.project,
        this,
        suggestedPermission,
        context.permissions,
        icon,
        message,
        {
          // Navigation opens the file in the editor only if the local file system finds it; if the
          // lookup returns null the callback does nothing.
          StandardFileSystems.local().findFileByPath(file.path)?.let {
            OpenFileDescriptor(context.project, it).navigate(true)
          }
        },
        approvalOptions
      )
    } else {
      val approvalOptions = listOf(
        allowOnce,
        denyOnce,
        ApprovalOption("Allow ${operation.gerund} ${if (operation == FilePermission.FileOperation.READ) "files" else displayType.displayName()} in the parent folder") {
          // parentFile is null for a root or a bare relative name; in that case the first file
          // system root is recorded instead.
          val folder = file.parentFile ?: File.listRoots()[0]
          // Adds the folder to the included list of the suggested permission's state rather than
          // replacing that state.
          context.permissions.updateState(suggestedPermission) { FilePermissionState.addIncludedFiles(it, listOf(folder)) }
          PermissionDecision.APPROVED
        },
        ApprovalOption("Pick folders") {
          // The chooser allows several files or folders; when the file's parent folder can be
          // found it is passed as a root.
          val descriptor = FileChooserDescriptorFactory.multiFilesOrDirs().withTitle("Pick parent folder where ${operation.gerund} is allowed")
          file.parentFile?.let {
            StandardFileSystems.local().findFileByPath(it.path)?.let(descriptor::withRoots)
          }
          // An empty selection, such as a cancelled dialog, returns ASK and stores nothing,
          // leaving the request undecided.
          val files = FileChooser.chooseFiles(descriptor, null, null)
          if (files.isNotEmpty()) {
            context.permissions.updateState(suggestedPermission) { FilePermissionState.addIncludedFiles(it, files.map(VfsUtilCore::virtualToIoFile)) }
            // The decision is recomputed from the updated settings instead of approving outright,
            // so picked folders that do not cover this file do not approve it.
            context.permissions.getDecision(context, this@FilePermissionRequest)
          } else {
            PermissionDecision.ASK
          }
        },
        ApprovalOption("Allow ${operation.gerund} all files") {
          // The option labelled for all files records a File("*") entry in the included list of
          // the suggested permission.
          context.permissions.updateState(suggestedPermission) { FilePermissionState.addIncludedFiles(it, listOf(File("*"))) }
          PermissionDecision.APPROVED
        },
        ApprovalOption("Never allow") {
          // Records the same File("*") entry in the excluded list and denies.
          context.permissions.updateState(suggestedPermission) { FilePermissionState.addExcludedFiles(it, listOf(File("*"))) }
          PermissionDecision.DENIED
        }
      )

      val message = buildString {
        append("The agent needs your permission to $runOperationTypeText [${displayPath()}](${VfsUtilCore.fileToUrl(file)}) outside of this project.")
        appendRationale(this, context)
        append('\n')
        append("Allow agents and tools to ${operation.verb} $permissionTypeText outside this project?")
      }
      // Outside the project no navigation callback is supplied.
      return ApprovalOptions(
        context.project,
        this,
        suggestedPermission,
        context.permissions,
        icon,
        message,
        null,
        approvalOptions
      )
    }
  }

  /**
   * Types a lasting approval should cover: a sensitive file keeps its own type; reads and lists
   * widen to NON_SENSITIVE, so reading one executable script suggests a permission for all
   * non-sensitive files; other operations keep the file's specific type.
   */
  private fun suggestFileTypes(): FilePermission.FileTypes {
    val fileTypes = FilePermission.FileTypes(FilePermission.FileType.getFileType(file, operation), true)
    if (fileTypes.contains(FilePermission.FileType.SENSITIVE)) {
      // If a sensitive file, always ask for sensitive
      return fileTypes
    }
    if (operation == FilePermission.FileOperation.READ || operation == FilePermission.FileOperation.LIST) {
      return FilePermission.FileTypes.NON_SENSITIVE
    }
    return fileTypes
  }

  /**
   * Read and list share one operations value, delete and rename share another, and any other
   * operation gets its own; an in-project permission starts in the ASK state.
   */
  private fun suggestFilePermission(fileTypes: FilePermission.FileTypes, inProject: Boolean): Permission {
    val ops = when(operation) {
      FilePermission.FileOperation.READ, FilePermission.FileOperation.LIST -> FilePermission.FileOperations.READ_AND_LIST
      FilePermission.FileOperation.DELETE, FilePermission.FileOperation.RENAME -> FilePermission.FileOperations.DELETE_AND_RENAME
      else -> FilePermission.FileOperations(operation)
    }
    return if (inProject) {
      ProjectFilePermission.create(ops, fileTypes, PermissionState.STATE_ASK)
    } else {
      FilePermission.create(ops, fileTypes)
    }
  }

  /**
   * Returns null when none of the three checks produces a message, leaving the prompt without a
   * rationale.
   */
  override fun createRequestRationale(context: ToolContext): String? {
    // Escalation checks first, then previously denied permissions
    val permissions = context.permissions.settings
    val inProject = ProjectFilePermission.isInProject(file, context.project)

    val escalationRationaleOutsideProject = createRationaleForEscalationOutsideProject(permissions, inProject)
    if (escalationRationaleOutsideProject != null) {
      return escalationRationaleOutsideProject
    }

    val escalationRationale = createRationaleForEscalationOfFileType(permissions)
    if (escalationRationale != null) {
      return escalationRationale
    }

    val deniedStateRationale = createRationaleForDeniedPermissions(permissions, inProject)
    if (deniedStateRationale != null) {
      return deniedStateRationale
    }

    return null
  }

  private fun createRationaleForEscalationOutsideProject(permissions: PermissionSettings, inProject: Boolean): String? {
    // Only reads, writes and deletes of files outside the project are considered; every other case
    // returns null at the end.
    if ((operation == FilePermission.FileOperation.READ || operation == FilePermission.FileOperation.WRITE || operation == FilePermission.FileOperation.DELETE) && !inProject) {
      // Escalation about outside project
      val inProjectPerms = when {
        operation == FilePermission.FileOperation.READ -> listOf(SharedPermissions.READ_PROJECT_FILE_PERMISSION)
        operation == FilePermission.FileOperation.DELETE -> listOf(SharedPermissions.DELETE_PROJECT_FILE_PERMISSION)
        type == FilePermission.FileType.NORMAL -> listOf(SharedPermissions.WRITE_PROJECT_FILE_PERMISSION)
        type == FilePermission.FileType.EXECUTABLE -> listOf(SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION, SharedPermissions.WRITE_PROJECT_FILE_PERMISSION)
        else -> emptyList()
      }

      // Check to see if write/delete allowed in project
      if (operation != FilePermission.FileOperation.READ) {
        // Check to see if write or delete is allowed in project, for this file type
        for (permission in inProjectPerms) {
          // The first approved in-project permission wins.
          val permState = permissions.getPermissionState(permission)
          if (permState == PermissionState.STATE_APPROVED) {
            return when {
              // The wording mentions the file type only when the approved permission does not
              // already cover this type.
              permission.fileTypes.contains(type) -> """
                You have already allowed ${operation.gerund} in the project, but not **outside** the project
              """.trimIndent()
              else -> """
                You have already allowed ${operation.gerund} in the project, but not **outside** the project and for ${type.displayName}
              """.trimIndent()
            }
          }
        }
      }

      // A sensitive write outside the project is explained by approval of either in-project write
      // permission.
      if (operation == FilePermission.FileOperation.WRITE && type == FilePermission.FileType.SENSITIVE) {
        // Check to see if sensitive write is allowed in project, and we have sensitive file
        for (permission in listOf(SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION, SharedPermissions.WRITE_PROJECT_FILE_PERMISSION)) {
          val permState = permissions.getPermissionState(permission)
          if (permState == PermissionState.STATE_APPROVED) {
            return """
              You have already allowed ${operation.gerund} files in the project, but this file is **outside** the project and is **sensitive**
            """.trimIndent()
          }
        }
      }
    }
    return null
  }

  private fun createRationaleForEscalationOfFileType(permissions: PermissionSettings): String? {
    // Always check for more permissive incl/excl settings in outside of project settings
    val outsidePermissions = when(operation) {
      // The outside-project permissions whose include and exclude lists could cover this request;
      // a sensitive write checks only the sensitive-files permission.
      FilePermission.FileOperation.READ -> listOf(SharedPermissions.READ_FILE_PERMISSION)
      FilePermission.FileOperation.DELETE -> listOf(SharedPermissions.DELETE_FILE_PERMISSION)
      FilePermission.FileOperation.WRITE -> when (type) {
        FilePermission.FileType.NORMAL -> listOf(SharedPermissions.WRITE_FILE_PERMISSION)
        FilePermission.FileType.EXECUTABLE -> listOf(SharedPermissions.WRITE_EXECUTABLE_FILE_PERMISSION, SharedPermissions.WRITE_FILE_PERMISSION)
        FilePermission.FileType.SENSITIVE -> listOf(SharedPermissions.SENSITIVE_FILES_PERMISSION)
      }
      else -> emptyList()
    }
    // A rationale is returned when an include list exists but neither covers nor excludes this file;
    // the folder, and possibly the type, is what still needs asking. Exclusions are left to the
    // denied-permission rationale.
    for (permission in outsidePermissions) {
      // Only folder-based states carry include lists; other state kinds are skipped.
      val permState = permissions.getPermissionState(permission)
      if (permState is FilePermissionState) {
        if (permState.included.isNotEmpty() && permState.getDecision(file) == PermissionDecision.ASK) {
          return when {
            permission.fileTypes.contains(type) -> """
              You have already allowed ${operation.gerund} for ${type.displayName}, but not in this folder
            """.trimIndent()
            else -> """
              You have already allowed ${operation.gerund}, but not in this folder and for ${type.displayName}
            """.trimIndent()
          }
        }
      }
    }

    // Check permissions where the same operation but with less file type were included
    val lesserPermissions = when(operation) {
      // For each operation and type, the permissions for the same operation but a smaller file
      // type: an executable write checks plain writes, and a sensitive write checks both plain and
      // executable writes.
      FilePermission.FileOperation.READ -> emptyList()
      FilePermission.FileOperation.DELETE -> listOf(SharedPermissions.DELETE_FILE_PERMISSION)
      FilePermission.FileOperation.WRITE -> when (type) {
        FilePermission.FileType.EXECUTABLE -> listOf(SharedPermissions.WRITE_FILE_PERMISSION)
        FilePermission.FileType.SENSITIVE -> listOf(SharedPermissions.WRITE_FILE_PERMISSION, SharedPermissions.WRITE_EXECUTABLE_FILE_PERMISSION)
        else -> emptyList()
      }
      else -> emptyList()
    }
    for (permission in lesserPermissions) {
      val permState = permissions.getPermissionState(permission)
      if (permState is FilePermissionState) {
        // Being included under a lesser permission shows the folder was allowed, so only the file
        // type is still in question.
        if (permState.isIncluded(file)) {
          return """
            You have already allowed ${operation.gerund} **${permission.fileTypes.displayName()}** in this folder, but not **${type.displayName}**
          """.trimIndent()
        }
      }
    }

    // Same, but in project
    if (operation == FilePermission.FileOperation.WRITE) {
      if (type == FilePermission.FileType.EXECUTABLE) {
        // With no folder match, an approved in-project write permission for a lesser type still
        // gives the reason for asking.
        if (permissions.getPermissionState(SharedPermissions.WRITE_PROJECT_FILE_PERMISSION) == PermissionState.STATE_APPROVED) {
          return "You have already allowed writing files in the project, but not **executable** files"
        }
      } else if (type == FilePermission.FileType.SENSITIVE) {
        if (permissions.getPermissionState(SharedPermissions.WRITE_PROJECT_FILE_PERMISSION) == PermissionState.STATE_APPROVED ||
            permissions.getPermissionState(SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION) == PermissionState.STATE_APPROVED) {
          return "You have already allowed writing files in the project, but not **sensitive** files"
        }
      }
    }
    return null
  }

  private fun createRationaleForDeniedPermissions(permissions: PermissionSettings, inProject: Boolean): String? {
    // Check to see if we have any denied permissions
    val deniedPerms = if (inProject) {
      when(operation) {
        FilePermission.FileOperation.READ ->
          listOf(SharedPermissions.READ_PROJECT_FILE_PERMISSION)
        FilePermission.FileOperation.DELETE ->
          listOf(SharedPermissions.DELETE_PROJECT_FILE_PERMISSION)
        FilePermission.FileOperation.WRITE -> when (type) {
          FilePermission.FileType.NORMAL ->
            listOf(SharedPermissions.WRITE_PROJECT_FILE_PERMISSION)
          FilePermission.FileType.EXECUTABLE ->
            listOf(SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION, SharedPermissions.WRITE_PROJECT_FILE_PERMISSION)
          FilePermission.FileType.SENSITIVE ->
            listOf(SharedPermissions.SENSITIVE_FILES_PERMISSION, SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION, SharedPermissions.WRITE_PROJECT_FILE_PERMISSION)
        }
        else -> emptyList()
      }
    } else {
      when(operation) {
        FilePermission.FileOperation.READ ->
          listOf(SharedPermissions.READ_FILE_PERMISSION)
        FilePermission.FileOperation.DELETE ->
          listOf(SharedPermissions.DELETE_FILE_PERMISSION)
        FilePermission.FileOperation.WRITE -> when (type) {
          FilePermission.FileType.NORMAL ->
            listOf(SharedPermissions.WRITE_FILE_PERMISSION)
          FilePermission.FileType.EXECUTABLE ->
            listOf(SharedPermissions.WRITE_EXECUTABLE_FILE_PERMISSION, SharedPermissions.WRITE_FILE_PERMISSION)
          FilePermission.FileType.SENSITIVE ->
            listOf(SharedPermissions.SENSITIVE_FILES_PERMISSION, SharedPermissions.WRITE_EXECUTABLE_FILE_PERMISSION, SharedPermissions.WRITE_FILE_PERMISSION)
        }
        else -> emptyList()
      }
    }
    // Checks in list order and returns the first denial found; operations outside read, write and
    // delete have an empty list and get null.
    for (permission in deniedPerms) {
      val permState = permissions.getPermissionState(permission)
      // A simple state counts only when it equals STATE_DENIED; a folder-based state counts only
      // when this file falls in its excluded list.
      if (permState is SimplePermissionState) {
        if (permState == PermissionState.STATE_DENIED) {
          return "You have already denied ${operation.gerund} files in the project"
        }
      } else if (permState is FilePermissionState) {
        if (permState.isExcluded(file)) {
          return "You have already denied ${operation.gerund} files in this folder"
        }
      }
    }
    return null
  }
}
