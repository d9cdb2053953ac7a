/*
 * Defines a permission that applies to file requests inside the project's content, limited to
 * given operations and file types. The match method acts as a filter: it returns null when a
 * request is outside its scope, so the caller moves on to the next permission, and otherwise
 * returns the decision of its simple state. The create overloads wrap single operations or types
 * into sets, and all of them end in one factory that derives the id, display name and hint.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.ToolIcon
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.FileIndexFacade
import com.intellij.openapi.vfs.StandardFileSystems
import java.io.File

class ProjectFilePermission(
  val fileOperations: FilePermission.FileOperations,
  val fileTypes: FilePermission.FileTypes,
  override val defaultState: PermissionState,
  id: String,
  displayName: String,
  hint: String,
  icon: ToolIcon = fileOperations.icon(),
) : Permission(id, displayName, hint, icon) {

  override fun match(context: ToolContext, request: PermissionRequest, state: PermissionState): PermissionDecision? {
    // Only SimplePermissionState is handled here; any other state type makes this permission
    // abstain.
    if (request !is FilePermissionRequest || state !is SimplePermissionState) return null
    if (!fileOperations.contains(request.operation)) return null
    if (!fileTypes.contains(request.type)) return null
    if (!isInProject(request.file, context.project)) return null
    return when (state.decision) {
      PermissionDecision.ASK -> PermissionDecision.ASK
      PermissionDecision.APPROVED -> PermissionDecision.APPROVED
      PermissionDecision.DENIED -> PermissionDecision.DENIED
      else -> state.decision
    }
  }

  /**
   * Delegates to FilePermissionRequest.request, and no field of this permission goes into the
   * request.
   */
  fun request(context: ToolContext, file: File, operation: FilePermission.FileOperation): FilePermissionRequest {
    return FilePermissionRequest.request(context, file, operation)
  }

  companion object {
    /**
     * Takes the title and description before defaultState and reorders them into the displayName
     * and hint parameters of the main factory.
     */
    fun create(
      operations: FilePermission.FileOperations,
      fileTypes: FilePermission.FileTypes,
      title: String,
      description: String,
      defaultState: PermissionState = PermissionState.STATE_ASK,
    ): ProjectFilePermission = create(operations, fileTypes, defaultState, title, description)

    fun create(
      operation: FilePermission.FileOperation,
      fileType: FilePermission.FileType,
      defaultState: PermissionState = PermissionState.STATE_ASK
    ): ProjectFilePermission {
      return create(operation, FilePermission.FileTypes(fileType, true), defaultState)
    }

    fun create(
      operation: FilePermission.FileOperations,
      fileType: FilePermission.FileType,
      defaultState: PermissionState = PermissionState.STATE_ASK
    ): ProjectFilePermission {
      return create(operation, FilePermission.FileTypes(fileType, true), defaultState)
    }

    fun create(
      operation: FilePermission.FileOperation,
      fileTypes: FilePermission.FileTypes,
      defaultState: PermissionState = PermissionState.STATE_ASK
    ): ProjectFilePermission {
      return create(FilePermission.FileOperations(operation), fileTypes, defaultState)
    }

    fun create(
      operations: FilePermission.FileOperations,
      fileTypes: FilePermission.FileTypes,
      defaultState: PermissionState = PermissionState.STATE_ASK,
      displayName: String = constructDisplayName(operations, fileTypes, true),
      hint: String = constructHint(operations, fileTypes, true),
    ): ProjectFilePermission {
      // For example, an operation key read and a type key source give the id project.read.source,
      // which is also the key under which PermissionSettings stores this permission's state.
      val id = "project.${operations.key()}.${fileTypes.key()}"
      return ProjectFilePermission(operations, fileTypes, defaultState, id, displayName, hint)
    }

    fun isInProject(file: File, project: Project): Boolean {
      // A path with no VirtualFile in the local file system counts as outside the project.
      val f = StandardFileSystems.local().findFileByPath(file.path) ?: return false
      return FileIndexFacade.getInstance(project).isInContent(f)
    }
  }
}
