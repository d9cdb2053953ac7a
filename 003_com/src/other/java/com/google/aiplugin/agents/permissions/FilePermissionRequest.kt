/*
 * Describes an agent's request to read, write, delete, rename or list one file, and turns it into
 * the model for an approval dialog and a short rationale text. getApprovalOptions checks once
 * whether the file lies in the project, and uses that answer to choose the heading, the set of
 * options and the kind of permission to store. Each option's callback saves a new state through
 * context.checker.updateState before it returns a decision. createRequestRationale runs three
 * checks in a fixed order and returns the first message found. Companion helpers build requests
 * with a type derived from the file, and shorten paths for display.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.permissions.FilePermission.FileOperation
import com.google.aiplugin.agents.permissions.FilePermission.FileOperation.DELETE
import com.google.aiplugin.agents.permissions.FilePermission.FileOperation.LIST
import com.google.aiplugin.agents.permissions.FilePermission.FileOperation.READ
import com.google.aiplugin.agents.permissions.FilePermission.FileOperation.RENAME
import com.google.aiplugin.agents.permissions.FilePermission.FileOperation.WRITE
import com.google.aiplugin.agents.permissions.FilePermission.FileOperations
import com.google.aiplugin.agents.permissions.FilePermission.FileType
import com.google.aiplugin.agents.permissions.FilePermission.FileTypes
import com.google.aiplugin.agents.permissions.FilePermissionState.Companion.updateExcludedFiles
import com.google.aiplugin.agents.permissions.FilePermissionState.Companion.updateIncludedFiles
import com.google.aiplugin.agents.permissions.PermissionState.Companion.STATE_APPROVED
import com.google.aiplugin.agents.permissions.PermissionState.Companion.STATE_ASK
import com.google.aiplugin.agents.permissions.PermissionState.Companion.STATE_DENIED
import com.google.aiplugin.agents.permissions.SharedPermissions.ALL_FILE_PERMISSIONS
import com.google.aiplugin.agents.permissions.SharedPermissions.DELETE_FILE_PERMISSION
import com.google.aiplugin.agents.permissions.SharedPermissions.DELETE_PROJECT_FILE_PERMISSION
import com.google.aiplugin.agents.permissions.SharedPermissions.READ_FILE_PERMISSION
import com.google.aiplugin.agents.permissions.SharedPermissions.READ_PROJECT_FILE_PERMISSION
import com.google.aiplugin.agents.permissions.SharedPermissions.SENSITIVE_FILES_PERMISSION
import com.google.aiplugin.agents.permissions.SharedPermissions.WRITE_EXECUTABLE_FILE_PERMISSION
import com.google.aiplugin.agents.permissions.SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION
import com.google.aiplugin.agents.permissions.SharedPermissions.WRITE_FILE_PERMISSION
import com.google.aiplugin.agents.permissions.SharedPermissions.WRITE_PROJECT_FILE_PERMISSION
import com.google.aiplugin.agents.permissions.SimplePermissionState.Companion.isApproved
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.StandardFileSystems
import com.intellij.openapi.vfs.VfsUtilCore
import java.io.File

/**
 * The type is passed in by the caller, and request() fills it from FileType.getFileType. The
 * rationale checks compare it against the file types of stored permissions, so it must match the
 * operation for those messages to make sense.
 */
class FilePermissionRequest(
  val context: PermissionChecker.Context,
  val file: File,
  val operation: FileOperation,
  val type: FileType,
) : PermissionRequest() {

  /**
   * Gives one sentence with the operation verb and the shortened path, for example "The agent
   * wants permission to read src/A.kt".
   */
  override fun displayName(): String = buildString {
    append("The agent wants permission to ${operation.verb} ${displayPath()}")
  }

  /**
   * The path is relative to the project base when the file is inside the project, and otherwise is
   * shortened relative to the user home.
   */
  fun displayPath(): String = getDisplayPath(context, file)

  /**
   * Returns the same shared list for every request, whatever the operation, type or file.
   */
  override fun associatedPermissions(context: PermissionChecker.Context): List<Permission> =
    ALL_FILE_PERMISSIONS

  override fun getApprovalOptions(context: PermissionChecker.Context): ApprovalOptions {
    // This flag is computed once and drives everything below: in-project requests get
    // project-scoped Always/Never options, while outside files get folder-based options.
    val isInProject = ProjectFilePermission.isInProject(file, context.project)
    // Computed once here, so the heading text, the option labels and each stored permission all
    // describe the same file-type set.
    val fileTypes = suggestFileTypes()
    return ApprovalOptions(
      context.project,
      this,
      suggestFilePermission(fileTypes, isInProject),
      context.checker,
      icon = if (operation == FileOperation.WRITE) BasicToolIcon.EDIT else BasicToolIcon.READ,
      detailsOpener = { url -> navigateToPath(context.project, url) },
      heading = buildString {
        // The sensitive type takes priority over the operation, so even a READ request for a
        // sensitive file is worded as "read and write".
        val describeOperation = when {
          type == FileType.SENSITIVE -> "read and write"
          operation == FileOperation.WRITE -> "make changes to"
          else -> operation.verb
        }
        // NORMAL is shown as plain "files"; every other type uses its own displayName, such as in
        // "Allow agents and tools to write <displayName> ...".
        val describeFileType = when (type) {
          FileType.NORMAL -> "files"
          else -> type.displayName
        }
        if (isInProject) {
          // The markdown link shows the display path as its text and the file URL as its target;
          // detailsOpener opens that URL with navigateToPath.
          append(
            "The agent needs your permission to $describeOperation [${displayPath()}](${VfsUtilCore.fileToUrl(file)}).")
          // The rationale is placed between the request sentence and the closing question, which
          // starts on its own line.
          appendRationale(context)
          appendLine()
          append("Allow agents and tools to ${operation.verb} $describeFileType in this project?")
        } else {
          append(
            "The agent needs your permission to $describeOperation [${displayPath()}](${VfsUtilCore.fileToUrl(file)}) outside of this project.",
          )
          appendRationale(context)
          appendLine()
          append("Allow agents and tools to ${operation.verb} $describeFileType outside this project?")
        }
      },
      options =
        ApprovalOption(
          "Only this time",
          "Allow ${operation.gerund} ${file.name} once, but ask again next time",
        ) {
          // Returns APPROVED without changing any stored state, so the same request prompts again
          // next time.
          PermissionDecision.APPROVED
        }
          .let {
            // The "only this time" option is built first and then inserted at a fixed position. In
            // the project the order is Always, Only this time, Don't allow, Never. Outside it is
            // Only this time, Don't allow, parent folder, pick folders, all files, Never.
            buildList {
              if (isInProject) {
                add(
                  ApprovalOption(
                    "Always allow",
                    "Always allow ${operation.gerund} ${fileTypes.displayName()} in this project",
                  ) {
                    // suggestFilePermission is called again when the user clicks and gives a
                    // project permission for the same operation group and file types. Its state is
                    // replaced with STATE_APPROVED, so later matching requests skip the dialog.
                    context.checker.updateState(
                      suggestFilePermission(fileTypes, isInProject),
                      stateMaker = { STATE_APPROVED },
                    )
                    PermissionDecision.APPROVED
                  })
              }
              add(it)
              add(
                ApprovalOption(
                  "Don't allow",
                  "Don't allow this time, but ask again next time",
                ) {
                  // Denies only this request; nothing is stored, so a later identical request
                  // shows the dialog again.
                  PermissionDecision.DENIED
                })
              if (isInProject) {
                add(
                  ApprovalOption(
                    "Never allow",
                    "Never allow ${operation.gerund} ${fileTypes.displayName()} in this project," +
                      " so don't ask again",
                  ) {
                    // Saves STATE_DENIED for the same project permission, so the next request gets
                    // the denied rationale instead of a fresh question.
                    context.checker.updateState(
                      suggestFilePermission(fileTypes, isInProject),
                      stateMaker = { STATE_DENIED },
                    )
                    PermissionDecision.DENIED
                  })
              } else {
                add(
                  ApprovalOption(
                    "Allow ${operation.gerund} ${if (operation == FileOperation.READ) "files" else fileTypes.displayName()} in the parent folder",
                  ) {
                    // parentFile is null for a path with no parent part, such as File("a.txt"). In
                    // that case the first filesystem root is used as the allowed folder.
                    val parentFile = file.parentFile ?: File.listRoots()[0]
                    // Adds the folder to the included list of the global FilePermission for this
                    // operation group and file types, then approves.
                    context.checker.updateState(
                      suggestFilePermission(fileTypes, isInProject),
                      stateMaker = { state -> state.updateIncludedFiles(listOf(parentFile)) },
                    )
                    PermissionDecision.APPROVED
                  })
                add(
                  ApprovalOption(
                    "Pick folders",
                  ) {
                    // Lets the user pick several files or folders. When the local VFS finds the
                    // parent folder, the chooser is rooted there.
                    val descriptor =
                      FileChooserDescriptorFactory.multiFilesOrDirs()
                        .withTitle("Pick parent folder where ${operation.gerund} is allowed")
                    file.parentFile?.let { parent ->
                      StandardFileSystems.local().findFileByPath(parent.path)?.let {
                        vFile ->
                        descriptor.withRoots(vFile)
                      }
                    }

                    // Opens the chooser with no project and no preselection. An empty result, as
                    // when the dialog is cancelled, stores nothing and returns ASK.
                    val files = FileChooser.chooseFiles(descriptor, null, null)
                    if (files.isNotEmpty()) {
                      context.checker.updateState(
                        suggestFilePermission(fileTypes, isInProject),
                        stateMaker = { state ->
                          state.updateIncludedFiles(
                            files.map { VfsUtilCore.virtualToIoFile(it) },
                          )
                        },
                      )
                      // Asks the checker again instead of approving outright, because the chosen
                      // folders might not contain this file.
                      context.checker.getDecision(context, this@FilePermissionRequest)
                    } else {
                      PermissionDecision.ASK
                    }
                  })
                add(
                  ApprovalOption(
                    "Allow ${operation.gerund} all files",
                  ) {
                    // Adds the single entry File("*") to the included list; this is the entry the
                    // option stores for "all files".
                    context.checker.updateState(
                      suggestFilePermission(fileTypes, isInProject),
                      stateMaker = { state -> state.updateIncludedFiles(listOf(File("*"))) },
                    )
                    PermissionDecision.APPROVED
                  })
                add(
                  ApprovalOption(
                    "Never allow",
                  ) {
                    // Mirrors the "all files" option, but adds File("*") to the excluded list and
                    // denies.
                    context.checker.updateState(
                      suggestFilePermission(fileTypes, isInProject),
                      stateMaker = { state -> state.updateExcludedFiles(listOf(File("*"))) },
                    )
                    PermissionDecision.DENIED
                  })
              }
            }
          },
    )
  }

  /**
   * A sensitive detected type is always kept. Otherwise READ and LIST widen to
   * FileTypes.NON_SENSITIVE, so approving a read of a normal file covers every non-sensitive type.
   * Other operations keep the detected type.
   */
  private fun suggestFileTypes(): FileTypes = FileTypes(FileType.getFileType(file, operation), true).let {
    if (it.contains(FileType.SENSITIVE)) it
    else when (operation) {
      READ, LIST -> FileTypes.NON_SENSITIVE
      else -> it
    }
  }

  /**
   * READ and LIST share the READ_AND_LIST group, and DELETE and RENAME share DELETE_AND_RENAME.
   * WRITE gets its own group. In-project requests get a ProjectFilePermission created with
   * STATE_ASK; others get a global FilePermission.
   */
  private fun suggestFilePermission(fileTypes: FileTypes, isInProject: Boolean): Permission =
    when (operation) {
        READ,
        LIST -> FileOperations.READ_AND_LIST
        DELETE,
        RENAME -> FileOperations.DELETE_AND_RENAME
        else -> FileOperations(operation)
      }
      .let {
        if (isInProject) {
          ProjectFilePermission.create(it, fileTypes, STATE_ASK)
        } else {
          FilePermission.create(it, fileTypes)
        }
      }

  /**
   * The order matters: an outside-project escalation message wins over a file-type one, which wins
   * over an earlier denial. The result is null when no check applies.
   */
  override fun createRequestRationale(context: PermissionChecker.Context): String? {
    val settings = context.checker.settings
    val isInProject = ProjectFilePermission.isInProject(file, context.project)

    return createRationaleForEscalationOutsideProject(settings, isInProject)
      ?: createRationaleForEscalationOfFileType(settings)
        ?: createRationaleForDeniedPermissions(settings, isInProject)
  }

  /**
   * Applies only to READ, WRITE and DELETE on files outside the project. The list has the project
   * permissions for the same operation, with the executable-specific one first for executables.
   */
  private fun createRationaleForEscalationOutsideProject(
    settings: PermissionSettings,
    isInProject: Boolean,
  ): String? {
    if (
      (operation == READ || operation == WRITE || operation == DELETE) &&
        !isInProject
    ) {
      val projectPermissions =
        if (operation == READ) {
          listOf(READ_PROJECT_FILE_PERMISSION)
        } else if (operation == DELETE) {
          listOf(DELETE_PROJECT_FILE_PERMISSION)
        } else if (type == FileType.NORMAL) {
          listOf(WRITE_PROJECT_FILE_PERMISSION)
        } else if (type == FileType.EXECUTABLE) {
          listOf(
            WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
            WRITE_PROJECT_FILE_PERMISSION,
          )
        } else {
          listOf()
        }

      // Already allowed in the project for a related file types
      if (operation != READ) {
        // The first approved permission in list order gives the message. For example, writing an
        // executable outside the project while only WRITE_PROJECT_FILE_PERMISSION is approved
        // reaches this loop at that entry.
        for (permission in projectPermissions) {
          if (settings.getPermissionState(permission).isApproved()) {
            // The cast relies on these entries being ProjectFilePermission. The message also names
            // the file type only when the approved permission's fileTypes do not include it.
            return when {
              (permission as ProjectFilePermission).fileTypes.contains(this.type) ->
                "You have already allowed ${this.operation.gerund} in the project, but not " +
                  "**outside** the project"

              else ->
                "You have already allowed ${this.operation.gerund} in the project, but not " +
                  "**outside** the project and for ${this.type.displayName}"
            }
          }
        }
      }

      // Not allowed for sensitive files outside the project
      if (operation == WRITE && type == FileType.SENSITIVE) {
        // For sensitive writes the first list is empty, so this separate check tells the user that
        // a broader project write approval does not reach a sensitive file outside the project.
        val sensitiveProjectPermissions =
          listOf(
            WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
            WRITE_PROJECT_FILE_PERMISSION,
          )
        for (permission in sensitiveProjectPermissions) {
          if (settings.getPermissionState(permission).isApproved()) {
            return "You have already allowed ${this.operation.gerund} files in the project, but " +
              "this file is **outside** the project and is **sensitive**"
          }
        }
      }
    }
    return null
  }

  /**
   * Looks at global, folder-based permissions in three stages: the same type in another folder, a
   * simpler type in this folder, and then project approvals that do not extend to executable or
   * sensitive files.
   */
  private fun createRationaleForEscalationOfFileType(settings: PermissionSettings): String? {
    val filePermissions =
      when (operation) {
        READ -> listOf(READ_FILE_PERMISSION)
        DELETE -> listOf(DELETE_FILE_PERMISSION)
        WRITE ->
          when (type) {
            FileType.NORMAL -> listOf(WRITE_FILE_PERMISSION)
            FileType.EXECUTABLE ->
              listOf(
                WRITE_EXECUTABLE_FILE_PERMISSION,
                WRITE_FILE_PERMISSION,
              )

            FileType.SENSITIVE -> listOf(SENSITIVE_FILES_PERMISSION)
          }

        else -> listOf()
      }
    // A state with an empty include list is skipped. The message appears only when some folders
    // are allowed but none of them contains this file.
    for (permission in filePermissions) {
      val permissionState = settings.getPermissionState(permission)
      if (permissionState is FilePermissionState) {
        // For example, if writes are allowed in /tmp/a and the file is /tmp/b/x.sh, the include
        // list is not empty and does not cover the file, so this returns.
        if (permissionState.included.isNotEmpty() && !permissionState.isIncluded(file)) {
          return when {
            (permission as FilePermission).fileTypes.contains(this.type) ->
              "You have already allowed ${this.operation.gerund} for ${this.type.displayName}, " +
                "but not in this folder"

            else ->
              "You have already allowed ${this.operation.gerund}, but not in this folder " +
                "and for ${this.type.displayName}"
          }
        }
      }
    }

    // Already allowed in the folder for a related file types
    val simplerTypePermissions =
      when (operation) {
        READ -> listOf()
        DELETE -> listOf(DELETE_FILE_PERMISSION)
        WRITE ->
          when (type) {
            FileType.EXECUTABLE -> listOf(WRITE_FILE_PERMISSION)
            FileType.SENSITIVE ->
              listOf(
                WRITE_FILE_PERMISSION,
                WRITE_EXECUTABLE_FILE_PERMISSION,
              )

            else -> listOf()
          }

        else -> listOf()
      }
    // This stage fires when the file's folder is already allowed for a less sensitive type. For
    // example, writing a sensitive file in a folder allowed for plain writes names the stored
    // types and the sensitive type.
    for (permission in simplerTypePermissions) {
      val permissionState = settings.getPermissionState(permission)
      if (permissionState is FilePermissionState) {
        if (permissionState.isIncluded(file)) {
          return "You have already allowed ${this.operation.gerund} " +
            "**${(permission as FilePermission).fileTypes.displayName()}** in this folder, " +
            "but not **${this.type.displayName}**"
        }
      }
    }

    // Not already allowed in the project for the executable file type
    if (
      operation == WRITE &&
        type == FileType.EXECUTABLE &&
        settings.getPermissionState(WRITE_PROJECT_FILE_PERMISSION).isApproved()
    ) {

      // Reached when no folder-based message applied but plain project writes are approved. The
      // executable type needs its own approval.
      return "You have already allowed writing files in the project, but not **executable** files"
    }

    // Not already allowed in the project for the sensitive file type
    if (
      operation == WRITE &&
        type == FileType.SENSITIVE &&
        (settings.getPermissionState(WRITE_PROJECT_FILE_PERMISSION).isApproved() ||
          settings.getPermissionState(WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION).isApproved())
    ) {
      // Either plain or executable project write approval triggers this message, because neither
      // covers sensitive files.
      return "You have already allowed writing files in the project, but not **sensitive** files"
    }

    return null
  }

  /**
   * Lists the permissions whose denial blocks this request, picking project or global ones by
   * location. A sensitive write also checks SENSITIVE_FILES_PERMISSION ahead of the write
   * permissions.
   */
  private fun createRationaleForDeniedPermissions(
    settings: PermissionSettings,

    isInProject: Boolean,
  ): String? {
    val deniedPermissions =
      if (isInProject)
        when (operation) {
          READ -> listOf(READ_PROJECT_FILE_PERMISSION)
          DELETE -> listOf(DELETE_PROJECT_FILE_PERMISSION)
          WRITE ->
            when (type) {
              FileType.NORMAL -> listOf(WRITE_PROJECT_FILE_PERMISSION)
              FileType.EXECUTABLE ->
                listOf(
                  WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
                  WRITE_PROJECT_FILE_PERMISSION,
                )

              FileType.SENSITIVE ->
                listOf(
                  SENSITIVE_FILES_PERMISSION,
                  WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION,
                  WRITE_PROJECT_FILE_PERMISSION,
                )
            }

          else -> listOf()
        }
      else
        when (operation) {
          READ -> listOf(READ_FILE_PERMISSION)
          DELETE -> listOf(DELETE_FILE_PERMISSION)
          WRITE ->
            when (type) {
              FileType.NORMAL -> listOf(WRITE_FILE_PERMISSION)
              FileType.EXECUTABLE ->
                listOf(
                  WRITE_EXECUTABLE_FILE_PERMISSION,
                  WRITE_FILE_PERMISSION,
                )

              FileType.SENSITIVE ->
                listOf(
                  SENSITIVE_FILES_PERMISSION,
                  WRITE_EXECUTABLE_FILE_PERMISSION,
                  WRITE_FILE_PERMISSION,
                )
            }

          else -> listOf()
        }
    // The first denied entry wins. A simple state counts when its decision is Denied, and a file
    // state counts when it excludes this file. States of any other kind are ignored.
    for (permission in deniedPermissions) {
      when (val state = settings.getPermissionState(permission)) {
        is SimplePermissionState ->
          if (state.decision is PermissionDecision.Denied) {
            return "You have already denied ${this.operation.gerund} files in the project"
          }

        is FilePermissionState ->
          if (state.isExcluded(file)) {
            // Hit, for example, after "Never allow" stored File("*") as an excluded entry for the
            // same global permission.
            return "You have already denied ${this.operation.gerund} files in this folder"
          }
      }
    }

    return null
  }

  companion object {
    fun requestRead(context: PermissionChecker.Context, file: File): FilePermissionRequest {
      return request(context, file, READ)
    }

    fun requestWrite(context: PermissionChecker.Context, file: File): FilePermissionRequest {
      return request(context, file, FileOperation.WRITE)
    }

    fun request(
      context: PermissionChecker.Context,
      file: File,
      operation: FileOperation,
    ): FilePermissionRequest {
      // The type comes from the file and operation, so WRITE on a script may yield EXECUTABLE
      // while READ on the same file may not.
      return FilePermissionRequest(context, file, operation, FileType.getFileType(file, operation))
    }

    fun getDisplayPath(context: PermissionChecker.Context, file: File): String {
      return getDisplayPath(context.project, file)
    }

    /**
     * The first attempt is a string-prefix test on basePath, and then a VFS relative path to the
     * guessed project folder. If neither gives a result, the path is made relative to the user
     * home.
     */
    fun getDisplayPath(project: Project?, file: File): String {
      val filePath = file.path
      if (project != null) {
        val basePath = project.basePath
        if (basePath != null) {
          // Try to show path relative to the current project if file is in the project.
          if (filePath.startsWith(basePath) && filePath != basePath &&
            (basePath.endsWith('/') || basePath.endsWith('\\') ||
              filePath[basePath.length] == '/' || filePath[basePath.length] == '\\')) {
            // For example, basePath "/p/proj" with file "/p/proj/src/A.kt" skips the slash at
            // index 7 and yields "src/A.kt". A basePath that ends with a separator is cut at its
            // own length.
            return filePath.substring(
              if (filePath[basePath.length] == '/' || filePath[basePath.length] == '\\') {
                basePath.length + 1
              } else {
                basePath.length
              },
            )
          }
        }
        // This fallback only works for files the local VFS can find. A null or blank relative path
        // falls through to the home-relative form.
        ProjectUtil.guessProjectDir(project)?.let { baseDir ->
          StandardFileSystems.local().findFileByPath(filePath)?.let { virtualFile ->
            VfsUtilCore.getRelativePath(virtualFile, baseDir)?.let {
              if (!it.isNullOrBlank()) {
                return it
              }
            }
          }
        }
      }
      // If the path is under the user home, FileUtil shortens it to a "~"-based form; otherwise
      // the full path is returned.
      return FileUtil.getLocationRelativeToUserHome(filePath)
    }
  }
}
